/*
 * Runs ApiClient's game calls against the server that StandIn.start() brings up, with lin logged
 * in before each test. The tests cover city actions and the city cache, roulette bets and
 * leaderboards, cleaning-slot placement and its cache, and identity spins. Most calls read the
 * csrf token from the latest response and pass it on, so the tests fail if the server refuses a
 * token the client just received.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamesApiTest {
    private ApiClient api;

    /**
     * The server starts before ApiClient.get is called, and the login is asserted here, so a
     * failed session stops every test at setup instead of at its first game call.
     */
    @Before public void setUp() throws Exception {
        StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
        assertTrue(api.login("lin", "password1").ok);
    }

    @Test public void aChosenCityIsTheCachedStateAndAStaleCsrfIsRefused() {
        // The client caches nothing for the city until a city response has arrived.
        assertNull(api.cachedCityState());
        // Bootstrap is sent with an empty token; the token it returns in "csrf" is what
        // choose_city needs next.
        JSONObject state = api.cityAction("bootstrap", "", null).data.optJSONObject("data");
        assertFalse(state.optBoolean("selected"));
        assertEquals("dachang", state.optJSONArray("cities").optJSONObject(0).optString("code"));
        // A made-up token gets a refusal message rather than a city.
        ApiClient.Result<JSONObject> stale = api.cityAction("choose_city", "old", Collections.singletonMap("city_code", "dahai"));
        assertEquals("页面已过期，请刷新后重试", stale.message);

        JSONObject chosen = api.cityAction("choose_city", state.optString("csrf"), Collections.singletonMap("city_code", "dahai")).data.optJSONObject("data");
        assertTrue(chosen.optBoolean("selected"));
        assertEquals("大海市", chosen.optJSONObject("profile").optString("city_name"));
        // The cache now holds exactly the choose_city payload, so a successful action replaces
        // what bootstrap left.
        assertEquals(chosen, api.cachedCityState());
        JSONObject ranking = api.cityAction("ranking", chosen.optString("csrf"), null).data.optJSONObject("ranking");
        assertEquals(1, ranking.optInt("my_rank"));
        assertEquals("本小时已领取", claimHourlyTwice(chosen.optString("csrf")));
    }

    /**
     * The first claim with the token must succeed; the second claim, with the same token, returns
     * the refusal message the caller compares.
     */
    private String claimHourlyTwice(String csrf) {
        assertTrue(api.cityAction("claim_hourly", csrf, null).ok);
        return api.cityAction("claim_hourly", csrf, null).message;
    }

    @Test public void aBetSettlesOnTheGhostCellsItReveals() {
        JSONObject state = api.rouletteState().data;
        assertEquals(4, state.optJSONObject("difficulties").optJSONObject("normal").optInt("ghostCount"));
        assertEquals("下注范围 10 - 500", api.rouletteBet(1000, 1, "hell").message);
        long balance = state.optLong("balance");
        for (int round = 0; round < 5; round++) {
            JSONObject result = api.rouletteBet(100, 3, "normal").data.optJSONObject("result");
            JSONArray ghosts = result.optJSONArray("ghostCells");
            assertEquals(4, ghosts.length());
            // The bet was on cell 3, so it wins only when 3 is absent from ghostCells; the \b
            // anchors keep 13 or 23 from counting as 3.
            assertEquals(!ghosts.toString().matches(".*\\b3\\b.*"), result.optBoolean("win"));
            // A win on a 100 stake pays 150 and a loss pays 0, so starting at 5000, a win leaves
            // 5050 and a loss leaves 4900.
            assertEquals(result.optBoolean("win") ? 150 : 0, result.optInt("amount"));
            balance += result.optInt("amount") - 100;
            assertEquals(balance, result.optLong("balance"));
        }
        JSONObject boards = api.rouletteLeaderboards().data.optJSONObject("leaderboards");
        assertEquals("lin", boards.optJSONObject("daily-bet").optJSONArray("items").optJSONObject(0).optString("username"));
    }

    @Test public void cleaningPlacesOwnedCardsWithAFreshTokenEachTime() {
        assertNull(api.cachedCleaningState());
        JSONObject state = api.cleaningState().data;
        assertEquals(state, api.cachedCleaningState());
        int ghost = state.optJSONArray("availableCards").optJSONObject(0).optInt("card_id");
        int scene = state.optJSONArray("availableScenes").optJSONObject(0).optInt("card_id");
        // A scene card is not allowed in ghost slot 1, so the server refuses it.
        assertEquals("该卡片不能放入此卡槽", api.cleaningAction("place_card", state.optString("csrf_token"), 1, scene).message);

        ApiClient.Result<JSONObject> placed = api.cleaningAction("place_card", state.optString("csrf_token"), 1, ghost);
        assertEquals("已放入卡槽", placed.message);
        assertEquals(ghost, placed.data.optJSONObject("cardSlots").optJSONObject("1").optInt("card_id"));
        // This is an assertion on doubles with a delta of 2, so an hourly income from 18 to 22
        // passes.
        assertEquals(20, placed.data.optLong("hourlyIncome"), 2);
        assertEquals(placed.data, api.cachedCleaningState());
        // The placement spent the first token, so a sync with that token fails; the next calls
        // must use placed.data's token.
        assertFalse(api.cleaningAction("sync", state.optString("csrf_token"), 0, 0).ok);
        assertEquals("暂无可领取收益", api.cleaningAction("collect", placed.data.optString("csrf_token"), 0, 0).message);
    }

    @Test public void aRetriedSpinIsChargedOnce() {
        JSONObject state = api.identityState().data;
        assertEquals(1, state.optInt("free_remaining"));
        String first = api.identityRequestToken();
        // Every call returns a new request token, which is what lets the server tell a retry from
        // a new spin.
        assertNotEquals(first, api.identityRequestToken());
        JSONObject free = api.identitySpin(state.optString("csrf"), first).data;
        assertEquals(0, free.optInt("free_remaining"));
        // Spinning again with the same request token repeats the first answer, so the free spin is
        // not spent twice.
        assertEquals(free.toString(), api.identitySpin(state.optString("csrf"), first).data.toString());

        JSONObject paid = api.identitySpin(state.optString("csrf"), api.identityRequestToken()).data;
        // A spin with a new token costs 100 from the balance that the free spin left.
        assertEquals(free.optLong("balance") - 100, paid.optLong("balance"));
        assertTrue(paid.optJSONObject("result").optString("serial").startsWith("YGZ"));
        assertEquals(paid.optJSONObject("result").toString(), api.identityState().data.optJSONObject("latest_result").toString());
    }
}
