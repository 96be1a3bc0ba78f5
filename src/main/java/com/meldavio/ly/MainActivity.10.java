package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the update, policy, email and account-deletion dialogs and the notice pages. Network calls
 * run on the io pool, and their results are posted back through main, because views may only be
 * touched on the UI thread.
 */
public final class MainActivity extends Activity {
    /**
     * At most four background requests run at once; further tasks queue until a thread is free.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private View composeOrb;
    private AppUpdateManager appUpdater;

    /**
     * Builds the update prompt. A mandatory update cannot be cancelled by back or an outside tap,
     * has no "later" button, and stays open after the download starts.
     */
    private void showUpdateDialog(final Models.UpdateInfo info) {
        final Dialog dialog = Ui.dialog(this);
        dialog.setCancelable(!info.mandatory);
        dialog.setCanceledOnTouchOutside(!info.mandatory);
        // Must come before setContentView, which Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        TextView title = Ui.text(this, "发现新版本 " + info.version, 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        if (!info.changelog.isEmpty()) {
            final StringBuilder notes = new StringBuilder();
            for (final String item : info.changelog) {
                // A newline goes between items but not before the first, so two items give "· a\n·
                // b".
                if (notes.length() > 0) notes.append('\n');
                notes.append("· ").append(item);
            }
            final TextView changelog = Ui.text(this, notes.toString(), 12.5f, Ui.MUTED);
            changelog.setLineSpacing(Ui.dp(this, 4), 1.1f);
            changelog.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 14));
            panel.addView(changelog);
        }
        final LinearLayout buttons = Ui.row(this);
        final Button later = Ui.button(this, "稍后", false);
        final Button download = Ui.button(
                this,
                info.downloadAvailable ? "下载更新" : "安装包准备中",
                true
        );
        // The button stays disabled unless a download is available and the URL is non-empty, even
        // though the label already reflects availability.
        download.setEnabled(info.downloadAvailable && info.downloadUrl.length() > 0);
        if (!info.mandatory) {
            // Without the later button, the download button takes the whole row at weight 1.
            // Otherwise the row splits 0.38 to 0.62.
            buttons.addView(later, new LinearLayout.LayoutParams(0, Ui.dp(this, 49), 0.38f));
        }
        final LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, 49),
                info.mandatory ? 1f : 0.62f
        );
        if (!info.mandatory) downloadParams.leftMargin = Ui.dp(this, 9);
        buttons.addView(download, downloadParams);
        panel.addView(buttons);
        dialog.setContentView(panel);
        prepareCompactDialog(dialog, panel);
        later.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Ui.dismissDialog(dialog);
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (appUpdater == null) {
                    Ui.toast(MainActivity.this, "系统更新组件不可用");
                    return;
                }
                appUpdater.downloadAndInstall(info.downloadUrl, info.sha256);
                // For a mandatory update the dialog stays up, so the user cannot return to the app
                // while the download runs.
                if (!info.mandatory) Ui.dismissDialog(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Shared window setup for the update dialog: transparent background so the rounded panel
     * shows, dimmed backdrop, and a width fixed once the dialog is showing.
     */
    private void prepareCompactDialog(final Dialog dialog, final LinearLayout panel) {
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The system window animation is turned off. The panel's own entry is started from
            // onShow, after prepareDialogEnter ran during construction.
            window.setWindowAnimations(0);
            window.setDimAmount(0.74f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    // The width is 92% of the screen and truncated, so a 1080 px wide screen gives
                    // 993 px. The height wraps the content.
                    final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
                    current.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                Ui.dialogEnter(panel);
            }
        });
    }

    /**
     * Opens a fixed-size dialog showing placeholder text, then fills it with the policy text
     * fetched for key.
     */
    private void showPolicyDialog(final String key, final String title) {
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        final TextView titleView = Ui.text(this, title, 20f, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(titleView);
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final TextView body = Ui.text(this, "加载中…", 13f, Ui.MUTED);
        body.setLineSpacing(Ui.dp(this, 4), 1.15f);
        body.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Zero height with weight 1 lets the scroll take whatever the fixed window height leaves
        // after the title and close button, so a long policy scrolls instead of pushing the button
        // off screen.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        final Button close = Ui.button(this, "关闭", false);
        panel.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 46)
        ));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Ui.dismissDialog(dialog);
            }
        });
        dialog.setContentView(panel);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.76f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    // Unlike the other dialogs, the height is fixed at 78% of the screen. A 2400
                    // px tall screen gives 1872 px.
                    current.setLayout(
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                            (int) (getResources().getDisplayMetrics().heightPixels * 0.78f)
                    );
                }
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
        io.execute(new Runnable() {
            public void run() {
                final ApiClient.Result result = api.policy(key);
                main.post(new Runnable() {
                    public void run() {
                        // If the dialog was closed before the response arrived, the result is
                        // dropped.
                        if (!dialog.isShowing()) return;
                        // Non-empty policy data is shown first. Otherwise the server message is
                        // shown, and if that is null or empty, a generic unavailable text.
                        body.setText(
                                result.ok && result.data != null && ((String) result.data).length() > 0
                                        ? (CharSequence) result.data
                                        : result.message == null || result.message.length() == 0
                                        ? "内容暂不可用"
                                        : result.message
                        );
                    }
                });
            }
        });
    }

    /**
     * Builds a settings row with an icon, title, subtitle and chevron. Only the press-scale touch
     * effect is attached here; the click action is left to the caller.
     */
    private View settingCard(final String title, final String subtitle, final String iconName) {
        final LinearLayout card = Ui.row(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        final NativeViews.VectorIconView icon = new NativeViews.VectorIconView(this, iconName);
        icon.setIconColor(Ui.TEXT);
        card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23)));
        final LinearLayout text = Ui.column(this);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        textParams.leftMargin = Ui.dp(this, 12);
        card.addView(text, textParams);
        final TextView titleView = Ui.text(this, title, 15f, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(titleView);
        final TextView subtitleView = Ui.text(this, subtitle, 11f, Ui.MUTED);
        final LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.topMargin = Ui.dp(this, 4);
        text.addView(subtitleView, subtitleParams);
        final NativeViews.VectorIconView arrow = new NativeViews.VectorIconView(this, "chevron");
        arrow.setIconColor(Ui.MUTED);
        card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        return card;
    }

    /**
     * Binds or changes the email after a code check. The title depends on whether settings.email
     * is already non-empty, so email must not be null.
     */
    private void showEmailDialog(final Models.SettingsState settings) {
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        final TextView title = Ui.text(this, settings.email.length() > 0 ? "更换邮箱" : "绑定邮箱", 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        panel.addView(Ui.spacer(this, 14));
        final EditText emailInput = Ui.input(this, "邮箱地址", false);
        panel.addView(emailInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52)
        ));
        panel.addView(Ui.spacer(this, 9));
        final LinearLayout codeRow = Ui.row(this);
        final EditText codeInput = Ui.input(this, "验证码", false);
        codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1f));
        final Button send = Ui.button(this, "获取验证码", false);
        final LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 112),
                Ui.dp(this, 52)
        );
        sendParams.leftMargin = Ui.dp(this, 9);
        codeRow.addView(send, sendParams);
        panel.addView(codeRow);
        panel.addView(Ui.spacer(this, 12));
        final Button bind = Ui.button(this, "确定", true);
        panel.addView(bind, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 50)
        ));
        final TextView status = Ui.text(this, "", 12f, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        panel.addView(status);
        dialog.setContentView(panel);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.72f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final String email = emailInput.getText().toString().trim();
                if (email.length() == 0) {
                    status.setText("请输入邮箱");
                    return;
                }
                // Sending is disabled while a code request is in flight to avoid duplicate sends.
                // It is re-enabled whatever the outcome.
                send.setEnabled(false);
                status.setText("发送中");
                io.execute(new Runnable() {
                    public void run() {
                        final ApiClient.Result result = api.sendEmailCode(email);
                        main.post(new Runnable() {
                            public void run() {
                                send.setEnabled(true);
                                status.setText(result.ok ? "验证码已发送" : result.message);
                            }
                        });
                    }
                });
            }
        });
        bind.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final String email = emailInput.getText().toString().trim();
                final String code = codeInput.getText().toString().trim();
                // Both fields are trimmed before the check, so whitespace-only input counts as
                // empty.
                if (email.length() == 0 || code.length() == 0) {
                    status.setText("请填写邮箱和验证码");
                    return;
                }
                bind.setEnabled(false);
                status.setText("验证中");
                io.execute(new Runnable() {
                    public void run() {
                        final ApiClient.Result result = api.bindEmail(email, code);
                        main.post(new Runnable() {
                            public void run() {
                                bind.setEnabled(true);
                                if (result.ok) {
                                    Ui.dismissDialog(dialog);
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    // Settings are rebuilt so the page reflects the newly bound
                                    // email.
                                    showSettings();
                                } else {
                                    status.setText(result.message);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    current.setLayout(
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
    }

    /**
     * Permanent account deletion, confirmed by account name and current password.
     */
    private void showDeleteAccountDialog() {
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        Ui.prepareDialogEnter(panel);
        final TextView title = Ui.text(this, "注销账号", 20f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        final TextView hint = Ui.text(
                this,
                "此操作不可恢复，请输入账号名称与当前密码确认。",
                12f,
                Ui.MUTED
        );
        hint.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 13));
        panel.addView(hint);
        final EditText nameInput = Ui.input(this, "账号名称", false);
        panel.addView(nameInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52)
        ));
        panel.addView(Ui.spacer(this, 9));
        final EditText passwordInput = Ui.input(this, "当前密码", true);
        panel.addView(passwordInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 52)
        ));
        panel.addView(Ui.spacer(this, 12));
        final Button confirm = Ui.button(this, "永久注销", false);
        panel.addView(confirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 50)
        ));
        final TextView status = Ui.text(this, "", 12f, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        panel.addView(status);
        dialog.setContentView(panel);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setDimAmount(0.78f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The name is trimmed but the password is not. A password of only spaces passes
                // this check and is sent as typed.
                if (nameInput.getText().toString().trim().length() == 0
                        || passwordInput.getText().toString().length() == 0) {
                    status.setText("请完成确认");
                    return;
                }
                confirm.setEnabled(false);
                status.setText("处理中");
                io.execute(new Runnable() {
                    public void run() {
                        // Arguments go password first, then name.
                        final ApiClient.Result result = api.deleteAccount(
                                passwordInput.getText().toString(),
                                nameInput.getText().toString().trim()
                        );
                        main.post(new Runnable() {
                            public void run() {
                                // On success the confirm button is never re-enabled, so a second
                                // deletion cannot be submitted before the page changes to home.
                                if (result.ok) {
                                    Ui.dismissDialog(dialog);
                                    Ui.toast(MainActivity.this, "账号已注销");
                                    showHome();
                                } else {
                                    confirm.setEnabled(true);
                                    status.setText(result.message);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface ignored) {
                final Window current = dialog.getWindow();
                if (current != null) {
                    current.setLayout(
                            (int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
    }

    /**
     * Opens only http or https URLs that have a host, and opens them in the in-app browser.
     * Anything else, including null, which is treated as an empty string, raises an exception that
     * ends in the same toast as a failed launch.
     */
    private void openExternal(final String value) {
        try {
            final Uri uri = Uri.parse(value == null ? "" : value.trim());
            final String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }
            final Intent browser = new Intent(this, InAppBrowserActivity.class);
            browser.putExtra("url", uri.toString());
            startActivity(browser);
        } catch (final Throwable throwable) {
            Ui.toast(this, "无法打开链接");
        }
    }

    /**
     * Opens the app's own notification settings on Android 8.0 (API 26) and later. Older versions
     * get the app details page instead, since the dedicated screen does not exist there.
     */
    final void openNotificationSettings() {
        try {
            final Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        getPackageName()
                );
            } else {
                intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())
                );
            }
            startActivity(intent);
        } catch (final Throwable throwable) {
            Ui.toast(this, "无法打开通知设置");
        }
    }

    /**
     * Notice list entry. The title is capped at two lines and the content at four, both
     * ellipsized; the full text is shown on the detail page.
     */
    private View noticeCard(final Models.Notice notice) {
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 17), Ui.dp(this, 17), Ui.dp(this, 17), Ui.dp(this, 16));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 23, this));
        final TextView title = Ui.text(this, notice.title, 17f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        final TextView content = Ui.text(this, notice.content, 13f, Ui.MUTED);
        content.setMaxLines(4);
        content.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.topMargin = Ui.dp(this, 8);
        card.addView(content, contentParams);
        final TextView time = Ui.text(this, notice.createdAt, 10.5f, Ui.DIM);
        final LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        timeParams.topMargin = Ui.dp(this, 12);
        card.addView(time, timeParams);
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The list item is passed as the cached copy so the detail page can render at
                // once.
                showNoticeDetail(notice.id, notice);
            }
        });
        return card;
    }

    /**
     * Shows a notice, rendering cached immediately when given, or a spinner otherwise, and then
     * refreshing it from the server.
     */
    private void showNoticeDetail(final int noticeId, final Models.Notice cached) {
        // The compose button is hidden on the detail page; the pages that show it are expected to
        // restore it.
        composeOrb.setVisibility(View.GONE);
        final LinearLayout content = standardContent();
        content.addView(backRow("公告详情", new View.OnClickListener() {
            public void onClick(final View v) {
                showNotices();
            }
        }));
        content.addView(Ui.spacer(this, 18));
        final LinearLayout host = Ui.column(this);
        content.addView(host);
        if (cached != null) {
            renderNoticeDetail(host, cached);
        } else {
            host.addView(Ui.centerProgress(this));
        }
        replacePage(pageScroll(content));
        io.execute(new Runnable() {
            public void run() {
                final ApiClient.Result result = api.notice(noticeId);
                main.post(new Runnable() {
                    public void run() {
                        // A failed refresh keeps the cached copy on screen. Only when there was no
                        // cached copy is the spinner replaced by the error message.
                        if (!result.ok || result.data == null) {
                            if (cached == null) {
                                host.removeAllViews();
                                host.addView(emptyText(result.message));
                            }
                            return;
                        }
                        // A successful fetch replaces whatever is shown, cached copy or spinner,
                        // with the server version.
                        host.removeAllViews();
                        renderNoticeDetail(host, (Models.Notice) result.data);
                    }
                });
            }
        });
    }

}
