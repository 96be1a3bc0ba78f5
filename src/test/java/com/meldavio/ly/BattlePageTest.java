/*
 * Opens 卡牌对战 from the games menu and checks that the native lobby shows inside MainActivity, not
 * in a separate activity.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class BattlePageTest {
    @Test public void gamesMenuOpensTheNativeBattleLobby() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 游戏");
        String lobby = app.step("tap 卡牌对战");
        // WebFeatureActivity hands card_battle.php back to MainActivity as the battle section.
        assertEquals(MainActivity.class, app.top().getClass());
        assertTrue(lobby, lobby.contains("入门卡组") && lobby.contains("匹配") && lobby.contains("角色猜谜"));
    }
}
