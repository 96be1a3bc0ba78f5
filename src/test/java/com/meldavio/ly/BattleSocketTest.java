/*
 * Talks to the battle server directly through ApiClient and BattleWebSocketClient, without the UI.
 * setUp starts the server, logs lin in and builds a socket whose listener appends each event to
 * heard. heard then runs the main looper and takes events in order. action sends a command over
 * HTTP, and until polls over HTTP until a match reaches a given status. The tests compare the
 * socket path with its HTTP fallback and check that the server rejects stale match versions.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BattleSocketTest {
    private ApiClient api;
    private BattleWebSocketClient socket;
    // What the listener heard, in order: {kind, payload}.
    private final List<Object[]> heard = new ArrayList<>();

    @Before public void setUp() throws Exception {
        StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
        assertTrue(api.login("lin", "password1").ok);
        socket = new BattleWebSocketClient(api, new BattleWebSocketClient.Listener() {
            public void onFeature(JSONObject feature, boolean commandResponse, String message) {
                // Every feature callback is asserted to arrive on the main thread, so the socket
                // must hand its messages over to the main looper.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                heard.add(new Object[]{commandResponse ? "answer" : "push", feature});
            }
            public void onConnected() { heard.add(new Object[]{"connected", null}); }
            public void onCommandFailure(String message, String code) { heard.add(new Object[]{"failure", code}); }
            public void onNotice(String message) { }
            public void onDisconnected(String message) { heard.add(new Object[]{"disconnected", null}); }
            // Returning true keeps the client connecting for as long as the test runs.
            public boolean shouldStayConnected() { return true; }
        });
    }

    @After public void tearDown() {
        // Closes the socket even when a test failed, so its connection does not outlive the test.
        socket.close();
    }

    @Test public void aCommandGoesOverTheSocketAndOverHttpOnceItIsClosed() throws Exception {
        // need_catalog asks the state call to include the card catalogue along with lin's decks.
        JSONObject bootstrap = api.nativeFeature("native_card_battle_state", fields("need_catalog", "1")).data;
        assertTrue(bootstrap.getJSONObject("catalog").length() > 0);
        assertTrue(bootstrap.getJSONArray("decks").getJSONObject(0).getBoolean("valid"));

        socket.start();
        // Waits here, because sending before the socket opens would fall through to sendCommand
        // returning false.
        heard("connected");
        assertTrue(socket.isOpen());
        assertTrue(socket.sendCommand("queue_join", new HashMap<>()));
        JSONObject answer = (JSONObject) heard("answer");
        assertEquals("queue", answer.getJSONObject("lobby").getString("stage"));
        assertEquals(2, answer.getInt("user_id"));

        socket.close();
        assertFalse(socket.isOpen());
        // A closed socket refuses the command with false instead of queueing it.
        assertFalse(socket.sendCommand("queue_leave", new HashMap<>()));
        // The page's fallback: the same command as a field of the HTTP action.
        assertEquals("idle", action("queue_leave").getJSONObject("lobby").getString("stage"));
        assertEquals("queue", action("queue_join").getJSONObject("lobby").getString("stage"));
    }

    @Test public void aGameActionOnAnOldVersionIsRefusedAsStale() throws Exception {
        // The other seed user joins the queue, confirms and picks a deck by itself.
        action("queue_join");
        // Lin joins over HTTP, and the other user is expected to fill the match, so each stage is
        // reached by polling.
        JSONObject match = until("confirm");
        action("confirm_match", "match_id", match.getString("id"));
        match = until("deck_select");
        action("select_deck", "match_id", match.getString("id"), "deck_id", "21");
        match = until("active");
        JSONObject state = match.getJSONObject("state");
        // User 2 is lin, whose turn comes first, so lin's hand is players[0].
        assertEquals(2, state.getInt("turn_user_id"));
        JSONArray hand = state.getJSONArray("players").getJSONObject(0).getJSONArray("hand");
        String card = hand.getJSONObject(0).getString("uid");

        socket.start();
        heard("connected");
        int version = match.getInt("version");
        // version − 1 is one behind the match, so the server rejects the action with code
        // STALE_VERSION, which heard("failure") returns.
        assertTrue(socket.sendCommand("game_action", fields("match_id", match.getString("id"), "version", String.valueOf(version - 1),
                "game_action", "end_turn", "data_json", "{}")));
        assertEquals("STALE_VERSION", heard("failure"));

        assertTrue(socket.sendCommand("game_action", fields("match_id", match.getString("id"), "version", String.valueOf(version),
                "game_action", "play", "data_json", new JSONObject().put("card_uid", card).put("mode", "unit").toString())));
        JSONObject after = ((JSONObject) heard("answer")).getJSONObject("lobby").getJSONObject("match");
        // A successful play moves the version up by one and takes the card's uid out of the hand.
        assertEquals(version + 1, after.getInt("version"));
        JSONObject me = after.getJSONObject("state").getJSONArray("players").getJSONObject(0);
        assertEquals(hand.length() - 1, me.getJSONArray("hand").length());
        assertFalse(me.getJSONArray("hand").toString().contains(card));
    }

    private static Map<String, String> fields(String... pairs) {
        Map<String, String> fields = new HashMap<>();
        // Reads pairs as key, value; a trailing odd argument is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }

    private JSONObject action(String command, String... pairs) {
        Map<String, String> fields = fields(pairs);
        // The command rides as the "command" field alongside the other fields, which is also how
        // the page's HTTP fallback sends it.
        fields.put("command", command);
        ApiClient.Result<JSONObject> result = api.nativeFeature("native_card_battle_action", fields);
        assertTrue(result.message, result.ok);
        return result.data;
    }

    /** Polls like the page does while the socket is down, until the match reaches status (10 s at most). */
    private JSONObject until(String status) throws Exception {
        // 50 polls 200 ms apart, so about 10 s before giving up.
        for (int i = 0; i < 50; i++) {
            JSONObject match = action("poll").getJSONObject("lobby").optJSONObject("match");
            if (match != null && status.equals(match.optString("status"))) return match;
            Thread.sleep(200);
        }
        throw new AssertionError("the match never reached " + status);
    }

    /** Runs the main looper until the listener hears kind (10 s at most); drops what came before it. */
    private Object heard(String kind) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each event is removed as it is read, so events of other kinds that come before the
            // one sought are lost for later calls.
            for (Iterator<Object[]> it = heard.iterator(); it.hasNext(); ) {
                Object[] event = it.next();
                it.remove();
                if (kind.equals(event[0])) return event[1];
            }
        }
        fail("the listener never heard " + kind);
        return null;
    }
}
