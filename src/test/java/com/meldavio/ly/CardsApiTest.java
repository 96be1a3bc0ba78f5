/*
 * Exercises ApiClient's card calls against a freshly started server: pool draws, limited-ticket
 * exchange, decomposing copies into shards, the shard shop and synthesis. Each test reads a page
 * state and passes its token to the following actions. A draw or a decompose replaces that token,
 * so the old one is refused. A refused call or a ticket exchange leaves the token usable. The
 * expected numbers come from the server's seed data, which each test assumes is in place at its
 * start.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardsApiTest {
    private ApiClient api;

    @Before public void setUp() throws Exception {
        // The server must be running before the client is built and the login sent; the assertion
        // stops the test at once if the seed login fails.
        StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
        assertTrue(api.login("lin", "password1").ok);
    }

    @Test public void aDrawChargesTheBalanceAndHandsOnAFreshToken() {
        Models.CardState state = api.cardState().data;
        assertEquals(3, state.regularTickets);
        assertEquals("regular", state.pools.get(0).key);
        // Nine draws need nine tickets; with three the draw is paid in points.
        ApiClient.Result<Models.CardDraw> nine = api.drawCards(9, state.token, "regular");
        assertTrue(nine.message, nine.ok);
        assertEquals(9, nine.data.cards.size());
        // The batch costs multiCost points, and the ticket count stays at 3.
        assertEquals(state.balance - state.multiCost, nine.data.balance);
        assertEquals(3, nine.data.regularTickets);
        assertNotEquals(state.token, nine.data.token);

        // The token read before the nine-card draw was spent by it, so this draw is refused with
        // the message asserted for a stale page.
        ApiClient.Result<Models.CardDraw> stale = api.drawCards(1, state.token, "regular");
        assertFalse(stale.ok);
        assertEquals("页面已过期，请刷新后重试", stale.message);

        // With the fresh token, a single draw is covered by a ticket: tickets drop from 3 to 2,
        // and points stay where the nine-card draw left them.
        Models.CardDraw one = api.drawCards(1, nine.data.token, "regular").data;
        assertEquals(2, one.regularTickets);
        assertEquals(nine.data.balance, one.balance);
        assertTrue(one.cards.get(0).userCardId > 0);
    }

    @Test public void shortfallsAreRefusedWithAMessage() {
        api.login("qiu", "password2");
        Models.CardState state = api.cardState().data;
        ApiClient.Result<Models.CardDraw> limited = api.drawCards(1, state.token, "night_watch");
        assertFalse(limited.ok);
        assertEquals("限定券不足", limited.message);
        ApiClient.Result<JSONObject> tickets = api.exchangeLimitedTickets(9999, state.token);
        assertEquals("黄金不足", tickets.message);
        // An exchange of 9999 is refused for lack of gold, while 2 succeeds; the draw below then
        // works with the same state.token, so neither the refusals nor the exchange replaced it.
        JSONObject two = api.exchangeLimitedTickets(2, state.token).data;
        assertEquals(2, two.optInt("limited_tickets"));
        assertTrue(api.drawCards(1, state.token, "night_watch").ok);
    }

    @Test public void decomposeTakesTheChosenCopiesAndTheAlbumIsCached() {
        // Nothing is cached before the first decomposeState call, and that call fills the cache
        // with its card list.
        assertFalse(api.cachedCardAlbum().ok);
        Models.DecomposeState state = api.decomposeState().data;
        assertEquals(state.cards, api.cachedCardAlbum().data);
        Models.CardItem candles = null;
        for (Models.CardItem card : state.cards) if ("鬼烛".equals(card.name)) candles = card;
        // The card holds four copies but may give up at most three, so a pick of 4 is refused.
        assertEquals(4, candles.quantity);
        assertEquals(3, candles.maxDecompose);

        Map<Integer, Integer> picks = new LinkedHashMap<>();
        picks.put(candles.userCardId, 4);
        assertEquals("分解数量超出可分解数量", api.bulkDecompose(picks, state.token).message);
        // Putting the same key again replaces its count, so only 2 copies are sent, and the gain
        // is 2 × shardValue.
        picks.put(candles.userCardId, 2);
        Models.DecomposeResult result = api.bulkDecompose(picks, state.token).data;
        assertEquals(2 * candles.shardValue, result.shardGain);
        // A decompose closes the page's token: the next one needs a reload.
        assertFalse(api.bulkDecompose(picks, state.token).ok);

        Models.DecomposeState after = api.decomposeState().data;
        assertEquals(state.shards + result.shardGain, after.shards);
        // Four copies minus the two decomposed leaves 2, and the shard total grows by exactly the
        // reported gain.
        for (Models.CardItem card : after.cards) if (card.userCardId == candles.userCardId) assertEquals(2, card.quantity);
    }

    @Test public void shopsAndSynthesisSpendShardsAndCards() {
        Models.ShardShopState shop = api.shardShopState().data;
        // The seed balance of 120 shards is too little for the S pick; the A pick costs 40 and
        // leaves 80.
        assertEquals(120, shop.shards);
        ApiClient.Result<Models.ShardShopResult> sPick = api.exchangeShardCard("s_pick", shop.token);
        assertEquals("灵异碎片不足", sPick.message);
        Models.ShardShopResult aPick = api.exchangeShardCard("a_pick", shop.token).data;
        assertEquals(80, aPick.shards);
        assertEquals("A", aPick.card.rarity);

        Models.SynthesisState synthesis = api.synthesisState().data;
        assertTrue(synthesis.recipes.get(0).ready);
        // After one synthesis the first ingredient's owned count is 1 and the recipe is no longer
        // ready, so a repeat with the same token is refused for materials.
        Models.SynthesisState after = api.synthesize("candle_nail", synthesis.token).data;
        assertEquals(1, after.recipes.get(0).ingredients.get(0).owned);
        assertFalse(after.recipes.get(0).ready);
        assertEquals("材料不足", api.synthesize("candle_nail", synthesis.token).message);
    }
}
