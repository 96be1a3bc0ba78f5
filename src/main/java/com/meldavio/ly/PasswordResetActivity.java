/*
 * Resets a forgotten password in two steps: the user requests an emailed code for a username and
 * bound email, then submits that code with the new password entered twice. The layout is built in
 * code in onCreate. Both network calls run on a single-thread executor and post their results to
 * the main handler, so requesting, resetting and cooldown are only read and written on the main
 * thread. setLocked disables the inputs during a call. A self-reposting one-second countdown keeps
 * the code button disabled after a successful send. On a successful reset the activity returns
 * RESULT_OK and closes.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PasswordResetActivity extends Activity {
    private ApiClient api;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText username;
    private EditText email;
    private EditText code;
    private EditText password;
    private EditText confirm;
    private Button requestCode;
    private Button reset;
    private TextView status;
    /**
     * Seconds left before another code may be requested; 0 means allowed. Only the countdown
     * decrements it.
     */
    private int cooldown;
    private boolean requesting;
    private boolean resetting;

    /**
     * Starting from 59, the button shows 59, 58 … 1 one second apart. The run after 1 finds 0 and
     * restores the label, so the button stays disabled for about 59 seconds.
     */
    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            if (cooldown <= 0) {
                requestCode.setText("获取验证码");
                // The countdown can end while a reset call is running, so the button is enabled
                // only when nothing is in flight.
                requestCode.setEnabled(!requesting && !resetting);
                return;
            }
            requestCode.setEnabled(false);
            requestCode.setText(cooldown + " 秒");
            cooldown--;
            main.postDelayed(this, 1000L);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Immersive.apply(this);
        api = ApiClient.get(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 30));
        // -1 is MATCH_PARENT; with setFillViewport the column fills at least the screen height.
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -1));

        TextView back = Ui.text(this, "‹  返回登录", 14, Ui.MUTED);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setContentDescription("返回登录");
        back.setOnTouchListener(NativeViews.pressScale(0.96f));
        root.addView(back, new LinearLayout.LayoutParams(-2, Ui.dp(this, 46)));
        back.setOnClickListener(v -> finish());

        LinearLayout form = Ui.column(this);
        form.setGravity(Gravity.CENTER_VERTICAL);
        // A height of 0 with weight 1 gives the form all remaining height, so its CENTER_VERTICAL
        // centers the fields on tall screens.
        root.addView(form, new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView heading = Ui.title(this, "重置密码");
        heading.setGravity(Gravity.CENTER_HORIZONTAL);
        form.addView(heading);
        form.addView(Ui.spacer(this, 24));
        TextView hint = Ui.text(this, "填写账号绑定的用户名和邮箱，获取验证码后设置新密码", 12, Ui.MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setLineSpacing(0f, 1.15f);
        hint.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 24));
        form.addView(hint);

        username = Ui.input(this, "用户名", false);
        username.setSingleLine(true);
        Ui.setAutofillHints(username, "username");
        form.addView(username, field());
        form.addView(Ui.spacer(this, 11));
        email = Ui.input(this, "绑定邮箱", false);
        email.setSingleLine(true);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        Ui.setAutofillHints(email, "emailAddress");
        form.addView(email, field());
        form.addView(Ui.spacer(this, 11));

        LinearLayout codeLine = Ui.row(this);
        codeLine.setGravity(Gravity.CENTER_VERTICAL);
        code = Ui.input(this, "6 位验证码", false);
        code.setSingleLine(true);
        code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        code.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // A width of 0 with weight 1 makes the code field take whatever width the 116dp button
        // leaves.
        codeLine.addView(code, new LinearLayout.LayoutParams(0, Ui.dp(this, 54), 1));
        requestCode = Ui.button(this, "获取验证码", false);
        requestCode.setSingleLine(true);
        LinearLayout.LayoutParams codeButton = new LinearLayout.LayoutParams(Ui.dp(this, 116), Ui.dp(this, 54));
        codeButton.leftMargin = Ui.dp(this, 9);
        codeLine.addView(requestCode, codeButton);
        form.addView(codeLine);
        form.addView(Ui.spacer(this, 11));

        password = Ui.input(this, "新密码", true);
        Ui.setAutofillHints(password, "newPassword");
        form.addView(password, field());
        form.addView(Ui.spacer(this, 11));
        confirm = Ui.input(this, "再次输入新密码", true);
        confirm.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Ui.setAutofillHints(confirm, "newPassword");
        form.addView(confirm, field());
        form.addView(Ui.spacer(this, 18));
        reset = Ui.button(this, "确认重置", true);
        reset.setSingleLine(true);
        form.addView(reset, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        status = Ui.text(this, "", 12, Ui.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(Ui.dp(this, 42));
        status.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), 0);
        form.addView(status);

        setContentView(scroll);
        requestCode.setOnClickListener(v -> requestCode());
        reset.setOnClickListener(v -> resetPassword());
        confirm.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                resetPassword();
                return true;
            }
            return false;
        });
        Ui.enter(form, 35);
    }

    private LinearLayout.LayoutParams field() {
        return new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
    }

    /**
     * Validation runs before the busy check, so empty fields always show a message. A busy or
     * cooling-down state returns silently.
     */
    private void requestCode() {
        String user = username.getText().toString().trim();
        String mail = email.getText().toString().trim();
        if (user.length() == 0 || mail.length() == 0) {
            status.setText("请先填写用户名和绑定邮箱");
            return;
        }
        if (requesting || resetting || cooldown > 0) return;
        requesting = true;
        setLocked(true);
        requestCode.setText("发送中…");
        status.setText("正在发送验证码");
        // user and mail are captured before the call, so later edits to the fields do not change
        // the request.
        io.execute(() -> {
            ApiClient.Result result = api.requestPasswordResetCode(user, mail);
            main.post(() -> {
                requesting = false;
                // A failure relabels the button but starts no cooldown, so the user can retry
                // immediately.
                if (!result.ok) {
                    setLocked(false);
                    requestCode.setText("重新获取");
                    status.setText(result.message);
                    return;
                }
                // setLocked briefly enables the code button, but countdown.run disables it again
                // in the same main-thread task, so no tap can slip in. removeCallbacks stops a
                // second countdown from decrementing twice per second.
                setLocked(false);
                cooldown = 59;
                main.removeCallbacks(countdown);
                countdown.run();
                status.setText(result.data == null ? "验证码已发送" : (CharSequence) result.data);
                code.requestFocus();
            });
        });
    }
    /**
     * Checks run in order: busy, empty fields, length, match. The password fields are not trimmed,
     * unlike the others, so spaces count toward the length.
     */
    private void resetPassword() {
        if (requesting || resetting) return;
        String user = username.getText().toString().trim();
        String mail = email.getText().toString().trim();
        String value = code.getText().toString().trim();
        String next = password.getText().toString();
        String repeat = confirm.getText().toString();
        if (user.length() == 0 || mail.length() == 0 || value.length() == 0 || next.length() == 0 || repeat.length() == 0) {
            status.setText("请完整填写重置信息");
            return;
        }
        // Length counts UTF-16 chars. Example: 7 is rejected, 8 and 128 pass, 129 is rejected.
        if (next.length() < 8 || next.length() > 128) {
            status.setText("新密码需要 8 至 128 位");
            return;
        }
        if (!next.equals(repeat)) {
            status.setText("两次输入的新密码不一致");
            return;
        }
        resetting = true;
        setLocked(true);
        reset.setText("重置中…");
        status.setText("正在安全更新密码");
        io.execute(() -> {
            ApiClient.Result result = api.resetPassword(user, mail, value, next, repeat);
            main.post(() -> {
                resetting = false;
                reset.setText("确认重置");
                if (!result.ok) {
                    setLocked(false);
                    status.setText(result.message);
                    return;
                }
                status.setText(result.data == null ? "密码已重置，请返回登录" : (CharSequence) result.data);
                Ui.toast(this, "密码重置成功");
                // If the activity is destroyed first, onDestroy removes this pending finish along
                // with other callbacks.
                main.postDelayed(() -> {
                    setResult(RESULT_OK);
                    finish();
                }, 700L);
            });
        });
    }

    private void setLocked(boolean locked) {
        username.setEnabled(!locked);
        email.setEnabled(!locked);
        code.setEnabled(!locked);
        password.setEnabled(!locked);
        confirm.setEnabled(!locked);
        reset.setEnabled(!locked);
        // Unlocking leaves the code button disabled while a cooldown is still running.
        requestCode.setEnabled(!locked && cooldown <= 0);
    }

    @Override protected void onDestroy() {
        // Drops the countdown and any pending posts so they do not touch views after destroy.
        // shutdownNow rejects new work and interrupts the running task.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Every touch is first passed to NativeMusicOrb.onGlobalTouch and YgzPullRefresh.observe, then
     * dispatched normally, so both see events even when a child view consumes them.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
}
