/*
 * Shows a scrolling list of stories fetched from the server. build creates the scroll view and
 * host column and then calls load. load shows a header and a spinner, requests native_story_state
 * on the io executor, and posts the result back through the main handler to applyResult.
 * applyResult either renders up to 40 tappable story panels or shows an error line. All drawing
 * goes into host, which only build assigns.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryPage {
    final Activity activity;
    final ApiClient api;
    final Handler main;
    private final ExecutorService io;
    /**
     * Every rendering method writes into this column, so build must run before load or
     * applyResult.
     */
    private LinearLayout host;

    NativeStoryPage(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
    }

    View build() {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        host = Ui.column(activity);
        host.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 32), Ui.dp(activity, 24), Ui.dp(activity, 120));
        scroll.addView(host, new FrameLayout.LayoutParams(-1, -2));
        // Runs after host is created, because header and addBlock write into it.
        load();
        return scroll;
    }

    private void load() {
        header("故事集", "正在同步全服故事");
        addBlock(Ui.centerProgress(activity), 24);
        // The network call runs off the main thread, and views are touched only after posting back
        // to main.
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result<JSONObject> result = api.nativeFeature("native_story_state", null);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        applyResult(result);
                    }
                });
            }
        });
    }

    /**
     * Not private, so it can be called directly. It still needs host, and it falls back to default
     * error text when the result or its message is null or empty.
     */
    final void applyResult(ApiClient.Result<JSONObject> result) {
        if (result != null && result.ok && result.data != null) render(result.data);
        else {
            String message = result == null || result.message == null || result.message.length() == 0 ? "故事加载失败" : result.message;
            header("故事集", "全服人生模拟与 AI 档案");
            addBlock(Ui.text(activity, message, 13, Ui.TEXT), 18);
        }
    }

    private void header(String title, String subtitle) {
        // Clearing first makes each state replace the previous one, which is how the spinner from
        // load disappears.
        host.removeAllViews();
        TextView heading = Ui.text(activity, title, 30, Ui.TEXT);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        host.addView(heading);
        TextView sub = Ui.text(activity, subtitle, 12.5f, Ui.MUTED);
        sub.setPadding(0, Ui.dp(activity, 7), 0, 0);
        host.addView(sub);
    }

    private void render(JSONObject data) {
        header("故事集", "全服人生模拟与 AI 档案实时互通");
        JSONArray stories = data.optJSONArray("stories");
        if (stories == null || stories.length() == 0) {
            addBlock(Ui.text(activity, "还没有故事", 14, Ui.MUTED), 32);
            return;
        }
        // At most 40 panels are drawn, so 55 stories yield the first 40. Entries that are not
        // objects are skipped.
        for (int i = 0; i < Math.min(stories.length(), 40); i++) {
            JSONObject item = stories.optJSONObject(i);
            if (item != null) addBlock(storyPanel(item), 12);
        }
    }

    private LinearLayout storyPanel(JSONObject story) {
        LinearLayout box = Ui.column(activity);
        int pad = Ui.dp(activity, 16);
        box.setPadding(pad, pad, pad, pad);
        box.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, activity));
        final String title = story.optString("title", "未命名记录");
        // Without a fallback, a missing content field gives an empty string, so the detail dialog
        // shows a blank message.
        final String content = story.optString("content");
        TextView heading = Ui.text(activity, title, 17, Ui.TEXT);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(heading);
        // Two lines of metadata: type and author, then time and like count, with defaults for a
        // missing type or author.
        String meta = story.optString("type_label", "人生模拟记录") + "  ·  " + story.optString("author", "匿名") + "\n" + story.optString("time") + "    ♡ " + story.optInt("likes");
        TextView text = Ui.text(activity, meta, 11.5f, Ui.MUTED);
        text.setPadding(0, Ui.dp(activity, 6), 0, 0);
        box.addView(text);
        String excerpt = story.optString("excerpt");
        TextView body = Ui.text(activity, excerpt, 13.5f, Ui.TEXT);
        body.setLineSpacing(4f, 1.1f);
        body.setPadding(0, Ui.dp(activity, 10), 0, 0);
        box.addView(body);
        box.setClickable(true);
        box.setFocusable(true);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the title and content captured when the panel was built, not values re-read
                // from the JSON.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(content).setPositiveButton("关闭", null).show();
            }
        });
        return box;
    }

    private void addBlock(View view, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Each block gets its own top margin, so spacing between header, spinner and panels is set
        // per call.
        lp.topMargin = Ui.dp(activity, topDp);
        host.addView(view, lp);
    }
}
