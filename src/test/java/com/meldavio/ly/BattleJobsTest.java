/*
 * Plays card battles as lin against qiu, who acts with no client of its own, from the lobby
 * reached through the games menu. The tests cover matchmaking and turns, a friend room with an
 * emote and a concession, and the card catalogue and deck editor. lobby logs in and waits for the
 * lobby; endTurn confirms the end of a turn; shows searches the view tree for a visible content
 * description.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleJobsTest {
    @Test public void matchedOpponentIsConfirmedDeckChosenCardPlayedTurnEndedAndHeadquartersAttacked() throws Exception {
        Start app = lobby();
        assertTrue(app.step("tap 匹配").contains("正在匹配"));
        // qiu, with no client of its own, joins the queue and confirms by itself.
        String confirm = app.step("until ✓ qiu");
        assertTrue(confirm, confirm.contains("○ lin　✓ qiu"));
        app.step("tap 确认对战");
        String decks = app.step("until 选择本局卡组");
        assertTrue(decks, decks.contains("点击一套合法的 38 张卡组"));
        app.step("tap 入门卡组");
        String board = app.step("until 我的手牌");
        // Lin moves on odd turns, and the starting hand is 5 of the 38-card deck.
        assertTrue(board, board.contains("第 1 回合：lin 行动") && board.contains("我的手牌 · 5/38"));
        // The first unit card in the hand (the hand is shuffled).
        Matcher card = Pattern.compile("(\\S+)\\n(攻(\\d+)·血(\\d+)·\\d+费)").matcher(board);
        assertTrue(board, card.find());
        app.step("tap " + card.group(2));
        String played = app.step("tap 部署");
        // On the board a deployed unit reads like "攻 4 · 血 3", which later steps tap to select it.
        String unit = "攻 " + card.group(3) + " · 血 " + card.group(4);
        assertTrue(played, played.contains("lin 打出了「" + card.group(1) + "」") && played.contains("我方支援\n" + card.group(1) + "\n" + unit)
                && played.contains("我的手牌 · 4/38"));
        String ended = endTurn(app);
        assertTrue(ended, ended.contains("第 2 回合：qiu 行动") && ended.contains("对方行动"));
        // The page asks Android for the turn countdown; the host runs it, and its notification shows.
        Notification shown = AppHost.notification("卡牌对战 · 第 2 回合");
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("对方行动"));
        // A unit moves up the turn after it came, and attacks the turn after that.
        app.step("until 第 3 回合：lin");
        app.step("tap " + unit);
        app.step("tap 推进前线");
        endTurn(app);
        app.step("until 第 5 回合：lin");
        app.step("tap " + unit);
        app.step("tap 选择攻击目标");
        String attacked = app.step("tap 对方总部");
        assertTrue(attacked, attacked.contains("「" + card.group(1) + "」攻击了 qiu 的总部")
                && attacked.contains("\n" + (30 - Integer.parseInt(card.group(3))) + "\n对方支援"));
    }

    @Test public void friendRoomInviteIsAcceptedThenEmoteSentAndConceded() throws Exception {
        Start app = lobby();
        app.step("tap 创建房间");
        app.step("tap 选择好友");
        String invited = app.step("tap 邀请");
        assertTrue(invited, invited.contains("lin 邀请 qiu") && invited.contains("取消邀请"));
        // qiu accepts by itself; a friend room goes straight to deck selection.
        assertTrue(app.step("until 选择本局卡组").contains("选择 · 入门卡组 · 38/38"));
        app.step("tap 入门卡组");
        app.step("until 我的手牌");
        app.step("tap 打开战场表情");
        app.step("tap 开什么玩笑");
        // The sent emote floats over the board for a moment.
        boolean floated = false;
        // Checks up to six times with 100 ms waits between them, as the emote shows only briefly.
        for (int i = 0; i < 6 && !floated; i++) {
            floated = shows(app.top().getWindow().getDecorView(), "开什么玩笑");
            if (!floated) app.step("wait 100");
        }
        assertTrue(floated);
        app.step("tap ⚑");
        String conceded = app.step("tap 确认投降");
        assertTrue(conceded, conceded.contains("lin 投降") && conceded.contains("qiu 获胜") && conceded.contains("本局结束"));
    }

    @Test public void queueIsLeftCatalogueBrowsedAndDeckEditedSavedAndRepaired() throws Exception {
        Start app = lobby();
        // No seed user is free to join, so the queue stays open until it is left.
        app.server.userNamed("qiu").put("is_admin", true);
        assertTrue(app.step("tap 匹配").contains("取消匹配"));
        String left = app.step("tap 取消匹配");
        assertTrue(left, left.contains("匹配\n创建房间") && !left.contains("正在匹配"));
        String catalogue = app.step("tap 查看卡牌");
        assertTrue(catalogue, catalogue.contains("卡牌图鉴") && catalogue.contains("鬼新娘") && catalogue.contains("游荡魂"));
        String card = app.step("tap 鬼新娘");
        assertTrue(card, card.contains("攻 6 · 血 6") && card.contains("阎王 · 主牌 · 6费"));
        app.step("tap 关闭");
        app.step("tap 关闭");
        app.step("tap 卡组管理");
        // Deck 2 starts empty at 0 of 38 and is marked as needing changes.
        app.step("tap 卡组 2  ·  0/38  ·  需要调整");
        app.step("type 输入卡组昵称 = 夜行");
        app.step("tap 加入卡牌");
        app.step("tap 游荡魂");
        assertTrue(app.step("tap 加入卡组").contains("当前 1/38 张"));
        String saved = app.step("tap 保存卡组");
        // A one-card deck saves, but the repair button stays until it holds 38.
        assertTrue(saved, saved.contains("卡组 2\n夜行\n1 / 38") && saved.contains("修复卡组 2"));
        String repaired = app.step("tap 修复卡组 2");
        assertTrue(repaired, repaired.contains("卡组 2\n夜行\n38 / 38") && !repaired.contains("修复卡组 2"));
    }

    /** Logged in as lin, on the card battle lobby. */
    private static Start lobby() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 游戏");
        app.step("tap 卡牌对战");
        app.step("until 入门卡组");
        return app;
    }

    private static String endTurn(Start app) throws Exception {
        app.step("tap ✓");
        return app.step("tap 确认结束");
    }

    /**
     * Depth-first over views that are shown; a hidden parent hides its whole subtree. The
     * description is compared as a string, so a null one reads as "null".
     */
    private static boolean shows(View view, String description) {
        if (view == null || !view.isShown()) return false;
        if (description.equals(String.valueOf(view.getContentDescription()))) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), description)) return true;
        }
        return false;
    }
}
