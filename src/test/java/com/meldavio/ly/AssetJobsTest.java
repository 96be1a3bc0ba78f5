/*
 * Drives the wallet, task, collection, shop, market and bank pages as lin, through the same taps a
 * user makes. Each test logs in through AppHost, sometimes edits lin's record on app.server first,
 * and opens a page through the asset menu with open. It then checks the rendered screen text, and
 * often the server's stored data as well. Expected balances are worked from lin's starting 5000
 * 鬼钱, 3000 白银 and 3000 黄金.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Start;

/** The wallet, task and asset jobs, run through the app from its start against the stand-in. */
// The launcher's screen, so the pages lie out as they do there.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetJobsTest {
    /**
     * The two records are written straight into lin's server record before the page loads, so the
     * page shows exactly these two.
     */
    @Test public void walletShowsBalancesAndRecordsWithoutTheirNotes() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.server.userNamed("lin").put("wallet_records", new JSONArray()
                .put(new JSONObject().put("id", 1).put("currency", "鬼钱").put("amount", "300").put("label", "邀请奖励（qiu）").put("created_at", "2026-01-02 10:00").put("positive", true))
                .put(new JSONObject().put("id", 2).put("currency", "白银").put("amount", "-5").put("label", "拍卖出价").put("created_at", "2026-01-03 11:00").put("positive", false)));
        // "until" repeats until the text appears, so the asserts below read the loaded page.
        String screen = open(app, "货币").step("until 货币记录");
        assertTrue(screen, screen.contains("5000\n鬼钱\n3000\n白银\n3000\n黄金"));
        // Records list newest first, and the bracketed note after 邀请奖励 is dropped. A positive
        // amount gains a "+", while a negative one keeps its own "-".
        assertTrue(screen, screen.contains("拍卖出价\n2026-01-03 11:00\n-5 白银\n邀请奖励\n2026-01-02 10:00\n+300 鬼钱"));
    }

    @Test public void exchangeShowsAPreviewRefusesMoreThanTheBalanceThenExchanges() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "货币");
        app.step("until 货币记录");
        app.step("tap 货币兑换");
        // The preview is the amount divided by ten at two decimals: 99999 gives 9999.90 and 10
        // gives 1.00. The check runs before the balance is known to be short.
        assertTrue(app.step("type 兑换数量 = 99999").contains("预计到账 9999.90 白银"));
        app.step("tap 确认兑换");
        // 99999 exceeds the 5000 鬼钱 held, so the exchange is refused and the dialog has to be
        // opened again.
        assertTrue(app.step("until 鬼钱不足").contains("鬼钱不足"));
        app.step("tap 货币兑换");
        assertTrue(app.step("type 兑换数量 = 10").contains("预计到账 1.00 白银"));
        app.step("tap 确认兑换");
        String screen = app.step("until 已兑换 1 白银");
        // After exchanging 10 鬼钱, the balances read 5000 − 10 = 4990 鬼钱 and 3000 + 1 = 3001 白银,
        // and both sides appear as records.
        assertTrue(screen, screen.contains("4990\n鬼钱\n3001\n白银") && screen.contains("+1 白银") && screen.contains("-10 鬼钱"));
    }

    @Test public void inviteCodeIsCopiedAndAnotherOneBound() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "货币");
        app.step("until 货币记录");
        assertTrue(app.step("tap 邀请码").contains("我的邀请码  LIN202"));
        assertTrue(app.step("tap 复制我的邀请码").contains("[toast] 已复制"));
        ClipboardManager clipboard = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy step is checked on the real system clipboard of the top activity, not just
        // through its toast.
        assertEquals("LIN202", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        app.step("type 填写邀请码 = QIU303");
        app.step("tap 确认填写");
        app.step("until 邀请码已绑定");
        // Reopening the invite tab shows the bound code in place of the entry field.
        assertTrue(app.step("tap 邀请码").contains("已填写：QIU303"));
        // The inviter is paid the seed's invite reward.
        assertEquals(5300, app.server.userNamed("qiu").getJSONObject("balances").optInt("points"));
    }

    @Test public void dailyTasksCheckInAndClaimActivityAndNewbieRewards() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Marks newbie rewards 1 and 2 as claimed, so the page offers the third one, which the
        // last assert finds stored.
        app.server.userNamed("lin").put("newbie", new JSONObject().put("claimed", new JSONArray().put(1).put(2)));
        open(app, "任务").step("until 每日任务");
        app.step("tap 打卡");
        String screen = app.step("until 打卡成功 +50 鬼钱");
        // Checking in pays 50 鬼钱 and fills the activity bar to 20 of 100, which lets the following
        // 领取 claim its ticket.
        assertTrue(screen, screen.contains("今日已打卡") && screen.contains("20 / 100"));
        app.step("tap 领取");
        assertTrue(app.step("until 已领取 +1 常驻券").contains("4\n常驻券"));
        app.step("tap 领取随机A级卡");
        assertTrue(app.step("until 已领取 +").contains("0鬼钱 · A级卡\n已领取"));
        assertTrue(app.server.userNamed("lin").getJSONObject("newbie").getJSONArray("claimed").toString().contains("3"));
    }

    @Test public void redeemCodePaysOnceAndIsThenRefused() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "任务");
        app.step("until 兑换码");
        // The same code is entered twice. The first pass expects the reward, 5000 + 500 = 5500 鬼钱,
        // and the second expects the refusal.
        for (int i = 0; i < 2; i++) {
                app.step("type 输入兑换码 = ygz2026");
            app.step("tap 兑换");
            String screen = app.step("until " + (i == 0 ? "兑换成功 +500 鬼钱 +周年纪念" : "该兑换码已使用"));
            assertTrue(screen, screen.contains(i == 0 ? "5500\n鬼钱" : "该兑换码已使用"));
            // The reward comes in its popup, which the user closes.
            if (i == 0) {
                String closed = app.step("tap 确定");
                // The popup is gone once 确定 no longer appears anywhere on the screen.
                assertFalse(closed, closed.contains("确定"));
            }
        }
    }

    @Test public void collectionEquipsAnOwnedTitleAndFrame() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Lin owns assets 1 and 3. The test expects 1 to be the title 夜巡人 and 3 to be the frame
        // 青铜灵框, as the stored equipped ids confirm.
        app.server.userNamed("lin").put("assets", new JSONObject().put("owned", new JSONArray().put(1).put(3)));
        open(app, "图鉴").step("until 夜巡人");
        app.step("tap 佩戴");
        assertTrue(app.step("until 已佩戴").contains("使用中"));
        app.step("tap 头像框");
        app.step("tap 装备");
        // The frame tab lists 青铜灵框 as in use once 装备 has been answered.
        assertTrue(app.step("until 已装备").contains("青铜灵框\n头像框\n使用中"));
        JSONObject assets = app.server.userNamed("lin").getJSONObject("assets");
        assertEquals(1, assets.optInt("equipped_title"));
        assertEquals(3, assets.optInt("equipped_frame"));
    }

    @Test public void shopBuysATitle() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "商店");
        app.step("until 称号馆");
        app.step("tap 称号馆");
        // The last 购买 is the second title, 守灯者 at 1200.
        app.step("tap 购买");
        String screen = app.step("until 购买成功");
        // 5000 − 1200 = 3800 鬼钱, and the bought title is now marked as owned.
        assertTrue(screen, screen.contains("3800 鬼钱") && screen.contains("守灯者\n传说称号\n1200 鬼钱\n已拥有"));
    }

    @Test public void customTitleIsMadeAndItsStyleChanged() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "商店");
        app.step("until 称号馆");
        app.step("tap 自定义");
        app.step("type 输入 1—6 个字 = 幽灵守夜");
        app.step("tap 生成并佩戴");
        assertTrue(app.step("until 称号已生成并佩戴").contains("佩戴已保存称号"));
        app.step("tap 紫域回响");
        // Making the title and switching its style together leave 4350 鬼钱, so 650 has been spent
        // since the start.
        assertTrue(app.step("until 样式已更新").contains("4350 鬼钱"));
        JSONObject assets = app.server.userNamed("lin").getJSONObject("assets");
        assertEquals("幽灵守夜", assets.optString("custom_title"));
        assertEquals("candle-watch", assets.optString("custom_title_style"));
    }

    @Test public void nicknameColourTakesAPresetOrATypedHexColour() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "商店");
        app.step("until 称号馆");
        app.step("tap 昵称色");
        app.step("tap 选择昵称颜色");
        // The last preset dot fills the field.
        assertTrue(app.step("tap ●").contains("[#F8F8FA: #72D3A7]"));
        app.step("type #F8F8FA = #12ab34");
        app.step("tap 支付 300 鬼钱并应用");
        assertTrue(app.step("until 昵称颜色已更新").contains("4700 鬼钱"));
        // The colour was typed in lowercase and is stored in uppercase. Paying 300 leaves 5000 −
        // 300 = 4700.
        assertEquals("#12AB34", app.server.userNamed("lin").getJSONObject("assets").optString("nickname_color"));
    }

    @Test public void marketShowsTrendsBuysOutAFixedPriceAndBidsOnAnAuction() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "市场");
        app.step("until 在售");
        // The trend tab sums trades per card: two sales at an average of 300.
        assertTrue(app.step("tap 行情").contains("无名信使\nB · 成交 2 笔\n均价 300"));
        app.step("tap 交易");
        assertTrue(app.step("tap 买入").contains("将支付 300 鬼钱"));
        app.step("tap 确认");
        // Buying the only fixed-price listing empties the trade tab.
        assertTrue(app.step("until 购买成功，卡牌已进入卡册").contains("暂无内容"));
        app.step("tap 拍卖");
        assertTrue(app.step("tap 出价").contains("当前 800 鬼钱 · 最低 800"));
        app.step("type 金额 = 900");
        app.step("tap 确认");
        String screen = app.step("until 出价成功");
        // The bid is charged on top of the buyout: 5000 − 300 − 900 = 3800.
        assertTrue(screen, screen.contains("当前 900 鬼钱") && screen.contains("3800\n鬼钱"));
        JSONArray cards = app.server.db.getJSONArray("user_cards");
        boolean bought = false;
        // user_id 2 is lin and card_id 2 is the card just bought, so any matching row proves the
        // album gained it.
        for (int i = 0; i < cards.length(); i++) bought |= cards.getJSONObject(i).optInt("user_id") == 2 && cards.getJSONObject(i).optInt("card_id") == 2;
        assertTrue("the bought card is in lin's album", bought);
    }

    @Test public void marketListsACardAtAFixedPriceAndAnotherAtAuction() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "市场");
        app.step("until 在售");
        app.step("tap 挂牌");
        // The first 挂牌 opens the listing tab and the second opens its form, which here offers
        // 大昌老街.
        assertTrue(app.step("tap 挂牌").contains("大昌老街 · 可用 1"));
        app.step("type 售价 = 250");
        app.step("tap 确认挂牌");
        assertTrue(app.step("until 挂牌成功").contains("大昌老街 ×1\nC · 卖家 lin\n250 鬼钱"));
        app.step("tap 挂牌");
        assertTrue(app.step("tap 挂牌").contains("棺材钉 · 可用 1"));
        // Switches the sale type away from 一口价, so the listing goes to auction with a start price
        // of 100 and a buyout of 500.
        app.step("tap 交易方式：一口价");
        app.step("type 售价 = 100");
        app.step("type 拍卖一口价 = 500");
        app.step("tap 确认挂牌");
        assertTrue(app.step("until 挂牌成功").contains("棺材钉 ×1\nA · 卖家 lin\n当前 100 鬼钱"));
        // The buyout is checked in the stored listing row, because the card view shows only the
        // current bid.
        assertTrue(app.server.db.getJSONArray("market_listings").toString().contains("\"buyout_price\":500"));
    }

    @Test public void bankTakesADepositAndALoanThenWithdrawsRepaysAndShowsTheFlow() throws Exception {
        Start app = open(AppHost.loggedIn("lin", "password1"), "银行");
        app.step("until 鬼银行");
        app.step("tap 办理存款");
        app.step("type 金额 = 1000");
        // Tapping the term changes it from 1 天; the deposit that results runs for 3 天 and earns 6
        // in interest.
        app.step("tap 期限：1 天");
        app.step("tap 确认");
        assertTrue(app.step("until 存款成功").contains("定期存款 · 3 天\n本金 1000 鬼钱 · 到期利息 6"));
        app.step("tap 申请贷款");
        app.step("type 金额 = 2000");
        app.step("tap 确认");
        // A 2000 loan is owed as 2010.
        assertTrue(app.step("until 贷款已到账").contains("2010\n待还贷款"));
        app.step("tap 存款");
        app.step("tap 取出");
        app.step("tap 确认");
        // 5000 − 1000 deposit + 2000 loan = 6000, and withdrawing the 1000 early brings it to
        // 7000.
        assertTrue(app.step("until 已取出 1000 鬼钱").contains("7000"));
        app.step("tap 贷款");
        app.step("tap 还款");
        app.step("type 还款金额 = 500");
        app.step("tap 确认还款");
        // 2010 owed − 500 repaid = 1510.
        assertTrue(app.step("until 已还款 500 鬼钱").contains("待还 1510 鬼钱"));
        String flow = app.step("tap 流水");
        assertTrue(flow, flow.contains("还款\n-500 鬼钱") && flow.contains("存入\n-1000 鬼钱"));
    }

    /** Logged in, opens the asset menu's page. */
    private static Start open(Start app, String page) throws Exception {
        app.step("tap 资产");
        app.step("tap " + page);
        return app;
    }

}
