/*
 * One form serves both login and registration: setRegistering swaps the texts and shows or hides
 * registerFields. submit validates on the main thread, runs the ApiClient call on a single
 * background thread and posts the result back through the main Handler. The busy flag and the
 * disabled button block a second submit while one is in flight. Success opens MainActivity and
 * finishes; failure shows the returned message. 忘记密码 opens PasswordResetActivity for a result, and
 * an OK result prompts the user to log in.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Log in or register with the same form; registration adds the email and the invite code. Started
 * with a bare Intent wherever a logged-out user needs an account, it opens MainActivity on success.
 */
public final class LoginActivity extends Activity {
    /**
     * Request code for the password-reset screen, matched again in onActivityResult.
     */
    private static final int REQUEST_RESET = 3101;
    private ApiClient api;
    /**
     * One background thread, so requests run one at a time off the main thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText username;
    private EditText password;
    private EditText email;
    private LinearLayout registerFields;
    private TextView heading;
    private TextView toggle;
    private Button submit;
    private TextView status;
    /**
     * Read by submit to pick between register and login, and to decide whether the invite is
     * checked.
     */
    private boolean registering;
    /**
     * Set and cleared only on the main thread, around each request.
     */
    private boolean busy;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Immersive.apply(this);
        api = ApiClient.get(this);

        ScrollView scroll = new ScrollView(this);
        // With fillViewport and a full-size root, the form's weight of 1 makes it fill the screen,
        // so CENTER_VERTICAL centres the fields whenever they are shorter than the screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 30));
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout form = Ui.column(this);
        form.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(form, new LinearLayout.LayoutParams(-1, 0, 1f));
        heading = Ui.title(this, "登录");
        heading.setGravity(Gravity.CENTER_HORIZONTAL);
        form.addView(heading);
        form.addView(Ui.spacer(this, 24));

        username = Ui.input(this, "用户名", false);
        username.setSingleLine(true);
        Ui.setAutofillHints(username, "username");
        form.addView(username, field());
        form.addView(Ui.spacer(this, 11));
        password = Ui.input(this, "密码", true);
        Ui.setAutofillHints(password, "password");
        form.addView(password, field());
        form.addView(Ui.spacer(this, 11));

        // Shown only while registering.
        registerFields = Ui.column(this);
        email = Ui.input(this, "邮箱（选填）", false);
        email.setSingleLine(true);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Ui.setAutofillHints(email, "emailAddress");
        registerFields.addView(email, field());
        registerFields.addView(Ui.spacer(this, 11));
        // These invite views sit inside registerFields, so they show and hide together with the
        // email field.
        R15Features.addRegistrationInvite(this, registerFields);
        registerFields.setVisibility(View.GONE);
        form.addView(registerFields);
        form.addView(Ui.spacer(this, 7));

        submit = Ui.button(this, "登录", true);
        submit.setSingleLine(true);
        form.addView(submit, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        status = Ui.text(this, "", 12, Ui.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(Ui.dp(this, 42));
        status.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), 0);
        form.addView(status);

        LinearLayout links = Ui.row(this);
        links.setGravity(Gravity.CENTER);
        toggle = Ui.text(this, "没有账号？注册", 13, Ui.MUTED);
        toggle.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        toggle.setOnTouchListener(NativeViews.pressScale(0.96f));
        links.addView(toggle);
        TextView forgot = Ui.text(this, "忘记密码", 13, Ui.MUTED);
        forgot.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        forgot.setOnTouchListener(NativeViews.pressScale(0.96f));
        links.addView(forgot);
        form.addView(links);

        setContentView(scroll);
        // An invite link opens the registration form directly.
        String invite = getIntent() == null ? null : getIntent().getStringExtra("invite_code");
        // An absent or whitespace-only invite_code leaves the form in login mode.
        if (invite != null && invite.trim().length() > 0) setRegistering(true);
        submit.setOnClickListener(v -> submit());
        toggle.setOnClickListener(v -> setRegistering(!registering));
        forgot.setOnClickListener(v -> startActivityForResult(new Intent(this, PasswordResetActivity.class), REQUEST_RESET));
        Ui.enter(form, 35);
    }

    private LinearLayout.LayoutParams field() {
        return new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
    }

    private void setRegistering(boolean value) {
        registering = value;
        heading.setText(value ? "注册" : "登录");
        submit.setText(value ? "注册" : "登录");
        toggle.setText(value ? "已有账号？登录" : "没有账号？注册");
        registerFields.setVisibility(value ? View.VISIBLE : View.GONE);
        // Clearing the status keeps an error from the other mode from lingering after a switch.
        status.setText("");
    }

    private void submit() {
        if (busy) return;
        // Username and email are trimmed, while the password is taken exactly as typed, so its
        // spaces count.
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        String mail = email.getText().toString().trim();
        if (user.length() == 0 || pass.length() == 0) {
            status.setText("请填写用户名和密码");
            return;
        }
        // The invite check runs only when registering; any non-empty text from
        // captureRegistrationInvite is an error shown in place of sending.
        if (registering) {
            String inviteError = R15Features.captureRegistrationInvite(this);
            if (inviteError.length() > 0) {
                status.setText(inviteError);
                return;
            }
        }
        // Mode and invite are copied before the background call, so toggling the form mid-request
        // changes neither which call runs nor the toast shown; the invite is read even for a login
        // but used only by register.
        final boolean register = registering;
        final String invite = R15Features.registrationInvite();
        // busy is raised before queuing the request, so a quick second tap returns at the top of
        // submit.
        busy = true;
        submit.setEnabled(false);
        status.setText(register ? "正在注册" : "正在登录");
        io.execute(() -> {
            ApiClient.Result result = register ? api.register(user, pass, mail, invite) : api.login(user, pass);
            // The result is applied on the main thread because only that thread may touch the
            // views.
            main.post(() -> {
                busy = false;
                submit.setEnabled(true);
                if (!result.ok) {
                    status.setText(result.message);
                    return;
                }
                Ui.toast(this, register ? "注册成功" : "登录成功");
                // CLEAR_TOP clears any activities sitting above an existing MainActivity in the
                // task, so that instance comes to the front.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            });
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the reset screen changes the status; cancelling it leaves the
        // form as it was.
        if (requestCode == REQUEST_RESET && resultCode == RESULT_OK) status.setText("密码已重置，请登录");
    }

    @Override protected void onDestroy() {
        // Drops every post still queued on the main handler, then interrupts the executor's
        // running request.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // The music orb and the pull-to-refresh observer see each touch before the views do.
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
}
