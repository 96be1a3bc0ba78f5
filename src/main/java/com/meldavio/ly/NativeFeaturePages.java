/*
 * Builds the native Android pages for an AI archive, a daily divination and a life simulation, and
 * hands the guess and story pages to their own page classes. Each of the three local pages draws a
 * header and a spinner and then calls load, which runs an ApiClient request on the io executor and
 * posts the result back to the main handler. Every request captures a page token taken from the
 * shared generation counter. A callback re-renders its root only if the token still matches, so
 * opening another page or calling dispose drops replies that are still pending. Each render clears
 * the root and rebuilds it from the latest JSON state.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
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

final class NativeFeaturePages {
    private final Activity activity;
    private final ApiClient api;
    /**
     * Runs the blocking ApiClient calls so that they stay off the UI thread.
     */
    private final ExecutorService io;
    /**
     * Carries results back to the UI thread, where views may be changed.
     */
    private final Handler main;
    // Bumped whenever a page is opened or disposed; callbacks from older pages are ignored.
    private int generation;

    /**
     * Receives a finished request on the main thread. Implementations do their own page-token
     * check.
     */
    private interface FeatureCallback {
        void accept(ApiClient.Result<JSONObject> result);
    }

    NativeFeaturePages(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
    }

    /**
     * Bumps the generation even though the page is built elsewhere, so late replies for a page
     * built by this class are ignored once the user moves here.
     */
    View guess() {
        generation++;
        return new NativeGuessPage(activity, api, io, main).build();
    }

    View stories() {
        generation++;
        return new NativeStoryPage(activity, api, io, main).build();
    }

    View aiArchive() {
        // The pre-incremented value is this page's token. A later open or dispose makes it stale.
        final int page = ++generation;
        final LinearLayout root = pageHost();
        addHeader(root, "AI 档案", "输入厉鬼与主角，生成结果可直接发布到故事集");
        root.addView(Ui.centerProgress(activity));
        load("native_ai_state", null, new FeatureCallback() {
            public void accept(ApiClient.Result<JSONObject> result) {
                // Drops the reply if another page was opened or the pages were disposed meanwhile.
                if (page != generation) return;
                // A failed load passes null state, and renderAi then shows only the header and the
                // error message.
                renderAi(root, result.ok ? result.data : null, result.ok ? "" : result.message, page);
            }
        });
        return wrap(root);
    }

    View divination() {
        final int page = ++generation;
        final LinearLayout root = pageHost();
        addHeader(root, "每日一卦", "天命不可测，每日只可窥探一次");
        root.addView(Ui.centerProgress(activity));
        load("native_divination_state", null, new FeatureCallback() {
            public void accept(ApiClient.Result<JSONObject> result) {
                if (page != generation) return;
                renderDivination(root, result.ok ? result.data : null, result.ok ? "" : result.message, page);
            }
        });
        return wrap(root);
    }

    View lifeSimulation() {
        final int page = ++generation;
        final LinearLayout root = pageHost();
        addHeader(root, "人生模拟", "每个选择都会改变生命、理智与厉鬼规律");
        root.addView(Ui.centerProgress(activity));
        load("native_life_state", null, new FeatureCallback() {
            public void accept(ApiClient.Result<JSONObject> result) {
                if (page != generation) return;
                renderLife(root, result.ok ? result.data : null, result.ok ? "" : result.message, page);
            }
        });
        return wrap(root);
    }

    /**
     * Rebuilds the AI archive page from state: a quota line, the ghost and hero inputs, and a
     * generate button. When a saved archive exists it also adds editable title and content fields
     * and a publish button. Generating replaces the page with the server's new state.
     */
    private void renderAi(final LinearLayout root, final JSONObject state, String error, final int page) {
        root.removeAllViews();
        addHeader(root, "AI 档案", "输入厉鬼与主角，生成结果可直接发布到故事集");
        if (state == null) {
            addError(root, error);
            return;
        }
        LinearLayout meter = panel();
        // With unlimited false, free_remaining 2 and paid_credits 5, this shows the free count 2
        // and the bought count 5. Missing keys read as 0.
        meter.addView(Ui.text(activity, state.optBoolean("unlimited") ? "管理员不限次数" : "今日免费 " + state.optInt("free_remaining") + " · 已购 " + state.optInt("paid_credits"), 12.5f, Color.rgb(112, 236, 210)));
        root.addView(meter, blockParams(0));
        final EditText ghost = Ui.input(activity, "厉鬼名称", false);
        final EditText hero = Ui.input(activity, "主角姓名", false);
        ghost.setText(state.optString("ghost_name"));
        hero.setText(state.optString("hero_name"));
        root.addView(ghost, fieldParams());
        root.addView(hero, fieldParams());
        // The button label switches to the regenerate wording whenever saved content is non-empty.
        final Button create = Ui.button(activity, state.optString("content").length() > 0 ? "重新生成" : "生成档案", true);
        root.addView(create, buttonParams());
        final TextView status = statusText();
        root.addView(status);
        final String saved = state.optString("content");
        if (saved.length() > 0) {
            final EditText title = Ui.input(activity, "档案标题", false);
            title.setText(state.optString("title"));
            root.addView(title, fieldParams());
            final EditText content = Ui.input(activity, "档案内容", false);
            content.setSingleLine(false);
            content.setMinLines(10);
            content.setGravity(Gravity.TOP);
            content.setText(saved);
            root.addView(content, tallFieldParams());
            Button publish = Ui.button(activity, "发布到故事集", false);
            root.addView(publish, buttonParams());
            publish.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View button) {
                    final String titleText = title.getText().toString().trim();
                    final String contentText = content.getText().toString().trim();
                    // Both fields are trimmed first, so text made only of whitespace is refused
                    // here.
                    if (titleText.length() == 0 || contentText.length() == 0) { status.setText("标题和内容不能为空"); return; }
                    button.setEnabled(false); status.setText("正在发布…");
                    // Runs directly on the executor rather than through load. The reply re-enables
                    // this button and sets this status view without any page-token check.
                    io.execute(new Runnable() { public void run() {
                        final Map<String, String> fields = new HashMap<String, String>();
                        fields.put("title", titleText); fields.put("content", contentText);
                        final ApiClient.Result<JSONObject> result = api.nativeFeature("native_ai_publish", fields);
                        main.post(new Runnable() { public void run() { button.setEnabled(true); status.setText(result.ok ? "已发布，可在故事集查看" : result.message); } });
                    } });
                }
            });
        }
        // Generating is blocked only when all three hold: not unlimited, no free uses and no paid
        // credits. For example, free_remaining 0 with paid_credits 1 still attaches the generate
        // listener. The early return leaves the purchase listener on the button, and any publish
        // section added above stays usable.
        if (!state.optBoolean("unlimited") && state.optInt("free_remaining") <= 0 && state.optInt("paid_credits") <= 0) {
            create.setOnClickListener(NativePurchaseFlow.listener(activity, api, io, main, "ai"));
            return;
        }
        create.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                String ghostName = ghost.getText().toString().trim();
                String heroName = hero.getText().toString().trim();
                if (ghostName.length() == 0 || heroName.length() == 0) { status.setText("请填写厉鬼名称和主角姓名"); return; }
                create.setEnabled(false); create.setText("生成中…"); status.setText("正在构建档案，请稍候");
                Map<String, String> fields = new HashMap<String, String>();
                fields.put("ghost_name", ghostName); fields.put("hero_name", heroName);
                // The request carries the trimmed ghost_name and hero_name fields. The button
                // stays disabled until the reply re-renders the page.
                load("native_ai_generate", fields, new FeatureCallback() {
                    public void accept(ApiClient.Result<JSONObject> result) {
                        if (page != generation) return;
                        // On failure the page is rebuilt from the previous state, which keeps the
                        // inputs and gives back an enabled button. renderAi does not show the
                        // error when state is non-null, so the message is added as an extra status
                        // line below.
                        renderAi(root, result.ok ? result.data : state, result.ok ? "" : result.message, page);
                        if (!result.ok) { TextView next = statusText(); next.setText(result.message); root.addView(next); }
                    }
                });
            }
        });
    }

    /**
     * Shows either today's drawn fortune with its date or a draw button. Only the draw request
     * changes the state, and its reply re-renders the whole page.
     */
    private void renderDivination(final LinearLayout root, final JSONObject state, String error, final int page) {
        root.removeAllViews();
        addHeader(root, "每日一卦", "天命不可测，每日只可窥探一次");
        if (state == null) {
            addError(root, error);
            return;
        }
        LinearLayout card = panel();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView glyph = Ui.text(activity, "◇", 42.0f, Color.rgb(84, 231, 201));
        glyph.setGravity(Gravity.CENTER);
        card.addView(glyph, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 60)));
        // A missing drawn key reads as false, so that case shows the draw button.
        if (state.optBoolean("drawn")) {
            TextView fortune = Ui.text(activity, state.optString("fortune"), 18.0f, Ui.TEXT);
            fortune.setGravity(Gravity.CENTER);
            fortune.setLineSpacing(Ui.dp(activity, 7), 1.15f);
            fortune.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 14));
            card.addView(fortune);
            TextView date = Ui.text(activity, state.optString("date") + " · 今日已占卜", 11.5f, Ui.MUTED);
            date.setGravity(Gravity.CENTER); card.addView(date);
        } else {
            TextView prompt = Ui.text(activity, "命运之轮即将转动…", 14.0f, Ui.MUTED);
            prompt.setGravity(Gravity.CENTER); prompt.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 20));
            card.addView(prompt);
            final Button draw = Ui.button(activity, "翻牌", true);
            card.addView(draw, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50)));
            draw.setOnClickListener(new View.OnClickListener() {
                public void onClick(View ignored) {
                    draw.setEnabled(false); draw.setText("窥探中…");
                    // The draw request sends no fields. The server's reply decides whether a
                    // fortune is now shown.
                    load("native_divination_draw", null, new FeatureCallback() {
                        public void accept(ApiClient.Result<JSONObject> result) {
                            if (page != generation) return;
                            // A failed draw re-renders the previous state and gives back an
                            // enabled draw button. The message is appended afterwards because
                            // renderDivination does not show it when state is non-null.
                            renderDivination(root, result.ok ? result.data : state, result.ok ? "" : result.message, page);
                            if (!result.ok) { TextView next = statusText(); next.setText(result.message); root.addView(next); }
                        }
                    });
                }
            });
        }
        // The card is added after its content is filled, so both branches end with the same card
        // and the disclaimer note below it.
        root.addView(card, blockParams(6));
        TextView note = Ui.text(activity, "占卜结果仅供娱乐，切勿当真", 11.0f, Ui.DIM);
        note.setGravity(Gravity.CENTER); root.addView(note, blockParams(14));
    }

    /**
     * Rebuilds the life-simulation page in one of two modes. When started is false it shows a name
     * form; otherwise it shows hp and sanity boxes, the scene, up to three choice buttons, and
     * publish and reset buttons. Each server action returns a new state that is rendered the same
     * way.
     */
    private void renderLife(final LinearLayout root, final JSONObject state, String error, final int page) {
        root.removeAllViews();
        addHeader(root, "人生模拟", "每个选择都会改变生命、理智与厉鬼规律");
        if (state == null) { addError(root, error); return; }
        // Missing daily_remaining or paid_credits keys read as 0.
        TextView meter = Ui.text(activity, "今日免费 " + state.optInt("daily_remaining") + " · 已购 " + state.optInt("paid_credits"), 12.5f, Color.rgb(112, 236, 210));
        root.addView(meter, blockParams(0));
        if (!state.optBoolean("started")) {
            final EditText name = Ui.input(activity, "模拟者姓名", false); name.setText(state.optString("name"));
            root.addView(name, fieldParams());
            final Button start = Ui.button(activity, "开始模拟", true);
            root.addView(start, buttonParams());
            final TextView status = statusText(); root.addView(status);
            // With daily_remaining 0 and paid_credits 0, the start button opens the purchase flow
            // instead. Any positive count attaches the start listener.
            if (state.optInt("daily_remaining") <= 0 && state.optInt("paid_credits") <= 0) {
                start.setOnClickListener(NativePurchaseFlow.listener(activity, api, io, main, "life")); return;
            }
            start.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) {
                String nameText = name.getText().toString().trim();
                if (nameText.length() == 0) { status.setText("请输入模拟者姓名"); return; }
                start.setEnabled(false); start.setText("正在进入…");
                Map<String, String> fields = new HashMap<String, String>(); fields.put("name", nameText);
                load("native_life_start", fields, new FeatureCallback() {
                    public void accept(ApiClient.Result<JSONObject> result) {
                        if (page != generation) return;
                        // On failure only the button and status are restored. The page is not
                        // rebuilt, so the typed name stays in place.
                        if (result.ok) renderLife(root, result.data, "", page);
                        else { start.setEnabled(true); start.setText("开始模拟"); status.setText(result.message); }
                    }
                });
            } }); return;
        }
        // Falls back to an empty object so that the optInt defaults below apply: hp 100, sanity
        // 100 and turn 0.
        JSONObject status = state.optJSONObject("status") == null ? new JSONObject() : state.optJSONObject("status");
        LinearLayout stats = Ui.row(activity);
        stats.addView(statBox("生命", status.optInt("hp", 100), Color.rgb(233, 109, 124)), new LinearLayout.LayoutParams(0, Ui.dp(activity, 72), 1));
        LinearLayout.LayoutParams separated = new LinearLayout.LayoutParams(0, Ui.dp(activity, 72), 1);
        separated.leftMargin = Ui.dp(activity, 9); stats.addView(statBox("理智", status.optInt("sanity", 100), Color.rgb(91, 215, 196)), separated);
        root.addView(stats, blockParams(5));
        LinearLayout scene = panel();
        scene.addView(Ui.text(activity, "第 " + status.optInt("turn", 0) + " 回合", 11.5f, Ui.MUTED));
        TextView sceneText = Ui.text(activity, state.optString("scene_text"), 15.5f, Ui.TEXT);
        sceneText.setLineSpacing(Ui.dp(activity, 6), 1.14f); sceneText.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 3));
        scene.addView(sceneText); root.addView(scene, blockParams(12));
        final JSONArray choices = state.optJSONArray("choices");
        // No choice buttons appear once dead is true, or when choices is absent. Publish and reset
        // still appear.
        if (!state.optBoolean("dead") && choices != null) {
            // Extra choices beyond three are never shown. For i = 1, 'A' + i gives 'B', so the
            // second button is labelled with B followed by the choice text.
            for (int i = 0; i < Math.min(3, choices.length()); i++) {
                Button choice = Ui.button(activity, (char) ('A' + i) + "  " + choices.optString(i), false);
                choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); root.addView(choice, buttonParams());
                final int index = i;
                choice.setOnClickListener(new View.OnClickListener() { public void onClick(View button) {
                    // The server receives the zero-based index as a string. For example, the first
                    // button sends "0".
                    button.setEnabled(false); Map<String, String> fields = new HashMap<String, String>(); fields.put("choice", String.valueOf(index));
                    load("native_life_choice", fields, new FeatureCallback() { public void accept(ApiClient.Result<JSONObject> result) {
                        if (page != generation) return;
                        // Failure rebuilds from the old state, which re-enables every choice.
                        // renderLife ignores the error text when state is non-null, so the toast
                        // is the only place the message appears.
                        if (result.ok) renderLife(root, result.data, "", page); else { Ui.toast(activity, result.message); renderLife(root, state, result.message, page); }
                    } });
                } });
            }
        }
        Button publish = Ui.button(activity, "发布到故事集", false); root.addView(publish, buttonParams());
        publish.setOnClickListener(new View.OnClickListener() { public void onClick(final View button) {
            button.setEnabled(false);
            // The button is re-enabled only on failure, so a successful publish leaves it disabled
            // until the page is rebuilt. This request bypasses load and the page-token check.
            io.execute(new Runnable() { public void run() { final ApiClient.Result<JSONObject> result = api.nativeFeature("native_life_publish", null); main.post(new Runnable() { public void run() { if (!result.ok) button.setEnabled(true); Ui.toast(activity, result.ok ? "记录已发布到故事集" : result.message); } }); } });
        } });
        // The label reflects the dead flag, but both labels send the same reset action.
        Button reset = Ui.button(activity, state.optBoolean("dead") ? "重新开始" : "结束并重置", true); root.addView(reset, buttonParams());
        reset.setOnClickListener(new View.OnClickListener() { public void onClick(View button) {
            button.setEnabled(false); load("native_life_reset", null, new FeatureCallback() { public void accept(ApiClient.Result<JSONObject> result) {
                // If the reset fails, the old state is rendered again. That brings back an enabled
                // reset button, and the error message is not shown.
                if (page != generation) return; renderLife(root, result.ok ? result.data : state, result.ok ? "" : result.message, page);
            } });
        } });
    }

    /**
     * Builds one rounded card with the value in bold above its label. renderLife places two of
     * these side by side with equal weight.
     */
    private LinearLayout statBox(String label, int value, int color) {
        LinearLayout box = Ui.column(activity); box.setGravity(Gravity.CENTER); box.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 18, activity));
        TextView number = Ui.text(activity, String.valueOf(value), 21.0f, color); number.setTypeface(Typeface.DEFAULT, Typeface.BOLD); number.setGravity(Gravity.CENTER); box.addView(number);
        TextView name = Ui.text(activity, label, 11.5f, Ui.MUTED); name.setGravity(Gravity.CENTER); box.addView(name); return box;
    }

    /**
     * The only shared request path for the three local pages. fields may be null for actions that
     * need no input. The callback always runs on the main handler, whether the result is ok or
     * not, and must check the page token itself.
     */
    private void load(final String action, final Map<String, String> fields, final FeatureCallback callback) {
        io.execute(new Runnable() { public void run() { final ApiClient.Result<JSONObject> result = api.nativeFeature(action, fields); main.post(new Runnable() { public void run() { callback.accept(result); } }); } });
    }

    /**
     * The fill-viewport setting lets short pages stretch to full height. The 110dp bottom padding,
     * with clipping to padding off, lets the last views scroll clear of the lower edge.
     */
    private ScrollView wrap(LinearLayout page) {
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setPadding(0, 0, 0, Ui.dp(activity, 110));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the page fills the width and grows with
        // its content.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2)); return scroll;
    }

    private LinearLayout pageHost() {
        LinearLayout page = Ui.column(activity); page.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 26), Ui.dp(activity, 20), Ui.dp(activity, 32)); return page;
    }

    private void addHeader(LinearLayout root, String title, String subtitle) {
        TextView heading = Ui.text(activity, title, 28.0f, Ui.TEXT); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(heading);
        TextView caption = Ui.text(activity, subtitle, 12.5f, Ui.MUTED); caption.setPadding(0, Ui.dp(activity, 7), 0, Ui.dp(activity, 18)); root.addView(caption);
    }

    private LinearLayout panel() {
        LinearLayout panel = Ui.column(activity); panel.setPadding(Ui.dp(activity, 17), Ui.dp(activity, 16), Ui.dp(activity, 17), Ui.dp(activity, 16));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, activity)); return panel;
    }

    private TextView statusText() {
        TextView status = Ui.text(activity, "", 11.5f, Ui.MUTED); status.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 4)); return status;
    }

    /**
     * A null or empty message falls back to a generic load-failed text, so the error box is never
     * blank.
     */
    private void addError(LinearLayout root, String message) {
        TextView error = Ui.text(activity, message == null || message.length() == 0 ? "加载失败" : message, 13.0f, Color.rgb(238, 126, 139));
        error.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 14));
        error.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 18, activity)); root.addView(error, blockParams(4));
    }

    /**
     * Fixed 52dp height for single-line inputs, each placed 10dp below the view above it.
     */
    private LinearLayout.LayoutParams fieldParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 52)); p.topMargin = Ui.dp(activity, 10); return p; }
    /**
     * Gives the archive content editor a fixed 260dp height, so longer text scrolls inside the
     * field.
     */
    private LinearLayout.LayoutParams tallFieldParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 260)); p.topMargin = Ui.dp(activity, 10); return p; }
    private LinearLayout.LayoutParams buttonParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50)); p.topMargin = Ui.dp(activity, 10); return p; }
    /**
     * Full width and wrap-content height with a caller-chosen top margin in dp. For example,
     * blockParams(0) lets the quota meter sit directly under the header.
     */
    private LinearLayout.LayoutParams blockParams(int top) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = Ui.dp(activity, top); return p; }

    /**
     * Invalidates every token held by pending callbacks, so replies that arrive later change no
     * views.
     */
    void dispose() {
        generation++;
    }
}
