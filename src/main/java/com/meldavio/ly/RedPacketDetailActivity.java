/*
 * Shows one red packet and its claims, fetched by the id passed in the launching intent. onCreate
 * builds a fixed top bar and a scrollable column, then calls load, which shows a spinner and runs
 * the request on a background thread. The result is posted back to the main thread, where render
 * fills the column, or a failure message replaces the spinner. onDestroy drops pending posts and
 * stops the background thread. Every touch is first passed to NativeMusicOrb and YgzPullRefresh,
 * then dispatched normally.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A red packet's claims (extra "packet_id"): who took how much, and what is left.
 */
public final class RedPacketDetailActivity extends Activity {
    /**
     * Set in onCreate before load runs, and then read on the io thread.
     */
    private ApiClient api;
    /**
     * A single thread runs requests one after another, in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here so that views are only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The column inside the ScrollView; load clears it and render appends to it.
     */
    private LinearLayout host;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Immersive.apply(this);
        api = ApiClient.get(this);
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);
        page.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(Ui.pill(Color.rgb(18, 19, 25), Ui.LINE, this));
        TextView back = Ui.text(this, "‹", 30, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnTouchListener(NativeViews.pressScale(0.9f));
        back.setOnClickListener(v -> finish());
        // Width 50dp, and -1 (MATCH_PARENT) so the button fills the bar's height.
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 50), -1));
        TextView title = Ui.text(this, "红包详情", 17, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        // An empty 50dp view mirrors the back button, so the weighted title is centred in the bar.
        bar.addView(new TextView(this), new LinearLayout.LayoutParams(Ui.dp(this, 50), -1));
        page.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        ScrollView scroll = new ScrollView(this);
        host = Ui.column(this);
        host.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 30));
        scroll.addView(host);
        // Height 0 with weight 1, so the scroll view takes all the space under the 50dp bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        // A missing extra gives id 0, which is passed to the request unchanged.
        load(getIntent().getIntExtra("packet_id", 0));
    }

    private void load(int packetId) {
        host.removeAllViews();
        // The spinner stays until the posted result clears the column.
        host.addView(Ui.centerProgress(this));
        io.execute(() -> {
            // This call blocks, but only the io thread.
            ApiClient.Result<JSONObject> result = api.redPacketDetail(packetId);
            main.post(() -> {
                // The activity may have closed while the request ran; a result that arrives then
                // is dropped.
                if (isFinishing() || isDestroyed()) return;
                host.removeAllViews();
                if (!result.ok) {
                    // A failed request shows only its message, and render is not called.
                    host.addView(Ui.text(this, result.message, 14, Ui.MUTED));
                    return;
                }
                render(result.data);
            });
        });
    }

    /**
     * Expects an empty host. The opt getters give "", 0 or false for missing keys, so an absent
     * field shows as blank text or zero instead of throwing.
     */
    private void render(JSONObject packet) {
        TextView sender = Ui.text(this, packet.optString("sender_name") + " 的红包", 20, Ui.TEXT);
        sender.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sender.setGravity(Gravity.CENTER);
        host.addView(sender);
        TextView message = Ui.text(this, packet.optString("message"), 14, Ui.MUTED);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        host.addView(message);
        // Only a packet the user has claimed gets the big own-amount line.
        if (packet.optBoolean("claimed")) {
            TextView mine = Ui.text(this, "你抢到 " + packet.optString("my_amount_text") + " " + packet.optString("currency_label"), 22, Color.rgb(244, 194, 82));
            mine.setGravity(Gravity.CENTER);
            host.addView(mine);
        }
        // With total_text "10.00", label "pts", count 5, remaining_count 2 and remaining_text
        // "4.00", this reads "共 10.00 pts · 5 份，剩余 2 份（4.00）". The 已过期 suffix is added only when
        // expired is true.
        String summaryText = "共 " + packet.optString("total_text") + " " + packet.optString("currency_label") + " · " + packet.optInt("count") + " 份，剩余 "
                + packet.optInt("remaining_count") + " 份（" + packet.optString("remaining_text") + "）" + (packet.optBoolean("expired") ? " · 已过期" : "");
        TextView summary = Ui.text(this, summaryText, 13, Ui.MUTED);
        summary.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        host.addView(summary);
        JSONArray claims = packet.optJSONArray("claims");
        // A missing or empty claims array shows the placeholder line and ends render.
        if (claims == null || claims.length() == 0) {
            host.addView(Ui.text(this, "还没有人领取", 14, Ui.DIM));
            return;
        }
        for (int i = 0; i < claims.length(); i++) {
            JSONObject claim = claims.optJSONObject(i);
            // Entries that are not objects are skipped without a row.
            if (claim == null) continue;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
            row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 16, this));
            LinearLayout who = Ui.column(this);
            who.addView(Ui.text(this, claim.optString("username"), 15, Ui.TEXT));
            who.addView(Ui.text(this, claim.optString("created_at"), 11, Ui.DIM));
            // Width 0 with weight 1 lets the name column take the slack, which pushes the amount
            // to the right edge.
            row.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
            // The claim's amount is labelled with the packet's currency label.
            row.addView(Ui.text(this, claim.optString("amount_text") + " " + packet.optString("currency_label"), 15, Ui.TEXT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = Ui.dp(this, 8);
            host.addView(row, params);
        }
    }

    @Override protected void onDestroy() {
        // Removes any result still queued, so render never runs after destroy.
        main.removeCallbacksAndMessages(null);
        // Interrupts a running request and discards queued ones. A request that still finishes and
        // posts later is caught by the isDestroyed check in load.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        // The two observers' results are ignored, so they never consume the event.
        return super.dispatchTouchEvent(event);
    }
}
