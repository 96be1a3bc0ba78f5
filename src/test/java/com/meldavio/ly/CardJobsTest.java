/*
 * Runs the card tab's pages as lin: draws, the scratch card, synthesis, the skin and shard shops,
 * and the album. cardPage logs in, opens an entry and waits for its text. Many tests first edit
 * the server's data to fix the outcome, then check the screen and count lin's copies with copies.
 * tapButton and find reach a Button by its label when the plain tap step would hit a tab label
 * with the same text.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Start;

/** The card tab's jobs, run as lin from the start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest {
    private static Start cardPage(String entry, String loaded) throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 卡牌");
        app.step("tap " + entry);
        app.step("until " + loaded);
        return app;
    }

    /** Copies of a card (0: of every card) lin holds in the stand-in's user_cards table. */
    private static int copies(Start app, int cardId) throws Exception {
        JSONArray rows = app.server.db.getJSONArray("user_cards");
        int count = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // user_id 2 is lin. Counts come from each row's count field, so one row can hold
            // several copies.
            if (row.getInt("user_id") == 2 && (cardId == 0 || row.getInt("card_id") == cardId)) count += row.getInt("count");
        }
        return count;
    }

    /** Taps the page's button by where it shows, since the tab bar has a label with the same text. */
    private static String tapButton(Start app, String text) throws Exception {
        Button button = find(app.top().getWindow().getDecorView(), Button.class, text);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Taps the centre of the button in window coordinates, the same space the "at" step uses.
        return app.step("at " + (at[0] + button.getWidth() / 2) + " " + (at[1] + button.getHeight() / 2));
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) return null;
        // A null text matches any visible view of the type; a given text is compared with the
        // Button's label.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void drawsSingleAndNineInEitherPoolAndCountsPityDown() throws Exception {
        Start app = cardPage("抽卡", "S保底");
        // Only B cards in both pools, so every card flips in place and each draw counts the pity down.
        for (int i = 0; i < 2; i++) app.server.db.getJSONArray("card_pools").getJSONObject(i).put("cards", new JSONArray("[2]"));
        app.step("tap 单抽 · 1券");
        String single = app.step("until 89\nS+保底");
        // A single draw uses a ticket, leaving 2, and lowers both pity counters by one, from 90 to
        // 89 and from 30 to 29.
        assertTrue(single, single.contains("2\n常驻券") && single.contains("29\nS保底"));
        app.step("tap 九抽 · 600鬼钱");
        String nine = app.step("until 80\nS+保底");
        // The nine-draw costs 600 (5000 − 600 = 4400) and lowers each counter by nine: 89 → 80 and
        // 29 → 20.
        assertTrue(nine, nine.contains("4400\n鬼钱") && nine.contains("20\nS保底"));
        // Once the candle burns down, the nine cards take the stage's place and flip over.
        assertFalse(app.step("wait 2000").contains("\n常规卡池\n"));
        // 1 + 9 draws of card 2, so lin held none of it before.
        assertEquals(10, copies(app, 2));
        app.step("tap 切换卡池");
        String limited = app.step("tap 限定 · 夜巡");
        assertTrue(limited, limited.contains("1\n限定券") && limited.contains("60\n限定SS保底"));
        app.step("tap 单抽 · 1限定券");
        String drawn = app.step("until 59\n限定SS保底");
        assertTrue(drawn, drawn.contains("0\n限定券"));
        // The limited pool uses its own ticket and pity counter (60 → 59), and adds the eleventh
        // copy of card 2.
        assertEquals(11, copies(app, 2));
    }

    @Test public void drawWithoutTicketsOrBalanceIsRefused() throws Exception {
        Start app = cardPage("抽卡", "S保底");
        // Leaves 10 鬼钱 and no regular ticket, so the button still offers a ticket draw until the
        // refusal reloads the state.
        app.server.userNamed("lin").getJSONObject("balances").put("points", 10);
        app.server.userNamed("lin").getJSONObject("card_tickets").put("regular", 0);
        app.step("tap 单抽 · 1券");
        // The refusal reloads the state, which leaves the draw wanting 70 of the 10 鬼钱 left.
        String refused = app.step("until 单抽 · 70鬼钱");
        assertTrue(refused, refused.contains("10\n鬼钱") && refused.contains("0\n常驻券"));
        assertEquals(10, app.server.userNamed("lin").getJSONObject("balances").getInt("points"));
        // Neither the balance nor lin's 12 cards change.
        assertEquals(12, copies(app, 0));
    }

    @Test public void exchangesLimitedTicketsForGold() throws Exception {
        Start app = cardPage("抽卡", "S保底");
        assertTrue(app.step("tap 兑换限定券").contains("使用黄金兑换，实际单价与扣款由服务端事务确认。"));
        app.step("type 兑换数量 = 5");
        String done = app.step("tap 确认兑换");
        // The toast shows once, on this step's screen or, on a slow machine, a later one.
        if (!done.contains("已兑换 5 张限定券")) done = app.step("until 已兑换 5 张限定券");
        assertTrue(done, done.contains("[toast] 已兑换 5 张限定券") && !done.contains("[兑换数量"));
        // 3000 − 2985 = 15 gold for 5 tickets, 3 each, and the limited tickets go from 1 to 6.
        assertEquals(2985, app.server.userNamed("lin").getJSONObject("balances").getInt("gold"));
        assertEquals(6, app.server.userNamed("lin").getJSONObject("card_tickets").getInt("limited"));
    }

    @Test public void buysScratchesAllAndBuysAgain() throws Exception {
        Start app = cardPage("刮刮乐", "普通 · 10白银");
        app.step("tap 普通 · 10白银");
        String ticket = app.step("until 普通刮刮乐");
        assertTrue(ticket, ticket.contains("2 / 100") && ticket.contains("一键刮开"));
        app.step("tap 一键刮开");
        View coated = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Once 一键刮开 is tapped, the ticket dialog should hold no coating view at all.
        assertNull(find(coated, NativeViews.ScratchCoatingView.class, null));
        app.step("tap 再买豪华 · 25白银");
        String again = app.step("until 豪华刮刮乐");
        // Silver is stored as a decimal and shown rounded, so the expected text is built from the
        // stored value.
        long silver = Math.round(app.server.userNamed("lin").getJSONObject("balances").getDouble("silver"));
        assertTrue(again, again.contains("7 / 100") && again.contains(silver + "\n白银"));
    }

    @Test public void synthesizesARecipeFromOwnedCards() throws Exception {
        Start app = cardPage("合成", "鬼童");
        // The first recipe, 鬼烛 ×3 → 棺材钉; lin holds four 鬼烛.
        tapButton(app, "合成");
        String done = app.step("until 合成成功");
        // Four 鬼烛 minus three leave one, shown as 1 of the 3 the recipe needs.
        assertTrue(done, done.contains("1 / 3"));
        assertEquals(1, copies(app, 9));
        // Card 9 goes from 4 to 1 and card 10 from 1 to 2.
        assertEquals(2, copies(app, 10));
    }

    @Test public void exchangesShardsForASkin() throws Exception {
        Start app = cardPage("皮肤商店", "随机兑换");
        // The last pool lin can pay for is 稀有, 80 碎片, with one skin: 白纱.
        app.step("tap 随机兑换");
        String done = app.step("until 获得皮肤：白纱");
        // 120 − 80 = 40 shards, and the pool now reports every skin owned.
        assertTrue(done, done.contains("40\n灵异碎片") && done.contains("已全部拥有"));
        assertEquals("[1,2]", app.server.userNamed("lin").getJSONArray("skins").toString());
    }

    @Test public void exchangesShardsForACard() throws Exception {
        Start app = cardPage("碎片商店", "A 级随机卡");
        int held = copies(app, 0);
        app.step("tap 兑换");
        String done = app.step("until 80\n灵异碎片");
        // A card costs 40 shards: 120 − 40 = 80.
        assertTrue(done, done.contains("40 灵异碎片"));
        assertEquals(held + 1, copies(app, 0));
        assertEquals(80, app.server.userNamed("lin").getInt("shards"));
    }

    @Test public void albumFiltersOwnedCardsByKind() throws Exception {
        Start app = cardPage("卡册", "灵异碎片 120");
        String ghosts = app.screen();
        // The default filter shows ghost cards only, and each card's description carries its
        // count.
        assertTrue(ghosts, ghosts.contains("(提灯人，数量 3)") && !ghosts.contains("鬼烛"));
        String items = app.step("tap 道具卡");
        assertTrue(items, items.contains("(鬼烛，数量 4)") && items.contains("(棺材钉，数量 1)") && !items.contains("提灯人"));
        String scenes = app.step("tap 场景卡");
        assertTrue(scenes, scenes.contains("(大昌老街，数量 1)") && !scenes.contains("鬼烛"));
    }

    @Test public void decomposesDuplicatesFromTheAlbum() throws Exception {
        Start app = cardPage("卡册", "灵异碎片 120");
        app.step("tap 道具卡");
        app.step("tap 分解");
        String picked = app.step("tap 全选当前");
        // Selecting all takes every copy above one: 3 of the 4 鬼烛 at 2 shards each, 6 in all.
        assertTrue(picked, picked.contains("已选 3 张 · 预计 6 碎片"));
        app.step("tap 确认分解");
        String done = app.step("until 灵异碎片 126");
        // 120 + 6 = 126, and the single remaining 鬼烛 can no longer be decomposed.
        assertTrue(done, done.contains("(鬼烛，不可分解)"));
        assertEquals(1, copies(app, 9));
        assertEquals(126, app.server.userNamed("lin").getInt("shards"));
    }

    @Test public void equipsAnOwnedSkinFromTheAlbum() throws Exception {
        Start app = cardPage("卡册", "灵异碎片 120");
        String viewer = app.step("tap 鬼新娘");
        assertTrue(viewer, viewer.contains("红嫁衣") && viewer.contains("白纱") && viewer.contains("装配皮肤"));
        app.step("tap 装配皮肤");
        assertTrue(app.step("until 已装配").contains("已装配"));
        // user_cards row 7 is lin's 鬼新娘.
        assertEquals(1, app.server.db.getJSONArray("user_cards").getJSONObject(6).getInt("skin_id"));
    }
}
