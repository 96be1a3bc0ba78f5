/*
 * Checks the rules behind ApiClient.nativeFeature calls, which each send a feature name and a map
 * of string fields, with lin logged in before each test. The helper ok() asserts success and
 * returns the data; refusal cases call nativeFeature directly and check that ok is false. Points
 * are read straight from the server's user record rather than through the client. The admin test
 * switches accounts on the same client partway through, so its later calls act as that account.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The rules the AI archive, divination, life, story, guess, admin and message-report pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class NativeFeaturesTest {
    /**
     * Kept so that points() can read balances from the server's own records.
     */
    private StandInServer server;
    private ApiClient api;

    @Before public void setUp() throws Exception {
        server = StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
        api.login("lin", "password1");
    }

    /**
     * The failure message carries the feature name and the server's message, so a failing step can
     * be told from the other calls in the same test.
     */
    private JSONObject ok(String feature, String... pairs) {
        ApiClient.Result<JSONObject> result = api.nativeFeature(feature, fields(pairs));
        assertTrue(feature + ": " + result.message, result.ok);
        return result.data;
    }

    /**
     * The arguments alternate between key and value. A trailing key without a value is dropped
     * because the loop needs i + 1 in range, so ("a", "1", "b") gives {a=1}. When a key appears
     * twice, the later value wins.
     */
    private static Map<String, String> fields(String... pairs) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }

    @Test public void aiArchiveSpendsFreeUsesThenOnlyAnUnpaidOrderRemains() {
        assertEquals(3, ok("native_ai_state").optInt("free_remaining"));
        JSONObject story = null;
        // The free uses are spent in this loop, and only the third story is kept for the asserts.
        for (int i = 0; i < 3; i++) story = ok("native_ai_generate", "ghost_name", "敲门鬼", "hero_name", "杨间");
        assertTrue(story.optString("title").contains("敲门鬼"));
        assertTrue(story.optString("content").contains("杨间"));
        ApiClient.Result<JSONObject> fourth = api.nativeFeature("native_ai_generate", fields("ghost_name", "敲门鬼", "hero_name", "杨间"));
        assertFalse(fourth.ok);
        // What NativePurchaseFlow takes over on: not unlimited, free 0, paid 0.
        JSONObject state = ok("native_ai_state");
        assertFalse(state.optBoolean("unlimited"));
        assertEquals(0, state.optInt("free_remaining"));
        assertEquals(0, state.optInt("paid_credits"));
        // A quantity of 2 becomes an order whose post data carries amount=2.00, but nothing here
        // pays it.
        JSONObject order = ok("native_ai_purchase", "quantity", "2").optJSONObject("order");
        assertTrue(order.optString("submit_url").endsWith("pay.php"));
        assertTrue(order.optString("post_data").contains("amount=2.00"));
        // A quantity of 0 is refused rather than making an empty order.
        assertFalse(api.nativeFeature("native_ai_purchase", fields("quantity", "0")).ok);
        assertEquals("an unpaid order adds nothing", 0, ok("native_ai_state").optInt("paid_credits"));

        // The title and content come from the AI state, so they match the last generated story.
        ok("native_ai_publish", "title", state.optString("title"), "content", state.optString("content"));
        // The newest story comes first, at index 0.
        JSONObject newest = ok("native_story_state").optJSONArray("stories").optJSONObject(0);
        assertEquals(state.optString("title"), newest.optString("title"));
        assertEquals("lin", newest.optString("author"));
    }

    @Test public void divinationDrawsOncePerDay() {
        assertFalse(ok("native_divination_state").optBoolean("drawn"));
        String fortune = ok("native_divination_draw").optString("fortune");
        assertTrue(fortune.length() > 0);
        // A second draw on the same day returns the same fortune instead of drawing again.
        assertEquals(fortune, ok("native_divination_draw").optString("fortune"));
        assertTrue(ok("native_divination_state").optBoolean("drawn"));
    }

    @Test public void lifeRunMovesOnWithChoicesEndsAtZeroHpAndPublishes() {
        JSONObject run = ok("native_life_start", "name", "阿木");
        // Starting a run uses one of the daily runs, which leaves 1.
        assertEquals(1, run.optInt("daily_remaining"));
        assertEquals(100, run.optJSONObject("status").optInt("hp"));
        assertTrue(run.optString("scene_text").contains("阿木"));
        assertEquals(3, run.optJSONArray("choices").length());
        // Choice 7 is outside the three offered choices, so it is refused.
        assertFalse(api.nativeFeature("native_life_choice", fields("choice", "7")).ok);
        // Three picks of choice 0 take hp from 100 to 0; the run then reports dead at turn 4 with
        // no choices left.
        for (int i = 0; i < 3; i++) run = ok("native_life_choice", "choice", "0");
        assertTrue(run.optBoolean("dead"));
        assertEquals(0, run.optJSONObject("status").optInt("hp"));
        assertEquals(4, run.optJSONObject("status").optInt("turn"));
        assertEquals(0, run.optJSONArray("choices").length());
        // A finished run takes no more choices.
        assertFalse(api.nativeFeature("native_life_choice", fields("choice", "1")).ok);

        ok("native_life_publish");
        JSONObject newest = ok("native_story_state").optJSONArray("stories").optJSONObject(0);
        assertEquals("人生模拟 · 阿木", newest.optString("title"));
        assertTrue(newest.optString("content").contains("推门进去"));
        assertFalse(ok("native_life_reset").optBoolean("started"));
        // This start uses the last daily run, so the reset after it shows 0 daily and 0 paid runs,
        // and only a purchase is left.
        ok("native_life_start", "name", "阿木");
        JSONObject spent = ok("native_life_reset");
        assertEquals(0, spent.optInt("daily_remaining"));
        assertEquals(0, spent.optInt("paid_credits"));
        assertTrue(ok("native_life_purchase", "quantity", "1").optJSONObject("order").optString("post_data").length() > 0);
    }

    @Test public void guessAnswerIsCheckedAndThePuzzlePaysOnce() throws Exception {
        JSONArray banks = ok("native_guess_state").optJSONArray("banks");
        // Bank ids come back as strings, and the first bank holds 2 puzzles.
        assertEquals("1", banks.optJSONObject(0).optString("id"));
        assertEquals(2, banks.optJSONObject(0).optInt("total"));
        JSONObject challenge = ok("native_guess_state", "bank_id", "1");
        assertEquals("challenge", challenge.optString("mode"));
        assertEquals(0, challenge.optJSONObject("challenge").optInt("puzzle_idx"));
        assertEquals("穿红衣", challenge.optJSONObject("challenge").optJSONArray("clues").optString(0));

        int before = points();
        assertFalse(ok("native_guess_answer", "bank_id", "1", "puzzle_idx", "0", "answer", "敲门鬼").optJSONObject("result").optBoolean("correct"));
        assertEquals(before, points());
        // Spaces around the answer do not stop it from counting as correct.
        JSONObject right = ok("native_guess_answer", "bank_id", "1", "puzzle_idx", "0", "answer", " 鬼新娘 ");
        assertTrue(right.optJSONObject("result").optBoolean("correct"));
        assertEquals(1, right.optInt("solved"));
        // Only the first correct answer pays 6 points; the repeat below adds nothing.
        assertEquals(before + 6, points());
        ok("native_guess_answer", "bank_id", "1", "puzzle_idx", "0", "answer", "鬼新娘");
        assertEquals("the first correct answer pays, once", before + 6, points());
        assertEquals(1, ok("native_guess_next", "bank_id", "1").optJSONObject("challenge").optInt("puzzle_idx"));
        // An unknown bank id is refused rather than opening an empty challenge.
        assertFalse(api.nativeFeature("native_guess_state", fields("bank_id", "99")).ok);
    }

    /**
     * Treats user 2 as lin's record, because the guess test compares it before and after lin's
     * answers.
     */
    private int points() throws Exception {
        JSONObject balances = server.user(2).optJSONObject("balances");
        return balances.optInt("points");
    }

    @Test public void adminGateRefusesOthersAndTheConsoleActsOnReportedMessages() throws Exception {
        // Seed message 1: qiu to lin.
        assertFalse(ok("native_admin_access").optBoolean("is_admin"));
        assertFalse(ok("native_admin_state").optBoolean("is_admin"));
        // Before the admin login, the admin action is refused for lin.
        assertFalse(api.nativeFeature("native_admin_action", fields("command", "ban_user_7d", "target_id", "3")).ok);
        JSONObject form = ok("native_message_report_state", "message_id", "1");
        assertEquals("qiu", form.optJSONObject("reported_user").optString("username"));
        JSONObject row = form.optJSONArray("messages").optJSONObject(0);
        assertTrue(row.optBoolean("selectable") && row.optBoolean("selected"));
        assertTrue(form.optJSONArray("reasons").length() > 0);
        // Id 999 is not among the messages offered for selection, so the report is refused.
        assertFalse(api.nativeFeature("native_message_report_submit", fields("message_id", "1", "reason", "诈骗/开户",
                "selected_message_ids", "[999]", "evidence_upload_ids", "[]")).ok);
        // This reason is sent without a custom_reason, and the report is refused.
        assertFalse(api.nativeFeature("native_message_report_submit", fields("message_id", "1", "reason", "其他",
                "selected_message_ids", "[1]", "evidence_upload_ids", "[]")).ok);
        ok("native_message_report_submit", "message_id", "1", "reason", "诈骗/开户", "custom_reason", "",
                "selected_message_ids", "[1]", "evidence_upload_ids", "[\"http://127.0.0.1/uploads/x/shot.png\"]");

        // The login switches this client's session, so the following calls run as admin.
        api.login("admin", "admin12345");
        assertTrue(ok("native_admin_access").optBoolean("is_admin"));
        JSONObject console = ok("native_admin_state", "section", "reports", "query", "");
        assertEquals(1, console.optJSONObject("counters").optInt("pending_reports"));
        JSONObject report = console.optJSONArray("reports").optJSONObject(0);
        assertEquals("qiu", report.optString("reported_name"));
        assertEquals("今晚还去五楼吗？", report.optString("summary"));
        assertEquals(1, report.optInt("evidence_count"));
        String id = String.valueOf(report.optInt("id"));
        // Banning through the report handles the report, so it can't be rejected afterwards.
        ok("native_admin_action", "command", "ban_report_user", "target_id", id);
        assertFalse("a handled report can't be handled again", api.nativeFeature("native_admin_action", fields("command", "reject_report", "target_id", id)).ok);
        JSONObject users = ok("native_admin_state", "section", "users", "query", "qiu");
        assertEquals(1, users.optJSONArray("users").length());
        assertEquals(1, users.optJSONArray("users").optJSONObject(0).optInt("is_banned"));
        assertEquals(0, ok("native_admin_state").optJSONObject("counters").optInt("pending_reports"));
        // Each of these commands is refused: banning user 1 and deleting post 999.
        assertFalse(api.nativeFeature("native_admin_action", fields("command", "ban_user_7d", "target_id", "1")).ok);
        assertFalse(api.nativeFeature("native_admin_action", fields("command", "delete_post", "target_id", "999")).ok);
        ApiClient.Result<JSONObject> unknown = api.nativeFeature("native_admin_action", fields("command", "redeem_create", "target_id", "0"));
        // The reply to an unknown command names that command.
        assertTrue(unknown.message, unknown.message.contains("redeem_create"));

        // A target_id of 0 saves a new notice, which shows up as the last entry in the notices
        // section.
        ok("native_admin_action", "command", "save_notice", "target_id", "0", "title", "停机维护", "content", "今晚十点");
        JSONArray notices = ok("native_admin_state", "section", "notices").optJSONObject("section_data").optJSONArray("notices");
        assertEquals("停机维护", notices.optJSONObject(notices.length() - 1).optString("title"));

        // As qiu, the sender of message 1, the report form for that message is refused.
        api.login("qiu", "password2");
        assertFalse("one's own message can't be reported", api.nativeFeature("native_message_report_state", fields("message_id", "1")).ok);
    }
}
