/*
 * Starts BattleTurnService with a turn countdown and checks the foreground notification it posts:
 * its title, the text for lin's own turn, and the intent that reopens the app.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BattleTurnServiceTest {
    @Test
    public void turnCountdownRunsInForegroundAndOpensTheLauncher() {
        // The deadline is in epoch seconds, 60 s ahead; turn, own_turn and match_id feed the title
        // and text.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BattleTurnService.class)
                .putExtra("deadline", System.currentTimeMillis() / 1000 + 60)
                .putExtra("turn", 3).putExtra("own_turn", true).putExtra("match_id", 9);
        // Creates the service and delivers the intent once, with flags 0 and start id 1.
        BattleTurnService service = Robolectric.buildService(BattleTurnService.class, start).create().startCommand(0, 1).get();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("卡牌对战 · 第 3 回合", shown.extras.getString(Notification.EXTRA_TITLE));
        // own_turn true gives text starting with 我方行动, where the battle test's opponent turn shows
        // 对方行动.
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("我方行动"));
        // The content intent comes from the manifest's launcher entry.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.meldavio.ly.MainActivity", open.getComponent().getClassName());
    }
}
