package com.meldavio.ly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.RuntimeEnvironment;

import standin.Start;

/** Starts the app through the host's launcher against a fresh stand-in, as a user would see it. */
final class AppHost {
    private AppHost() {}

    /** The app started and the start-up update offer put off, still logged out. */
    static Start started() throws Exception {
        Start app = new Start().boot();
        if (app.screen().contains("稍后")) app.step("tap 稍后");
        return app;
    }

    /** The app started and logged in through LoginActivity, back on the home page. */
    static Start loggedIn(String username, String password) throws Exception {
        Start app = started();
        app.step("tap 我的");
        app.step("type 用户名 = " + username);
        app.step("type 密码 = " + password);
        app.step("tap 登录");
        app.step("wait 800");
        return app;
    }

    /** Takes the step and, when its answer (a toast, say) has not shown yet, waits for it. */
    static String stepUntil(Start app, String step, String text) throws Exception {
        String screen = app.step(step);
        return screen.contains(text) ? screen : app.step("until " + text);
    }

    /** The status bar's notification whose title starts with the text, or null. */
    static Notification notification(String title) {
        for (Notification shown : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith(title)) return shown;
        }
        return null;
    }
}
