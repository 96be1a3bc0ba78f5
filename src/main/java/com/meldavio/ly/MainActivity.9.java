package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds every page in code. Network calls run on the io pool, and their results are posted back
 * to the main looper, because views may only be touched on the main thread.
 */
public final class MainActivity extends Activity {
    private ApiClient api;
    /**
     * Four worker threads are shared by every request this activity starts, so up to four calls
     * can run at once.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the first startup update check so later startup calls return at once. Manual checks
     * ignore it.
     */
    private boolean automaticUpdateChecked;

    private void showDonation() {
        // Without a login, only the login screen is opened. The tab and page are left unchanged.
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setActiveTab(8);
        LinearLayout content = standardContent();
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 24), Ui.dp(this, 18), Ui.dp(this, 124));

        TextView title = Ui.text(this, "支持论坛", 28, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        EditText amount = Ui.input(this, "自定义金额", false);
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setGravity(Gravity.CENTER);
        // Starts at 1 to match the first preset, which is the only button created in the selected
        // style (index == 0).
        amount.setText("1");
        LinearLayout presets = Ui.row(this);
        int[] values = {1, 5, 10, 50};
        for (int index = 0; index < values.length; index++) {
            final int value = values[index];
            Button option = Ui.button(this, "¥" + value, index == 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f);
            if (index > 0) params.leftMargin = Ui.dp(this, 7);
            presets.addView(option, params);
            // Fills in the amount and restyles every Button in this row. The clicked one gets the
            // selected colours and all others go back to the normal style, so exactly one preset
            // looks selected.
            option.setOnClickListener(view -> {
                amount.setText(String.valueOf(value));
                // Moves the caret to the end of the new text.
                amount.setSelection(amount.length());
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) viewParent;
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (child instanceof Button) {
                            Button button = (Button) child;
                            if (button == view) {
                                button.setTextColor(Ui.BLACK);
                                button.setBackground(Ui.rounded(Ui.WHITE, 16, this));
                            } else {
                                button.setTextColor(Ui.TEXT);
                                button.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 16, this));
                            }
                        }
                    }
                }
            });
        }
        presets.setPadding(0, Ui.dp(this, 16), 0, 0);
        content.addView(presets);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
        amountParams.topMargin = Ui.dp(this, 10);
        content.addView(amount, amountParams);

        TextView hint = Ui.text(this, "", 11.5f, Ui.MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 8), 0, 0);
        content.addView(hint);
        Button action = Ui.button(this, "前往安全支付", true);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
        actionParams.topMargin = Ui.dp(this, 18);
        content.addView(action, actionParams);
        action.setOnClickListener(view -> {
            String value = amount.getText().toString().trim();
            // Accepts plain digits with an optional one- or two-digit fraction. For example, "5",
            // "5.5" and "5.55" pass, while "5.", ".5", "5.555" and "-1" fail. The trimmed string
            // is sent as typed.
            if (!value.matches("\\d+(?:\\.\\d{1,2})?")) {
                hint.setText("请输入最低 1 元、最多两位小数的金额");
                return;
            }
            // Disabled while the order is being created so repeated taps cannot start more
            // requests. It is re-enabled on both success and failure.
            action.setEnabled(false);
            action.setText("正在创建订单…");
            hint.setText("");
            io.execute(() -> {
                ApiClient.Result result = api.createDonation(value);
                main.post(() -> {
                    action.setEnabled(true);
                    action.setText("前往安全支付");
                    // On success, the data is a PaymentOrder. Its submit URL and post data go to
                    // the in-app browser unchanged.
                    if (result.ok && result.data != null) {
                        Intent intent = new Intent(this, InAppBrowserActivity.class);
                        intent.putExtra("title", "安全支付");
                        intent.putExtra("url", ((Models.PaymentOrder) result.data).submitUrl);
                        intent.putExtra("post_data", ((Models.PaymentOrder) result.data).postData);
                        startActivity(intent);
                    } else {
                        hint.setText(result.message);
                    }
                });
            });
        });
        replacePage(pageScroll(content));
    }

    private void showSettings() {
        setActiveTab(6);
        LinearLayout content = standardContent();
        TextView title = Ui.text(this, "设置", 28, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);
        content.addView(Ui.spacer(this, 18));
        LinearLayout host = Ui.column(this);
        content.addView(host);
        // The page is shown before the login check, so both branches fill the same host column.
        replacePage(pageScroll(content));
        if (!api.isLoggedIn()) {
            host.addView(emptyText("登录后管理账号设置"));
            Button login = Ui.button(this, "登录账号", true);
            host.addView(login, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
            login.setOnClickListener(view ->
                    startActivity(new Intent(this, LoginActivity.class)));
            return;
        }
        // A spinner shows until the request returns. removeAllViews clears it before either the
        // settings or the error text is added.
        host.addView(Ui.centerProgress(this));
        io.execute(() -> {
            ApiClient.Result r = api.settings();
            main.post(() -> {
                host.removeAllViews();
                if (r.ok && r.data != null) renderSettings(host, (Models.SettingsState) r.data);
                else host.addView(emptyText(r.message));
            });
        });
    }

    /**
     * Fills the host column with account, card, community and legal rows. The email dialog
     * receives the same SettingsState instance.
     */
    private void renderSettings(LinearLayout h, Models.SettingsState s) {
        TextView accountGroup = Ui.text(this, "账户", 12, Ui.MUTED);
        accountGroup.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        h.addView(accountGroup);
        h.addView(Ui.spacer(this, 10));
        View password = settingCard("修改密码", "验证当前密码后修改", "settings");
        h.addView(password);
        password.setOnClickListener(v -> showPasswordDialog());
        h.addView(Ui.spacer(this, 10));
        View email = settingCard("邮箱", s.maskedEmail, "message");
        h.addView(email);
        email.setOnClickListener(v -> showEmailDialog(s));
        h.addView(Ui.spacer(this, 10));
        View exitAccount = settingCard("退出账号", "安全退出当前账号", "chevron");
        h.addView(exitAccount);
        exitAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs out first, then opens login. finish() removes this activity from the back
                // stack, so Back does not return to the old session's page.
                api.logout();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
        h.addView(Ui.spacer(this, 10));
        View deleteAccount = settingCard("注销账号", "永久删除账号与关联数据", "trash");
        h.addView(deleteAccount);
        deleteAccount.setOnClickListener(v -> showDeleteAccountDialog());
        h.addView(Ui.spacer(this, 20));
        TextView app = Ui.text(this, "卡牌", 12, Ui.MUTED);
        app.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        h.addView(app);
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 17), Ui.dp(this, 15), Ui.dp(this, 17), Ui.dp(this, 12));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        LinearLayout top = Ui.row(this);
        TextView flip = Ui.text(this, "卡牌与蜡烛速度", 15, Ui.TEXT);
        flip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(flip, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = Ui.text(this, s.cardFlipSpeed + "ms", 12, Ui.MUTED);
        top.addView(value);
        card.addView(top);
        // Progress is the speed minus its 120 ms floor, so the bar spans 120..2400 ms.
        SeekBar seek = new SeekBar(this);
        seek.setMax(2280);
        // Clamps the stored speed onto the bar. For example, 100 ms gives progress 0 and 3000 ms
        // gives 2280, which is 2400 ms.
        seek.setProgress(Math.max(0, Math.min(2280, s.cardFlipSpeed - 120)));
        card.addView(seek, new LinearLayout.LayoutParams(-1, Ui.dp(this, 42)));
        TextView savedHint = Ui.text(this, "", 10.5f, Ui.DIM);
        savedHint.setGravity(Gravity.END);
        card.addView(savedHint);
        h.addView(card);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean u) {
                // Updates the label on every change. Saving waits until the touch ends.
                value.setText((120 + p) + "ms");
            }

            public void onStartTrackingTouch(SeekBar b) {
            }

            public void onStopTrackingTouch(SeekBar b) {
                // Sends one save per drag instead of one per step. For example, progress 380 is
                // saved as 500 ms.
                final int speed = 120 + b.getProgress();
                savedHint.setText("保存中");
                io.execute(() -> {
                    ApiClient.Result r = api.saveCardSpeed(speed);
                    main.post(() -> savedHint.setText(r.ok ? "已保存" : r.message));
                });
            }
        });
        h.addView(Ui.spacer(this, 20));
        TextView community = Ui.text(this, "社区", 12, Ui.MUTED);
        community.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
        h.addView(community);
        View website = settingCard("B站主页", "打开官方主页", "chevron");
        h.addView(website);
        website.setOnClickListener(v -> openExternal("https://home.example/official"));
        h.addView(Ui.spacer(this, 10));
        View updates = settingCard("检查更新", "当前版本 0.7.7", "chevron");
        h.addView(updates);
        updates.setOnClickListener(v -> checkAppUpdate(v));
        h.addView(Ui.spacer(this, 14));
        LinearLayout legal = Ui.row(this);
        legal.setGravity(Gravity.CENTER);
        String[] legalTitles = {"隐私政策", "用户协议", "免责声明"};
        String[] legalKeys = {"privacy", "terms", "disclaimer"};
        // legalTitles and legalKeys are parallel arrays read at the same index. A divider goes
        // only between links, so three links get two dividers.
        for (int i = 0; i < legalTitles.length; i++) {
            final String key = legalKeys[i];
            final String title = legalTitles[i];
            TextView link = Ui.text(this, title, 11, Ui.MUTED);
            link.setGravity(Gravity.CENTER);
            link.setContentDescription("打开" + title);
            link.setOnTouchListener(NativeViews.pressScale(.96f));
            link.setOnClickListener(v -> showPolicyDialog(key, title));
            legal.addView(link, new LinearLayout.LayoutParams(0, Ui.dp(this, 32), 1));
            if (i < legalTitles.length - 1) {
                TextView divider = Ui.text(this, "|", 10, Ui.DIM);
                divider.setGravity(Gravity.CENTER);
                legal.addView(divider, new LinearLayout.LayoutParams(Ui.dp(this, 12), Ui.dp(this, 32)));
            }
        }
        h.addView(legal, new LinearLayout.LayoutParams(-1, Ui.dp(this, 32)));
    }

    /**
     * Trims the name and requires at least 2 characters. On success it updates the username in the
     * given state and rebuilds the settings page.
     */
    final void showUsernameDialog(Models.SettingsState s) {
        Dialog d = Ui.dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        c.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(c);
        TextView t = Ui.text(this, "修改用户名", 20, Ui.TEXT);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        c.addView(t);
        c.addView(Ui.spacer(this, 13));
        EditText name = Ui.input(this, "新用户名", false);
        name.setText(s.username);
        name.setSelection(name.getText().length());
        c.addView(name, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 11));
        Button save = Ui.button(this, "保存", true);
        c.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(this, 49)));
        TextView msg = Ui.text(this, "", 11.5f, Ui.MUTED);
        msg.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(msg);
        d.setContentView(c);
        prepareCompactDialog(d, c);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String value = name.getText().toString().trim();
                if (value.length() < 2) {
                    msg.setText("用户名至少 2 位");
                    return;
                }
                save.setEnabled(false);
                save.setText("保存中…");
                // The dialog cannot be cancelled while the request runs. On failure, cancel and
                // outside-touch dismissal are turned back on along with the button.
                d.setCancelable(false);
                io.execute(() -> {
                    ApiClient.Result r = api.changeUsername(value);
                    main.post(() -> {
                        if (!r.ok) {
                            d.setCancelable(true);
                            d.setCanceledOnTouchOutside(true);
                            save.setEnabled(true);
                            save.setText("保存");
                            msg.setText(r.message);
                            return;
                        }
                        // Writes the new name into the caller's SettingsState before the dialog
                        // closes.
                        s.username = value;
                        Ui.dismissDialog(d);
                        Ui.toast(MainActivity.this, "用户名已修改");
                        showSettings();
                    });
                });
            }
        });
        d.show();
    }

    private void showPasswordDialog() {
        Dialog d = Ui.dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        c.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(c);
        TextView t = Ui.text(this, "修改密码", 20, Ui.TEXT);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        c.addView(t);
        c.addView(Ui.spacer(this, 13));
        EditText old = Ui.input(this, "当前密码", true);
        c.addView(old, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 9));
        EditText p1 = Ui.input(this, "新密码（至少 8 位）", true);
        c.addView(p1, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 9));
        EditText p2 = Ui.input(this, "再次输入新密码", true);
        c.addView(p2, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        c.addView(Ui.spacer(this, 11));
        Button save = Ui.button(this, "确认修改", true);
        c.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(this, 49)));
        TextView msg = Ui.text(this, "", 11.5f, Ui.MUTED);
        msg.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(msg);
        d.setContentView(c);
        prepareCompactDialog(d, c);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String oldPassword = old.getText().toString();
                final String newPassword = p1.getText().toString();
                final String confirm = p2.getText().toString();
                // Passwords are not trimmed. An empty current password or a new one under 8
                // characters is rejected before the confirmation is compared.
                if (oldPassword.length() == 0 || newPassword.length() < 8) {
                    msg.setText("请填写当前密码，新密码至少 8 位");
                    return;
                }
                if (!newPassword.equals(confirm)) {
                    msg.setText("两次输入的新密码不一致");
                    return;
                }
                save.setEnabled(false);
                save.setText("修改中…");
                d.setCancelable(false);
                io.execute(() -> {
                    // The confirmation is sent along with the new password even though it was
                    // already checked as equal.
                    ApiClient.Result r = api.changePassword(oldPassword, newPassword, confirm);
                    main.post(() -> {
                        if (!r.ok) {
                            d.setCancelable(true);
                            d.setCanceledOnTouchOutside(true);
                            save.setEnabled(true);
                            save.setText("确认修改");
                            msg.setText(r.message);
                            return;
                        }
                        // Success only closes the dialog and shows a toast. The settings page is
                        // not rebuilt.
                        Ui.dismissDialog(d);
                        Ui.toast(MainActivity.this, "密码已修改");
                    });
                });
            }
        });
        d.show();
    }

    private void checkAppUpdate(View view) {
        checkAppUpdate(view, false);
    }

    /**
     * With startup true, the check is silent: no toast on start, on failure or when already up to
     * date. Only an available update shows a dialog.
     */
    private void checkAppUpdate(View view, boolean startup) {
        if (startup && automaticUpdateChecked) return;
        if (startup) automaticUpdateChecked = true;
        // view may be null for startup checks. When given, it stays disabled until the result
        // arrives, which blocks repeat taps.
        if (view != null) view.setEnabled(false);
        if (!startup) Ui.toast(this, "正在检查更新");
        io.execute(() -> {
            // This version string must match the one shown on the update card in renderSettings.
            ApiClient.Result r = api.appUpdate("0.7.7");
            main.post(() -> {
                if (view != null) view.setEnabled(true);
                if (!r.ok || r.data == null) {
                    if (!startup) Ui.toast(this, r.message);
                } else if (!((Models.UpdateInfo) r.data).updateAvailable) {
                    if (!startup) Ui.toast(this, "已是最新版");
                } else {
                    showUpdateDialog((Models.UpdateInfo) r.data);
                }
            });
        });
    }
}
