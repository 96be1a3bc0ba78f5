/*
 * Drives ApiClient's wallet, task and asset calls (market and bank) against the server's seed
 * balances, checking both the amounts moved and the client's caches. A cached getter fails until
 * the matching fetch has run; after that it returns the very object that fetch produced. Logging
 * out clears the cache. Each refusal is checked by its message text, sent after earlier calls in
 * the same test have built the state it depends on.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EconomyApiTest {
    private ApiClient api;

    @Before public void setUp() throws Exception {
        StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
        assertTrue(api.login("lin", "password1").ok);
    }

    /**
     * Finds one currency's amount, kept as a string, by its code; returns null when the wallet has
     * no such currency.
     */
    private static String value(Models.WalletState wallet, String code) {
        for (Models.WalletBalance balance : wallet.balances) if (balance.code.equals(code)) return balance.value;
        return null;
    }

    @Test public void anExchangeMovesTheAmountsAtTheSeedRate() {
        assertFalse(api.cachedWalletState().ok);
        Models.WalletState wallet = api.walletState().data;
        assertSame(wallet, api.cachedWalletState().data);
        assertEquals("5000", value(wallet, "points"));

        // Exchanging 2.5 gold raises points from 5000 to 5250 and lowers gold from 3000 to 2997.5,
        // so the seed rate is 100 points per gold.
        ApiClient.Result<Models.WalletAction> result = api.exchangeCurrency("gold", "points", "2.5");
        assertTrue(result.message, result.ok);
        assertEquals("5250", value(result.data.wallet, "points"));
        assertEquals("2997.5", value(result.data.wallet, "gold"));
        assertTrue(result.data.wallet.records.get(0).positive);
        assertEquals("鬼钱不足", api.exchangeCurrency("points", "gold", "999999").message);

        // Logging out drops the cached wallet as well.
        api.logout();
        assertFalse(api.cachedWalletState().ok);
    }

    @Test public void checkInAndRedeemAreTakenOnce() {
        Models.TaskState tasks = api.taskState().data;
        assertFalse(tasks.daily.get(0).done);
        // Check-in marks the first daily task done and adds 50 points and 20 activity; a second
        // check-in the same day is refused.
        Models.TaskAction signin = api.claimTask("signin", 0, 0, "").data;
        assertTrue(signin.tasks.daily.get(0).done);
        assertEquals(tasks.points + 50, signin.tasks.points);
        assertEquals(20, signin.tasks.activity);
        assertEquals("今日已打卡", api.claimTask("signin", 0, 0, "").message);
        // With activity at 20, the claim for 20 succeeds and the claim for 40 is refused for too
        // little activity.
        assertTrue(api.claimTask("activity", 20, 0, "").ok);
        assertEquals("活跃度不足", api.claimTask("activity", 40, 0, "").message);

        Models.TaskAction redeem = api.claimTask("redeem", 0, 0, "ygz2026").data;
        assertTrue(redeem.redeemPopup);
        assertEquals("周年纪念", redeem.redeemCardName);
        // The same code in upper case counts as already used, so codes are matched regardless of
        // case.
        assertEquals("该兑换码已使用", api.claimTask("redeem", 0, 0, "YGZ2026").message);
        assertEquals("尚未解锁", api.claimTask("newbie", 2, 0, "").message);
    }

    @Test public void aBuyoutPaysTheSellerAndPutsTheCardInTheBuyersMarketInventory() {
        Models.AssetState market = api.assetSection("market").data;
        // A fetch caches only its own section: the market comes back as the same object, while the
        // bank is not cached.
        assertSame(market, api.cachedAssetSection("market").data);
        assertFalse(api.cachedAssetSection("bank").ok);
        Models.AssetItem fixed = null;
        for (Models.AssetItem item : market.items) if ("fixed".equals(item.type)) fixed = item;
        assertEquals(300, fixed.price);

        Models.AssetAction bought = api.assetAction("market_buyout", fixed.id, fixed.listingId, "", 1, fixed.type).data;
        // The buyer pays the 300 price, and the card appears as an inventory item with the same
        // cardId; a second buyout of the listing is refused.
        assertEquals(market.points - 300, bought.asset.points);
        boolean inInventory = false;
        for (Models.AssetItem item : bought.asset.items) inInventory |= "inventory".equals(item.type) && item.cardId == fixed.cardId;
        assertTrue(inInventory);
        assertFalse(api.assetAction("market_buyout", fixed.id, fixed.listingId, "", 1, fixed.type).ok);
        api.login("qiu", "password2");
        // Logged in as the seller, the market page shows 5300 points after the sale.
        assertEquals(5300, api.assetSection("market").data.points);
    }

    @Test public void theBankMovesPointsBothWays() {
        // Depositing 1000 of the 5000 points, with 3 as the fifth argument, leaves 4000 and a
        // deposit total of 1000; a 9000 deposit then exceeds the 4000 left.
        Models.AssetState bank = api.assetAction("bank_deposit", 0, 0, "1000", 3, "").data.asset;
        assertEquals(4000, bank.points);
        assertEquals(1000, bank.depositTotal, 0);
        assertEquals("鬼钱不足", api.assetAction("bank_deposit", 0, 0, "9000", 1, "").message);
        Models.AssetItem deposit = null;
        for (Models.AssetItem item : bank.items) if ("deposit".equals(item.type)) deposit = item;
        // The deposit's id is passed as both id and listing id; the withdrawal returns the 1000,
        // bringing points back to 5000.
        bank = api.assetAction("bank_withdraw", deposit.id, deposit.id, "", 1, "deposit").data.asset;
        assertEquals(5000, bank.points);

        // A 2000 loan, with 7 as the fifth argument, raises points to 7000 and sets 2070 due,
        // which is 70 more than borrowed.
        bank = api.assetAction("bank_loan", 0, 0, "2000", 7, "").data.asset;
        assertEquals(7000, bank.points);
        assertEquals(2070, bank.loanDue, 0);
        Models.AssetItem loan = null;
        for (Models.AssetItem item : bank.items) if ("loan".equals(item.type)) loan = item;
        // Offering 5000 pays only what is due: 7000 − 2070 = 4930 points remain, and nothing is
        // owed.
        bank = api.assetAction("bank_repay", loan.id, loan.id, "5000", 1, "loan").data.asset;
        assertEquals(4930, bank.points);
        assertEquals(0, bank.loanDue, 0);
    }
}
