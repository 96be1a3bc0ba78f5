/*
 * Boots the app from its launcher with no session and checks what the home screen shows. It then
 * opens the card tab while logged out and expects to land on the login page.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherShowsHomeAndSendsALoggedOutTabToLogin() throws Exception {
        Start app = new Start().boot();
        String home = app.screen();
        assertEquals(MainActivity.class, app.top().getClass());
        // (?s) lets .* cross newlines, so the text passes if any line ends in three
        // space-separated two-digit groups.
        assertTrue(home, home.matches("(?s).*\\d\\d \\d\\d \\d\\d\\n.*"));
        assertTrue(home, home.contains("(厉鬼图鉴)"));
        // The seed's newer version is offered at start.
        assertTrue(home, home.contains("发现新版本 0.7.8"));
        // 稍后 closes the version offer before the tab bar is tapped.
        app.step("tap 稍后");
        app.step("tap 卡牌");
        assertEquals(LoginActivity.class, app.top().getClass());
    }
}
