/*
 * Drives the whole app through text steps on Start ("tap", "type", "until", "at", "wait"). Each
 * test checks both the screen text a step returns and the user records held by app.server. The
 * fixed 400x800dp xhdpi screen and native graphics give real layout positions, so coordinate taps
 * and scrolling behave as they do on the device. settings, until and first are shared helpers for
 * reaching the settings tab, waiting for text and finding views.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Start;

/**
 * The account and settings jobs, run through the app from its start against the stand-in, on the
 * launcher's screen so that the pages lie out as they do there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    @Test public void registersWithAnInviteCodeAfterAnEmptyFormIsRefused() throws Exception {
        Start app = AppHost.started();
        app.step("tap 我的");
        // An empty login form must be refused with the fill-in message before the test goes on to
        // register.
        assertTrue(app.step("tap 登录").contains("请填写用户名和密码"));
        app.step("tap 没有账号？注册");
        app.step("type 用户名 = newbie");
        app.step("type 密码 = password9");
        app.step("type 邀请码 = lin202");
        // stepUntil also waits when the toast appears only after the tap's step has returned.
        String home = AppHost.stepUntil(app, "tap 注册", "注册成功");
        assertEquals(MainActivity.class, app.top().getClass());
        assertTrue(home, home.contains("[toast] 注册成功"));
        // The server must record the new user as invited by user id 2, the owner of the code that
        // was typed.
        assertEquals(2, app.server.userNamed("newbie").optInt("invited_by"));
    }

    @Test public void resetsAForgottenPasswordWithTheMailedCodeAndLogsInWithIt() throws Exception {
        Start app = AppHost.started();
        app.step("tap 我的");
        String form = app.step("tap 忘记密码");
        assertEquals(PasswordResetActivity.class, app.top().getClass());
        assertTrue(form, form.contains("填写账号绑定的用户名和邮箱，获取验证码后设置新密码"));
        app.step("type 用户名 = lin");
        app.step("type 绑定邮箱 = lin@mail.example");
        app.step("tap 获取验证码");
        app.step("until 验证码已发送");
        // The code is read from the server's mailbox for that address, so the test never needs to
        // know it in advance.
        app.step("type 6 位验证码 = " + app.server.mailbox.get("lin@mail.example"));
        app.step("type 新密码 = newsecret8");
        app.step("type 再次输入新密码 = newsecret8");
        assertTrue(AppHost.stepUntil(app, "tap 确认重置", "密码已重置，请登录").contains("密码已重置，请登录"));
        app.step("type 用户名 = lin");
        app.step("type 密码 = newsecret8");
        // Logging in with the new password proves the reset took effect on the server.
        assertTrue(AppHost.stepUntil(app, "tap 登录", "登录成功").contains("[toast] 登录成功"));
        assertEquals(MainActivity.class, app.top().getClass());
    }

    @Test public void settingsPageShowsTheMaskedEmailAndCardSpeed() throws Exception {
        Start app = AppHost.loggedIn("qiu", "password2");
        app.step("tap 设置");
        String settings = until(app, "卡牌与蜡烛速度");
        // This account has no email bound, so the page shows 未绑定, and its card speed reads 600ms.
        assertTrue(settings, settings.contains("未绑定") && settings.contains("600ms") && settings.contains("退出账号"));
    }

    @Test public void changesThePassword() throws Exception {
        Start app = settings("lin", "password1");
        app.step("tap 修改密码");
        app.step("type 当前密码 = password1");
        app.step("type 新密码（至少 8 位） = password7");
        app.step("type 再次输入新密码 = password7");
        assertTrue(AppHost.stepUntil(app, "tap 确认修改", "密码已修改").contains("[toast] 密码已修改"));
        // The server's record holds the password exactly as it was typed.
        assertEquals("password7", app.server.userNamed("lin").optString("password"));
    }

    @Test public void bindsAnEmailWithItsCode() throws Exception {
        Start app = settings("qiu", "password2");
        app.step("tap 邮箱");
        app.step("type 邮箱地址 = qiu@mail.example");
        app.step("tap 获取验证码");
        app.step("until 验证码已发送");
        app.step("type 验证码 = " + app.server.mailbox.get("qiu@mail.example"));
        String settings = AppHost.stepUntil(app, "tap 确定", "邮箱已绑定");
        // The toast shows the address masked, with the first letter kept and the rest of the name
        // as ***.
        assertTrue(settings, settings.contains("[toast] 邮箱已绑定：q***@mail.example"));
        assertEquals("qiu@mail.example", app.server.userNamed("qiu").optString("email"));
    }

    @Test public void deletesTheAccount() throws Exception {
        Start app = settings("lin", "password1");
        app.step("tap 注销账号");
        app.step("type 账号名称 = lin");
        app.step("type 当前密码 = password1");
        String home = AppHost.stepUntil(app, "tap 永久注销", "账号已注销");
        // After deletion the app lands on the home page, which shows (厉鬼图鉴), and the server marks
        // the user deleted.
        assertTrue(home, home.contains("[toast] 账号已注销") && home.contains("(厉鬼图鉴)"));
        assertTrue(app.server.userNamed("lin").optBoolean("deleted"));
    }

    @Test public void logsOutToTheLoginPage() throws Exception {
        Start app = settings("lin", "password1");
        app.step("tap 退出账号");
        assertEquals(LoginActivity.class, app.top().getClass());
        // The client's session is cleared, and the login page is on top.
        assertFalse(ApiClient.get(app.top()).isLoggedIn());
        // The password field masks what is typed.
        assertTrue(app.field("密码").getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test public void savesTheCardSpeedWhenTheSliderIsDragged() throws Exception {
        Start app = settings("lin", "password1");
        SeekBar seek = first(app.top().getWindow().getDecorView(), SeekBar.class);
        int[] at = new int[2];
        // Window coordinates, which the "at" step uses for its touch.
        seek.getLocationInWindow(at);
        // A finger put down and lifted at a quarter of the bar sets the progress there.
        String screen = app.step("at " + (at[0] + seek.getWidth() / 4) + " " + (at[1] + seek.getHeight() / 2));
        // The shown speed is 120 plus the slider's progress. It must differ from 480 and appear on
        // the screen.
        int speed = 120 + seek.getProgress();
        assertTrue(screen, speed != 480 && screen.contains(speed + "ms"));
        assertTrue(until(app, "已保存").contains("已保存"));
        // The value the server saved matches the one the slider showed.
        assertEquals(speed, app.server.userNamed("lin").optInt("card_flip_speed"));
    }

    @Test public void opensThePrivacyTermsAndDisclaimerTexts() throws Exception {
        Start app = settings("lin", "password1");
        // The links sit at the page's end, under the floating bar, until the page is swiped up.
        ScrollView page = first(app.top().getWindow().getDecorView(), ScrollView.class);
        // Scrolling by the content's full height is clamped to the bottom, which brings the links
        // into view.
        page.scrollTo(0, page.getChildAt(0).getHeight());
        String[][] texts = {{"隐私政策", "隐私政策：我们只保存"}, {"用户协议", "用户协议：请遵守社区规则"}, {"免责声明", "免责声明：站内故事均为虚构"}};
        for (String[] text : texts) {
            app.step("tap " + text[0]);
            assertTrue(text[0], until(app, text[1]).contains(text[1]));
            // Closing each text returns to the settings page, so the next link can be tapped.
            app.step("tap 关闭");
        }
    }

    @Test public void opensTheOfficialHomepageInTheInAppBrowser() throws Exception {
        Start app = settings("lin", "password1");
        app.step("tap B站主页");
        assertEquals(InAppBrowserActivity.class, app.top().getClass());
        // The browser is opened with the homepage address in its "url" extra.
        assertEquals("https://home.example/official", app.top().getIntent().getStringExtra("url"));
    }

    /** Logged in, on the settings tab once it has loaded. */
    private static Start settings(String username, String password) throws Exception {
        Start app = AppHost.loggedIn(username, password);
        app.step("tap 设置");
        // Waiting for this text means every caller starts on a fully loaded settings page.
        app.step("until 卡牌与蜡烛速度");
        return app;
    }

    /** The screen once the text shows. */
    private static String until(Start app, String text) throws Exception {
        return app.step("until " + text);
    }

    /**
     * Depth-first, checking each parent before its children. Only views that are shown count, and
     * null is returned when none matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
