/*
 * Builds a scrollable native screen for a character-guessing game whose content comes entirely
 * from server actions. Every user action goes through load. It clears the column to a header and a
 * spinner, runs api.nativeFeature on the io executor, and posts the result to the main handler.
 * There, applyResult shows an error, or render picks between a list of question banks and one
 * challenge, based on the "mode" field. The host column is shared state that header rebuilds from
 * scratch, so build must run before any load. bankId follows the bank on screen and is cleared
 * when returning to the list.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeGuessPage {
    private final Activity activity;
    final ApiClient api;
    private final ExecutorService io;
    final Handler main;
    /**
     * Null until build runs; header and addBlock write into it, so load cannot be called earlier.
     */
    private LinearLayout host;
    /**
     * Set when a bank is opened or a challenge renders, and reset to empty by the back button.
     */
    String bankId = "";

    NativeGuessPage(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
    }

    /**
     * The scroll's 110dp bottom padding, with clipping off, lets the last blocks scroll up past
     * that strip instead of ending under it.
     */
    View build() {
        host = Ui.column(activity);
        host.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 26), Ui.dp(activity, 20), Ui.dp(activity, 38));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, Ui.dp(activity, 110));
        scroll.addView(
                host,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // The request carries no fields, so the page first shows the spinner and then whatever
        // default state the server returns.
        load("native_guess_state", null);
        return scroll;
    }

    /**
     * Must be called on the UI thread because it rebuilds views right away. Only the network call
     * runs on io; the result is posted to main so applyResult touches host on the thread that owns
     * it.
     */
    final void load(final String action, final Map fields) {
        header("角色猜谜", "正在同步全服题库与解题进度");
        addBlock(Ui.centerProgress(activity), 24);
        io.execute(new Runnable() {
            public void run() {
                final ApiClient.Result result = api.nativeFeature(action, fields);
                main.post(new Runnable() {
                    public void run() {
                        applyResult(result);
                    }
                });
            }
        });
    }

    /**
     * A null result, a result that is not ok, or one with null data all show the error view. The
     * server's message is used when it is non-empty, otherwise a fixed fallback. On success, data
     * must be a JSONObject for the cast below.
     */
    final void applyResult(ApiClient.Result result) {
        if (result == null || !result.ok || result.data == null) {
            String message = result == null || result.message == null || result.message.length() <= 0
                    ? "题库加载失败" : result.message;
            header("角色猜谜", "全服题库与网站进度实时同步");
            addBlock(Ui.text(activity, message, 13, Color.rgb(237, 237, 237)), 16);
            return;
        }
        render((JSONObject) result.data);
    }

    private void header(String title, String subtitle) {
        // Removing all views first makes every render start from an empty column; callers append
        // their blocks after calling this.
        host.removeAllViews();
        TextView titleView = Ui.text(activity, title, 30, Ui.TEXT);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        host.addView(titleView);
        TextView subtitleView = Ui.text(activity, subtitle, 12.5f, Ui.MUTED);
        subtitleView.setPadding(0, Ui.dp(activity, 7), 0, 0);
        host.addView(subtitleView);
    }

    private void addBlock(View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // top is given in dp and converted here, so the spacing scales with screen density.
        params.topMargin = Ui.dp(activity, top);
        host.addView(view, params);
    }

    private void render(JSONObject data) {
        // A missing mode defaults to "banks"; any other value, known or not, is drawn as a
        // challenge.
        if ("banks".equals(data.optString("mode", "banks"))) renderBanks(data);
        else renderChallenge(data);
    }

    private void renderBanks(JSONObject data) {
        header("猜鬼/驭鬼者", "每猜中一个奖励 6 灵异值");
        JSONArray banks = data.optJSONArray("banks");
        if (banks == null || banks.length() <= 0) {
            addBlock(Ui.text(activity, "暂无可用题库", 13, Ui.MUTED), 24);
            return;
        }
        // Null entries are skipped. A bank with solved 3 and total 10 gets a second label line
        // ending in "已猜中 3/10".
        for (int i = 0; i < banks.length(); i++) {
            final JSONObject item = banks.optJSONObject(i);
            if (item == null) continue;
            // A final local per item, so each listener opens its own bank rather than the last one
            // in the loop.
            final String bankId = item.optString("id");
            String label = item.optString("type", "厉鬼") + "  ·  " + item.optString("name", "未命名题库") +
                    "\n创建者：" + item.optString("creator", "坛主") + "    已猜中 " + item.optInt("solved") + "/" + item.optInt("total");
            Button button = Ui.button(activity, label, false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setMinHeight(Ui.dp(activity, 100));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NativeGuessPage.this.bankId = bankId;
                    // The same state action as the first load, now scoped by bank_id, so the
                    // server can answer with that bank's challenge.
                    HashMap fields = new HashMap(); fields.put("bank_id", bankId);
                    load("native_guess_state", fields);
                }
            });
            addBlock(button, 14);
        }
    }

    private void renderChallenge(JSONObject data) {
        JSONObject bank = data.optJSONObject("bank");
        // A missing bank object is replaced with an empty one so the optString defaults fill the
        // header instead of throwing.
        if (bank == null) bank = new JSONObject();
        bankId = bank.optString("id");
        // A snapshot for the listeners, so clearing bankId later (the back button) does not change
        // what submit and next send.
        final String challengeBankId = bankId;
        header(bank.optString("name", "角色猜谜"), bank.optString("type", "厉鬼") + " · 创建者：" + bank.optString("creator", "坛主"));
        addBlock(Ui.text(activity, "已猜中 " + data.optInt("solved") + "/" + data.optInt("total") + " · 首次答对奖励 6 灵异值",
                12.5f, Color.rgb(112, 236, 210)), 14);
        // A finished bank shows only the done message. Otherwise the card is drawn only when a
        // challenge object is present.
        if (data.optBoolean("complete")) {
            addBlock(Ui.text(activity, "本题库已全部完成", 16, Ui.TEXT), 36);
        } else {
            final JSONObject challenge = data.optJSONObject("challenge");
            if (challenge != null) {
                LinearLayout card = Ui.column(activity);
                int pad = Ui.dp(activity, 18); card.setPadding(pad, pad, pad, pad);
                card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, activity));
                TextView prompt = Ui.text(activity, "根据线索猜出这个角色", 16, Ui.TEXT);
                prompt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                card.addView(prompt);
                JSONArray clues = challenge.optJSONArray("clues");
                // The null check in the loop condition covers a challenge with no clues array.
                for (int i = 0; clues != null && i < clues.length(); i++) {
                    TextView clue = Ui.text(activity, "· " + clues.optString(i), 13, Ui.MUTED);
                    clue.setPadding(0, Ui.dp(activity, 7), 0, 0); card.addView(clue);
                }
                addBlock(card, 18);
                final EditText answer = Ui.input(activity, "输入角色名称", false);
                addBlock(answer, 12);
                // optInt yields 0 when the key is absent. The index is sent back as a string so
                // the answer is checked against this same puzzle.
                final int puzzleIdx = challenge.optInt("puzzle_idx");
                Button submit = Ui.button(activity, "提交答案", true);
                submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    String value = answer.getText().toString().trim();
                    // Empty or whitespace-only input sets an inline error and sends nothing.
                    if (value.length() <= 0) { answer.setError("请输入角色名称"); return; }
                    HashMap fields = new HashMap(); fields.put("bank_id", challengeBankId); fields.put("puzzle_idx", String.valueOf(puzzleIdx)); fields.put("answer", value);
                    load("native_guess_answer", fields);
                } });
                addBlock(submit, 12);
                // Outcome of the previous submission, shown under the submit button, teal if
                // correct and red if not.
                JSONObject result = data.optJSONObject("result");
                if (result != null) {
                    String message = result.optString("message");
                    addBlock(Ui.text(activity, message, 12.5f, result.optBoolean("correct") ? Color.rgb(112, 236, 210) : Color.rgb(255, 117, 130)), 10);
                    // "Next" appears only after a correct answer and asks the server to advance
                    // within the snapshotted bank.
                    if (result.optBoolean("correct")) {
                        Button next = Ui.button(activity, "下一题", true);
                        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            HashMap fields = new HashMap(); fields.put("bank_id", challengeBankId); load("native_guess_next", fields);
                        } });
                        addBlock(next, 12);
                    }
                }
            }
        }
        // Added in every branch, including the completed one. It clears bankId and reloads without
        // fields, returning to the bank list.
        Button back = Ui.button(activity, "返回题库", false);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { bankId = ""; load("native_guess_state", null); } });
        addBlock(back, 18);
    }
}
