/*
 * Builds three scrollable pages (a skin shop, a shard shop and a cleaning page) on a shared
 * StablePage base that lays out a heading, a status line and a host column. Each factory returns
 * its view at once and polls on the main handler until the view is attached before calling reload.
 * Loads and actions set busy, run their ApiClient call on the io executor, post the result to the
 * main handler and apply it only while the page is still attached. Loaded state is drawn through
 * guardRender, which swaps in new content only when building it succeeded.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import com.meldavio.ly.Models.CardItem;
import com.meldavio.ly.Models.ShardShopOption;
import com.meldavio.ly.Models.ShardShopResult;
import com.meldavio.ly.Models.ShardShopState;
import com.meldavio.ly.Models.SkinShopPool;
import com.meldavio.ly.Models.SkinShopPreview;
import com.meldavio.ly.Models.SkinShopResult;
import com.meldavio.ly.Models.SkinShopState;
import com.meldavio.ly.NativeViews.CardMediaView;
import com.meldavio.ly.NativeViews.RarityFrameLayout;
import com.meldavio.ly.NativeViews.RemoteImageView;

/**
 * Holds no state: the constructor is private, and the three static factories are the
 * package-visible entry points.
 */
final class NativeStablePages {
    /**
     * MINT colours the hourly income and the selector hint; GOLD colours the pending reward and
     * the reward dialog captions.
     */
    private static final int MINT = Color.rgb(107, 220, 169);
    private static final int GOLD = Color.rgb(230, 194, 119);

    private NativeStablePages() {}

    /**
     * Returns the page root at once and defers the first load, because live() needs the scroll
     * view to have a parent and be attached, and that happens only after the caller inserts the
     * returned view.
     */
    static View skin(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        SkinPage page = new SkinPage(activity, api, io, main);
        View view = page.build();
        startWhenAttached(page, 0);
        return view;
    }

    static View shard(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        ShardPage page = new ShardPage(activity, api, io, main);
        View view = page.build();
        startWhenAttached(page, 0);
        return view;
    }

    static View cleaning(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        CleaningPage page = new CleaningPage(activity, api, io, main);
        View view = page.build();
        startWhenAttached(page, 0);
        return view;
    }

    /**
     * Polls for attachment: attempt 0 runs after 120 ms and each later attempt 100 ms after the
     * previous one, up to attempt 20. A page still detached at about 2120 ms is not loaded by this
     * path.
     */
    private static void startWhenAttached(final StablePage page, final int attempt) {
        page.main.postDelayed(new Runnable() {
            @Override public void run() {
                if (page.live()) page.reload();
                else if (attempt < 20) startWhenAttached(page, attempt + 1);
            }
        }, attempt == 0 ? 120L : 100L);
    }

    /** Shared spacing, error, dialog and card-frame helpers for stable secondary-page rendering. */
    private abstract static class StablePage {
        final Activity activity;
        final ApiClient api;
        final ExecutorService io;
        final Handler main;
        /**
         * scroll is the root returned by scaffold and the view live() checks. content holds the
         * fixed header views. host is the column that render methods fill, and guardRender points
         * it at a staging column for the duration of a render.
         */
        ScrollView scroll;
        LinearLayout content;
        LinearLayout host;
        TextView status;
        /**
         * busy is set before each network request and cleared on the main thread when the result
         * arrives or a failure is shown. It blocks a second load or exchange, and render reads it
         * to disable action buttons.
         */
        boolean busy;
        /**
         * Only one transient dialog is kept; transientDismiss is its pending auto-dismiss
         * callback, so a newer message can cancel it.
         */
        Dialog transientDialog;
        Runnable transientDismiss;

        StablePage(Activity activity, ApiClient api, ExecutorService io, Handler main) {
            this.activity = activity; this.api = api; this.io = io; this.main = main;
        }

        /**
         * Builds the shared layout as heading, status, then host inside a filling ScrollView.
         * Subclasses later insert extra header views into content by index, so those indexes count
         * against this child order.
         */
        View scaffold(String title) {
            content = Ui.column(activity);
            content.setBackgroundColor(Ui.BG);
            int pad = dp(16);
            content.setPadding(pad, dp(20), pad, dp(136));
            TextView heading = text(title, 29, Ui.TEXT);
            heading.setPadding(dp(2), 0, 0, dp(12));
            heading.setContentDescription(title + "页面");
            content.addView(heading, match());
            status = text("加载中…", 12, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, dp(8), 0, dp(12));
            content.addView(status, match());
            host = Ui.column(activity);
            content.addView(host, match());
            scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Ui.BG);
            scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
            return scroll;
        }

        /**
         * Every posted result and ticker checks this, so work that finishes after the page is
         * removed touches no views.
         */
        boolean live() { return scroll != null && scroll.getParent() != null && scroll.isAttachedToWindow(); }

        /** Run work on the executor without allowing a worker failure to terminate the app. */
        void executeSafely(final Runnable task) {
            // A null task is dropped without any report.
            if (task == null) return;
            // Catches both a failure inside the task on the worker and a failure to submit it,
            // such as a rejected execution from a shut-down executor. Either one is reported
            // through postWorkerFailure and does not propagate.
            try {
                io.execute(new Runnable() {
                    @Override public void run() {
                        try { task.run(); }
                        catch (Throwable ignored) { postWorkerFailure(); }
                    }
                });
            } catch (Throwable ignored) { postWorkerFailure(); }
        }

        /**
         * Hops to the main thread because failure touches views. The message is shown only if the
         * page is still attached, and a failing post is ignored.
         */
        void postWorkerFailure() {
            try {
                main.post(new Runnable() {
                    @Override public void run() {
                        if (live()) failure("页面任务已安全停止，请重新加载");
                    }
                });
            } catch (Throwable ignored) {}
        }

        /**
         * Clears busy so buttons and loads work again, then shows the message both in the status
         * line and as a transient dialog. A null or blank message is replaced by a generic
         * load-failure text.
         */
        void failure(String message) {
            busy = false;
            message = message == null || message.trim().length() == 0 ? "加载失败，请稍后重试" : message;
            status.setText(message);
            transientMessage(message);
        }

        /** Render into a staging layout and swap it in only if rendering succeeded; otherwise keep the current content visible. */
        void guardRender(Runnable action) {
            // Relies on render methods writing into whatever host currently points to. host points
            // at a fresh staging column while action runs. On success the staging column becomes
            // the single child of the live host; on an exception the old children stay as they
            // were.
            if (action == null || host == null) return;
            final LinearLayout live = host;
            final LinearLayout staging = Ui.column(activity);
            host = staging;
            boolean rendered = true;
            try { action.run(); }
            catch (Throwable ignored) { rendered = false; }
            // host must be restored before the swap so that showRetry and the next guardRender
            // target the live column again.
            host = live;
            if (rendered) {
                try {
                    // The new content starts transparent and dp(7) lower, then animates to full
                    // opacity and rest over 310 ms.
                    staging.setAlpha(0f); staging.setTranslationY(dp(7));
                    live.removeAllViews(); live.addView(staging, match());
                    staging.animate().alpha(1f).translationY(0f).setDuration(310)
                        .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f)).start();
                    status.setVisibility(View.GONE);
                } catch (Throwable ignored) {
                    // If the swap itself throws, the live host is left holding only a retry button
                    // that calls reload.
                    try {
                        live.removeAllViews();
                        Button retry = button("重新加载", true);
                        retry.setOnClickListener(safeClick(new View.OnClickListener() {
                            @Override public void onClick(View view) { reload(); }
                        }));
                        live.addView(retry, new LinearLayout.LayoutParams(-1, dp(48)));
                    } catch (Throwable ignoredAgain) {}
                }
            } else {
                // When rendering fails, the status line briefly shows a notice that the current
                // content was kept, and hides again after 1800 ms.
                try {
                    status.setText("内容更新未完成，已保留当前画面");
                    status.setVisibility(View.VISIBLE);
                    main.postDelayed(new Runnable() {
                        @Override public void run() { if (status != null) status.setVisibility(View.GONE); }
                    }, 1800L);
                } catch (Throwable ignored) {}
            }
        }

        TextView text(String value, float sp, int color) {
            TextView view = Ui.text(activity, value == null ? "" : value, sp, color);
            view.setLineSpacing(0, 1.12f);
            return view;
        }
        Button button(String label, boolean primary) {
            Button b = Ui.button(activity, label, primary);
            b.setTextSize(13);
            b.setMinHeight(0);
            b.setMinimumHeight(0);
            NativeMotion.press(b, .965f);
            return b;
        }

        /**
         * Wraps a listener with a per-wrapper debounce and an exception guard. Each wrapper keeps
         * its own lastClickAt. Taps at 1000 ms and 1200 ms run once, and a third tap at 1400 ms
         * runs again because it is 400 ms after the last accepted tap.
         */
        View.OnClickListener safeClick(final View.OnClickListener action) {
            return new View.OnClickListener() {
                long lastClickAt;
                @Override public void onClick(View view) {
                    long now = SystemClock.uptimeMillis();
                    if (now - lastClickAt < 320L) return;
                    lastClickAt = now;
                    try {
                        if (action != null) action.onClick(view);
                    } catch (Throwable ignored) {
                        // A throwing click handler clears busy so the page does not stay locked,
                        // and the status line is forced visible with a stopped-operation notice.
                        busy = false;
                        if (status != null) {
                            status.setText("操作已安全停止，请稍后重试");
                            status.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
        }

        LinearLayout panel() {
            LinearLayout panel = Ui.column(activity); int pad = dp(14); panel.setPadding(pad, pad, pad, pad);
            panel.setBackground(Ui.bordered(Color.rgb(14, 16, 22), Color.argb(92, 188, 194, 218), 20, activity));
            return panel;
        }

        /** Maps named rarities to frame codes; other values pass through and C is only a fallback. */
        String frameRarity(String rarity) {
            // "稀有" gives "A", and null or empty gives "C". An unmapped code such as "B" is
            // returned trimmed and otherwise unchanged.
            rarity = rarity == null ? "" : rarity.trim();
            if ("永恒".equals(rarity)) return "X";
            if ("甄选".equals(rarity)) return "SS";
            if ("神话".equals(rarity)) return "S+";
            if ("稀有".equals(rarity)) return "A";
            if ("普通".equals(rarity) || "经典".equals(rarity)) return "C";
            return rarity.length() == 0 ? "C" : rarity;
        }

        /**
         * Places a CardMediaView inside a RarityFrameLayout, inset dp(3) on every side. A null
         * image becomes "" and a null media type becomes "image"; 520 and autoPlay are passed
         * through as given.
         */
        View framedMedia(String image, String mediaType, boolean animated, String rarity, boolean autoPlay) {
            RarityFrameLayout frame = new RarityFrameLayout(activity);
            frame.setRarity(frameRarity(rarity));
            CardMediaView view = new CardMediaView(activity, 10);
            view.bind(image == null ? "" : image, mediaType == null ? "image" : mediaType, animated, 520, autoPlay);
            int inset = dp(3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.setMargins(inset, inset, inset, inset);
            frame.addView(view, params);
            return frame;
        }

        /** Shows a static image, or a text cover for video media or a missing image. */
        View framedStaticMedia(String image, String mediaType, String rarity) {
            // The media type is trimmed and lowercased, so "Video" and " video " both take the
            // cover branch. That branch also handles a null or blank image URL.
            RarityFrameLayout frame = new RarityFrameLayout(activity);
            frame.setRarity(frameRarity(rarity));
            String kind = mediaType == null ? "image" : mediaType.trim().toLowerCase(Locale.ROOT);
            int inset = dp(3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.setMargins(inset, inset, inset, inset);
            if ("video".equals(kind) || image == null || image.trim().length() == 0) {
                TextView cover = text("video".equals(kind) ? "动态皮肤" : "预览加载中", 10, Ui.MUTED);
                cover.setGravity(Gravity.CENTER);
                cover.setBackgroundColor(Ui.CARD_3);
                frame.addView(cover, params);
            } else {
                RemoteImageView view = new RemoteImageView(activity);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.bind(image, 520);
                frame.addView(view, params);
            }
            return frame;
        }

        /**
         * Adds the same bottom title strip as framedCard, on the static frame. The cast holds
         * because framedStaticMedia always returns a RarityFrameLayout.
         */
        View framedStaticCard(String image, String mediaType, String rarity, String title) {
            RarityFrameLayout frame = (RarityFrameLayout) framedStaticMedia(image, mediaType, rarity);
            TextView label = text(title == null ? "" : title, 9.5f, Ui.TEXT);
            label.setSingleLine(true); label.setGravity(Gravity.CENTER); int pad = dp(5); label.setPadding(pad, pad, pad, pad);
            label.setBackground(Ui.bordered(Color.argb(224, 10, 11, 17), 0, 8, activity));
            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            int side = dp(4); labelLp.setMargins(side, 0, side, side);
            frame.addView(label, labelLp);
            return frame;
        }

        /**
         * Lays a single-line title strip over the bottom of the media, with dp(4) margins at the
         * sides and bottom. The cast holds because framedMedia always returns a RarityFrameLayout.
         */
        View framedCard(String image, String mediaType, boolean animated, String rarity, String title, boolean autoPlay) {
            RarityFrameLayout frame = (RarityFrameLayout) framedMedia(image, mediaType, animated, rarity, autoPlay);
            TextView label = text(title == null ? "" : title, 9.5f, Ui.TEXT);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            int pad = dp(5);
            label.setPadding(pad, pad, pad, pad);
            label.setBackground(Ui.bordered(Color.argb(224, 10, 11, 17), 0, 8, activity));
            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            int side = dp(4); labelLp.setMargins(side, 0, side, side);
            frame.addView(label, labelLp);
            return frame;
        }

        /**
         * Subtracts dp(44 + 6 per gap between columns) from the screen width and splits the rest
         * evenly. The height is 1.5 times the column width for portrait cells and 0.5625 times for
         * landscape cells, never below dp(88) or dp(70). With four columns and 800 px left, each
         * column is 200 px wide and a portrait cell is 300 px tall.
         */
        int gridCardHeight(int columns, boolean landscape) {
            int usable = activity.getResources().getDisplayMetrics().widthPixels - dp(44 + Math.max(0, columns - 1) * 6);
            float width = Math.max(1, usable) / (float) Math.max(1, columns);
            int minimum = dp(landscape ? 70 : 88);
            return Math.max(minimum, Math.round(width * (landscape ? .5625f : 1.5f)));
        }

        /** Show brief non-blocking feedback that dismisses itself and leaves the page content intact. */
        void transientMessage(String message) {
            // Nothing is shown for a blank message or while the activity is finishing.
            if (message == null || message.trim().length() == 0 || activity.isFinishing()) return;
            try {
                // Cancels the previous message's timer and closes its dialog, so only the newest
                // message is on screen and an old timer cannot close the new one early.
                if (transientDismiss != null) main.removeCallbacks(transientDismiss);
                if (transientDialog != null && transientDialog.isShowing()) transientDialog.dismiss();
                final Dialog dialog = Ui.dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                TextView label = text(message.trim(), 13, Ui.TEXT);
                label.setGravity(Gravity.CENTER);
                label.setPadding(dp(20), dp(16), dp(20), dp(16));
                label.setBackground(Ui.bordered(Color.argb(247, 20, 22, 30), Color.argb(92, 225, 230, 244), 18, activity));
                dialog.setContentView(label);
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The window is neither touchable nor focusable, so taps pass through to the
                    // page and the dialog never takes input focus. Dim is set to zero.
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    window.setDimAmount(0f);
                    window.setGravity(Gravity.CENTER);
                    // The width is the screen width less dp(36), capped at dp(390).
                    int maxWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(36), dp(390));
                    window.setLayout(maxWidth, -2);
                }
                transientDialog = dialog;
                transientDismiss = new Runnable() {
                    @Override public void run() {
                        try { if (dialog.isShowing()) dialog.dismiss(); }
                        catch (Throwable ignored) {}
                        // Clears the field only if no newer dialog has replaced this one in the
                        // meantime.
                        if (transientDialog == dialog) transientDialog = null;
                    }
                };
                // Each message stays 2500 ms unless a newer one replaces it.
                main.postDelayed(transientDismiss, 2500L);
            } catch (Throwable ignored) {}
        }
        /**
         * Adds an empty full-width spacer of the given height to parent.
         */
        void gap(ViewGroup parent, int dp) { parent.addView(new View(activity), new ViewGroup.LayoutParams(-1, dp(dp))); }
        int dp(int v) { return Ui.dp(activity, v); }
        static LinearLayout.LayoutParams match() { return new LinearLayout.LayoutParams(-1, -2); }

        /**
         * Wraps child in a non-filling ScrollView inside a dimmed, titleless dialog that closes on
         * an outside touch. The window is configured after show(), with a width of the screen
         * width less dp(24), capped at dp(420). Callers still append views to child after this
         * returns, as the close buttons show.
         */
        Dialog dialog(LinearLayout child) {
            Dialog dialog = Ui.dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(true);
            ScrollView scr = new ScrollView(activity); scr.setFillViewport(false);
            scr.addView(child, new ViewGroup.LayoutParams(-1, -2)); dialog.setContentView(scr); dialog.show();
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setDimAmount(.78f); w.setGravity(Gravity.CENTER);
                int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(24), dp(420));
                w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            Ui.dialogEnter(child);
            return dialog;
        }

        /**
         * Returns a padded, bordered column that already holds a heading; callers append content
         * and then pass it to dialog.
         */
        LinearLayout dialogShell(String title) {
            LinearLayout shell = Ui.column(activity); shell.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 24, activity));
            int pad = dp(18); shell.setPadding(pad, pad, pad, pad);
            TextView heading = text(title, 20, Ui.TEXT); heading.setPadding(0, 0, 0, dp(12)); shell.addView(heading, match()); return shell;
        }
        abstract void reload();
    }

    /** Skin shop: per-grade horizontal preview rails with random skin exchange; rail scroll offsets are remembered. */
    private static final class SkinPage extends StablePage {
        /**
         * state is the last loaded shop snapshot and is changed in place after exchanges; balance
         * is the shard counter shown above the status line.
         */
        SkinShopState state; TextView balance;
        /**
         * Stores scroll offsets keyed by pool grade for the page's lifetime, so each rail returns
         * to its position after a re-render. Pools that share a grade share one offset.
         */
        final Map<String, Integer> railOffsets = new HashMap<String, Integer>();
        SkinPage(Activity a, ApiClient c, ExecutorService io, Handler h) { super(a, c, io, h); }
        /**
         * Inserts the balance box at index 1, between heading and status, with a dp(18) gap below
         * it.
         */
        View build() { View v = scaffold("皮肤商店"); balance = text("—  灵异碎片", 16, Ui.TEXT); balance.setGravity(Gravity.CENTER);
            balance.setBackground(Ui.bordered(Color.rgb(18, 19, 26), Color.argb(104, 218, 221, 236), 17, activity));
            balance.setPadding(dp(12), dp(12), dp(12), dp(12)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(54)); lp.bottomMargin = dp(18);
            content.addView(balance, 1, lp); return v; }
        /**
         * Does nothing while another request runs. On success it replaces state, updates the
         * balance and re-renders. On a null or failed result it shows the failure and replaces the
         * content with a retry button.
         */
        void load() { if (!busy) { busy = true; status.setText("正在同步皮肤商店…");
            executeSafely(new Runnable() { ApiClient.Result r; @Override public void run() {
                // Any exception from the API call leaves r null, and the main-thread branch treats
                // that as a failure.
                try { r = api.skinShopState(); } catch (Throwable ignored) {}
                final ApiClient.Result f = r;
                main.post(new Runnable() { @Override public void run() {
                    if (!live()) return; busy = false;
                    if (f != null && f.ok && f.data != null) { state = (SkinShopState)f.data; status.setText("");
                        balance.setText(state.shards + "  灵异碎片"); guardRender(new Runnable() { @Override public void run() { render(); } }); }
                    else { failure(f == null ? "皮肤商店加载失败" : f.message); showRetry(); }
                }}); }}); } }
        /**
         * Bypasses guardRender and writes straight into the live host, which removes the last
         * rendered content.
         */
        void showRetry() { host.removeAllViews(); Button b = button("重新加载", true); b.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { load(); } }));
            host.addView(b, new LinearLayout.LayoutParams(-1, dp(48))); }
        /**
         * Renders one section per non-null pool: a header with grade and cost, a horizontal rail
         * of previews, then a footer with the unowned count and an exchange button. A null or
         * empty pool list renders only a notice.
         */
        void render() { host.removeAllViews(); if (state == null || state.pools == null || state.pools.isEmpty()) {
            host.addView(text("暂无可兑换皮肤", 13, Ui.MUTED), match()); return; }
            for (int p = 0; p < state.pools.size(); p++) { final SkinShopPool pool = state.pools.get(p); if (pool == null) continue;
                LinearLayout section = Ui.column(activity); section.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout head = Ui.row(activity); head.setGravity(Gravity.CENTER_VERTICAL);
                head.addView(text(pool.grade + "皮肤", 16, Ui.TEXT), new LinearLayout.LayoutParams(0, -2, 1f));
                head.addView(text(pool.cost + " 碎片", 11, Ui.MUTED)); section.addView(head, match());
                // Frames are dp(108) wide and 1.5 times as tall. The rail height adds dp(19) to
                // hold the row's top padding of 10 and bottom padding of 9.
                int frameW = dp(108); int gap = dp(8); int frameH = Math.round(frameW * 1.5f);
                SkinRail scroll = new SkinRail(pool.grade, frameW + gap);
                LinearLayout row = Ui.row(activity); row.setPadding(dp(1), dp(10), dp(28), dp(9));
                int count = pool.previews == null ? 0 : pool.previews.size(); for (int i = 0; i < count; i++) {
                    final SkinShopPreview preview = pool.previews.get(i); if (preview == null) continue;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(frameW, frameH); lp.leftMargin = gap / 2; lp.rightMargin = gap / 2;
                    row.addView(preview(preview, true), lp); }
                if (count == 0) row.addView(text("该区域暂无皮肤", 12, Ui.MUTED));
                scroll.addView(row, new ViewGroup.LayoutParams(-2, dp(19) + frameH)); section.addView(scroll, new LinearLayout.LayoutParams(-1, dp(19) + frameH));
                // restoreOffset posts its scroll, so it runs after this rail has been laid out
                // with its children.
                scroll.restoreOffset(); LinearLayout foot = Ui.row(activity); foot.setGravity(Gravity.CENTER_VERTICAL);
                foot.addView(text("未拥有 " + pool.remaining + " 款", 11, Ui.MUTED), new LinearLayout.LayoutParams(0, -2, 1f));
                // Chooses the label in order: all owned when remaining is zero or less, else too
                // few shards when the balance is below cost, else random exchange. The button is
                // enabled only when none of these blocks and no request is in flight.
                Button buy = button(pool.remaining <= 0 ? "已全部拥有" : state.shards < pool.cost ? "碎片不足" : "随机兑换", true);
                buy.setEnabled(!busy && pool.remaining > 0 && state.shards >= pool.cost); buy.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { exchange(pool); } }));
                foot.addView(buy, new LinearLayout.LayoutParams(dp(124), dp(44))); section.addView(foot, match()); host.addView(section, match());
                // A spacer goes only between sections, never after the last one.
                if (p + 1 < state.pools.size()) gap(host, 11); } }

        /** Horizontal rail that claims horizontal drags from the page and remembers its scroll offset per grade. */
        final class SkinRail extends HorizontalScrollView {
            /**
             * horizontal latches once a drag is judged horizontal and resets on each new down
             * event.
             */
            final String key; final int stride; float downX, downY; boolean horizontal;
            /**
             * Saves the offset only while the rail is attached, because onDetachedFromWindow saves
             * it on its own. Each saved position is followed by CardMediaView.rebalanceNow.
             */
            final Runnable remember = new Runnable() { @Override public void run() { if (isAttachedToWindow()) { railOffsets.put(key, Math.max(0, getScrollX())); CardMediaView.rebalanceNow(); } } };
            SkinRail(String key, int stride) { super(activity); this.key = key == null ? "" : key; this.stride = Math.max(1, stride); setHorizontalScrollBarEnabled(false); setFillViewport(false); setSmoothScrollingEnabled(false); setClipToPadding(false); setOverScrollMode(OVER_SCROLL_NEVER); setBackgroundColor(Color.TRANSPARENT); }
            /**
             * Both the intercept and touch handlers call this, so the state updates whichever one
             * receives the event. A move counts as horizontal once horizontal travel exceeds dp(7)
             * and 1.12 times the vertical travel: 30 px across and 20 px down qualifies, since 30
             * > 22.4. From then on the parent is asked not to intercept. Up or cancel releases the
             * parent and schedules remember, 320 ms after an up and at once after a cancel.
             */
            private void track(MotionEvent event) { if (event == null) return; int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) { removeCallbacks(remember); downX = event.getRawX(); downY = event.getRawY(); horizontal = false; }
                else if (action == MotionEvent.ACTION_MOVE) { float dx = Math.abs(event.getRawX() - downX), dy = Math.abs(event.getRawY() - downY);
                    if (!horizontal && dx > dp(7) && dx > dy * 1.12f) horizontal = true; if (horizontal && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); removeCallbacks(remember); postDelayed(remember, action == MotionEvent.ACTION_UP ? 320L : 0L); } }
            /**
             * Returns the normal result; track only watches the events.
             */
            @Override public boolean onInterceptTouchEvent(MotionEvent event) { track(event); return super.onInterceptTouchEvent(event); }
            @Override public boolean onTouchEvent(MotionEvent event) { track(event); return super.onTouchEvent(event); }
            /**
             * A re-render removes the old rail only after the new one has posted its restore, so
             * this save happens first and hands the latest offset to the new rail with the same
             * key.
             */
            @Override protected void onDetachedFromWindow() { removeCallbacks(remember); railOffsets.put(key, getScrollX()); super.onDetachedFromWindow(); }
            /**
             * An offset of zero is not restored, which leaves the rail at its start.
             */
            void restoreOffset() { post(new Runnable() { @Override public void run() { Integer offset = railOffsets.get(key); if (offset != null && offset > 0) { scrollTo(offset, 0); CardMediaView.rebalanceNow(); } } }); }
        }

        /**
         * An owned preview shows the owned label in place of the card name and is drawn at 48%
         * opacity. A tap opens the preview dialog either way.
         */
        View preview(final SkinShopPreview preview, boolean compact) { View card = framedCard(preview.image, preview.mediaType, preview.animated, preview.grade, preview.owned ? "已拥有" : preview.cardName, true);
            card.setAlpha(preview.owned ? .48f : 1f); NativeMotion.press(card, .972f); card.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { showReward(preview, "皮肤预览"); } })); return card; }
        /**
         * Re-renders with busy already true, so every exchange button is disabled while the
         * request runs. The token is read on the main thread before the worker starts.
         */
        void exchange(final SkinShopPool pool) { if (busy || state == null) return; busy = true; status.setText("兑换中…"); guardRender(new Runnable() { @Override public void run() { render(); } });
            final String token = state.token;
            executeSafely(new Runnable() { ApiClient.Result r; @Override public void run() { try { r = api.exchangeSkin(pool.grade, token); } catch (Throwable ignored) {}
                final ApiClient.Result f = r; main.post(new Runnable() { @Override public void run() { if (!live()) return; busy = false;
                    // On success the shard balance comes from the server result, while remaining
                    // is decremented locally and never drops below zero. Any preview whose id
                    // matches the awarded skin is marked owned, so the next render dims it.
                    if (f != null && f.ok && f.data != null) { SkinShopResult result = (SkinShopResult) f.data; state.shards = result.shards; pool.remaining = Math.max(0, pool.remaining - 1);
                        if (result.skin != null && pool.previews != null) for (SkinShopPreview p : pool.previews) if (p != null && p.id == result.skin.id) p.owned = true;
                        balance.setText(state.shards + "  灵异碎片"); status.setText(result.message == null ? "兑换成功" : result.message); transientMessage(result.message == null ? "兑换成功" : result.message); guardRender(new Runnable() { @Override public void run() { render(); } });
                        // After this, the failure branch also re-renders, which re-enables the
                        // buttons now that busy is false.
                        if (result.skin != null) showReward(result.skin, "获得皮肤"); }
                    else { failure(f == null ? "兑换失败，请稍后重试" : f.message); guardRender(new Runnable() { @Override public void run() { render(); } }); }
                }}); }}); }
        /**
         * Builds a borderless shell holding a dp(210) by dp(315) card and a caption of card name,
         * grade and skin name, then shows it in a dialog before the flip plays.
         */
        void showReward(SkinShopPreview preview, String headline) { LinearLayout shell = Ui.column(activity); shell.setGravity(Gravity.CENTER); shell.setPadding(dp(4), dp(4), dp(4), dp(4)); shell.setBackgroundColor(Color.TRANSPARENT); View card = framedCard(preview.image, preview.mediaType, preview.animated, preview.grade, preview.cardName, true); LinearLayout.LayoutParams art = new LinearLayout.LayoutParams(dp(210), dp(315)); art.gravity = Gravity.CENTER_HORIZONTAL; shell.addView(card, art);
            // The card starts turned 76 degrees, invisible, at 91% scale and dp(10) lower. The
            // animation is posted to the card's queue and settles over 540 ms while the flip sound
            // plays.
            TextView meta = text(preview.cardName + "\n" + preview.grade + "皮肤 · " + preview.name, 11, GOLD); meta.setGravity(Gravity.CENTER); meta.setPadding(dp(4), dp(10), dp(4), dp(9)); shell.addView(meta, match()); final Dialog dialog = dialog(shell); card.setCameraDistance(dp(1800)); card.setRotationY(76f); card.setAlpha(0f); card.setScaleX(.91f); card.setScaleY(.91f); card.setTranslationY(dp(10)); card.post(new Runnable() { @Override public void run() { card.animate().rotationY(0f).alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(540).setInterpolator(new PathInterpolator(.16f, 1f, .3f, 1f)).start(); } }); YgzAudio.play(activity, "sfx_card_flip");
            // The close button is appended after the dialog is shown, and it still appears because
            // the shell is already the dialog's content.
            Button close = button("关闭", false); close.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } })); shell.addView(close, new LinearLayout.LayoutParams(-1, dp(46))); }
        @Override void reload() { load(); }
    }

    /**
     * Pages through shard shop options, twelve per page, and keeps each preview cycling while the card is visible.
     */
    private static final class ShardPage extends StablePage {
        /**
         * page is the zero-based page index and is clamped on every render; previewTickerStarted
         * stops a second ticker chain from being scheduled.
         */
        private static final int PAGE_SIZE = 12; ShardShopState state; TextView balance; int page; boolean previewTickerStarted;
        /**
         * Holds the carousels of the page currently rendered. render clears it, so only the
         * visible cards keep cycling.
         */
        final ArrayList<PreviewCarousel> previewCarousels = new ArrayList<PreviewCarousel>(); final Random random = new Random();
        /**
         * Fires every 2800 ms and skips advancing while a request runs or before state loads. Once
         * the page detaches it stops and clears its flag, so a later startPreviewTicker can
         * schedule it again.
         */
        final Runnable previewTicker = new Runnable() { @Override public void run() { if (!live()) { previewTickerStarted = false; return; } if (!busy && state != null) advancePreviews(); main.postDelayed(this, 2800L); } };
        ShardPage(Activity a, ApiClient c, ExecutorService io, Handler h) { super(a, c, io, h); }
        /**
         * Uses the same balance box as the skin page, inserted at index 1.
         */
        View build() { View v = scaffold("碎片商店"); balance = text("—  灵异碎片", 16, Ui.TEXT); balance.setGravity(Gravity.CENTER);
            balance.setBackground(Ui.bordered(Color.rgb(18, 19, 26), Color.argb(104, 218, 221, 236), 17, activity));
            balance.setPadding(dp(12), dp(12), dp(12), dp(12)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(54)); lp.bottomMargin = dp(18); content.addView(balance, 1, lp); return v; }
        /**
         * Each successful load returns to the first page and starts the ticker if it is not
         * already running.
         */
        void load() { if (!busy) { busy = true; status.setText("正在同步碎片商店…"); executeSafely(new Runnable() { ApiClient.Result r; @Override public void run() { try { r = api.shardShopState(); } catch (Throwable ignored) {} final ApiClient.Result f = r;
            main.post(new Runnable() { @Override public void run() { if (!live()) return; busy = false; if (f != null && f.ok && f.data != null) { state = (ShardShopState)f.data; page = 0; balance.setText(state.shards + "  灵异碎片"); status.setText(""); guardRender(new Runnable() { @Override public void run() { render(); } }); startPreviewTicker(); }
                else { failure(f == null ? "碎片商店加载失败" : f.message); showRetry(); } }}); }}); } }
        void startPreviewTicker() { if (previewTickerStarted) return; previewTickerStarted = true; main.postDelayed(previewTicker, 2800L); }
        /**
         * Iterates over a copy, so the list can change during an advance.
         */
        void advancePreviews() { for (PreviewCarousel carousel : new ArrayList<PreviewCarousel>(previewCarousels)) if (carousel != null) carousel.advance(); }
        void showRetry() { host.removeAllViews(); Button b = button("重新加载", true); b.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { load(); } })); host.addView(b, new LinearLayout.LayoutParams(-1, dp(48))); }
        void render() { host.removeAllViews(); previewCarousels.clear(); if (state == null || state.options == null || state.options.isEmpty()) { host.addView(text("暂无可兑换卡牌", 13, Ui.MUTED), match()); return; }
            // The page count is the ceiling of total over 12, and at least 1. With 25 options
            // there are 3 pages; a stored page of 5 is clamped to 2, which shows only index 24.
            int total = state.options.size(); int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE); page = Math.max(0, Math.min(page, pages - 1)); int from = page * PAGE_SIZE, to = Math.min(total, from + PAGE_SIZE);
            // Places two cells per row. An odd last row gets an empty placeholder View, so the
            // real card keeps half the width.
            for (int i = from; i < to; i += 2) { LinearLayout row = Ui.row(activity); row.setGravity(Gravity.TOP); for (int c = 0; c < 2; c++) { int idx = i + c; View item = idx < to ? optionCard(state.options.get(idx)) : new View(activity); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); if (c > 0) lp.leftMargin = dp(10); row.addView(item, lp); } host.addView(row, match()); if (i + 2 < to) gap(host, 10); }
            // The page buttons re-render through guardRender and scroll back to the top. next
            // recomputes the page count from the current options rather than using the count from
            // this render.
            if (pages > 1) { gap(host, 12); LinearLayout pager = Ui.row(activity); pager.setGravity(Gravity.CENTER); Button prev = button("上一页", false); prev.setEnabled(page > 0); prev.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { if (page > 0) { page--; guardRender(new Runnable() { @Override public void run() { render(); } }); scroll.smoothScrollTo(0, 0); } } })); TextView count = text((page + 1) + " / " + pages, 11, Ui.MUTED); count.setGravity(Gravity.CENTER); Button next = button("下一页", false); next.setEnabled(page + 1 < pages); next.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { int n = Math.max(1, (state.options.size() + PAGE_SIZE - 1) / PAGE_SIZE); if (page + 1 < n) { page++; guardRender(new Runnable() { @Override public void run() { render(); } }); scroll.smoothScrollTo(0, 0); } } }));
                pager.addView(prev, new LinearLayout.LayoutParams(0, dp(44), 1f)); pager.addView(count, new LinearLayout.LayoutParams(dp(72), dp(44))); pager.addView(next, new LinearLayout.LayoutParams(0, dp(44), 1f)); host.addView(pager, match()); } }

        /**
         * A null option gives an empty View. The media area is dp(104) by dp(156), and its
         * carousel is registered for the ticker.
         */
        View optionCard(final ShardShopOption option) { if (option == null) return new View(activity);
            LinearLayout card = Ui.column(activity); card.setGravity(Gravity.CENTER); card.setPadding(dp(10), dp(12), dp(10), dp(11));
            card.setBackground(Ui.bordered(Color.rgb(14, 15, 21), Color.argb(86, 224, 226, 238), 18, activity)); FrameLayout mediaHost = new FrameLayout(activity);
            PreviewCarousel carousel = new PreviewCarousel(mediaHost, option); carousel.showInitial(); previewCarousels.add(carousel); card.addView(mediaHost, new LinearLayout.LayoutParams(dp(104), dp(156)));
            TextView meta = text((option.rarity == null ? "" : option.rarity) + " · " + option.cost + " 灵异碎片", 10, Ui.MUTED); meta.setGravity(Gravity.CENTER); meta.setPadding(0, dp(8), 0, 0); card.addView(meta, new LinearLayout.LayoutParams(-1, dp(25)));
            // Enabled only with enough shards and no request in flight; state is non-null here
            // because render returns early without it.
            Button exchange = button(state.shards < option.cost ? "碎片不足" : "兑换", true); exchange.setEnabled(!busy && state.shards >= option.cost); exchange.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { exchange(option); } })); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(42)); lp.topMargin = dp(8); card.addView(exchange, lp); return card; }

        /** Cross-fades between randomly chosen previews of one option, keeping the next one stacked underneath. */
        private final class PreviewCarousel {
            /**
             * currentView is the visible preview and queuedView is the next one, prepared at zero
             * opacity; queuedIndex is -1 when nothing is queued.
             */
            final ShardShopOption option; final FrameLayout artHost; View currentView, queuedView; int index, queuedIndex = -1;
            /**
             * Starts at a random preview when there are at least two, otherwise at 0.
             */
            PreviewCarousel(FrameLayout artHost, ShardShopOption option) { this.artHost = artHost; this.option = option; int count = option != null && option.previews != null ? option.previews.size() : 0; index = count > 1 ? random.nextInt(count) : 0; }
            void showInitial() { artHost.removeAllViews(); currentView = previewView(index); artHost.addView(currentView, new FrameLayout.LayoutParams(-1, -1)); queueNext(); }
            /**
             * Clamps the index into range. An option with no previews gets an empty image frame
             * with autoplay off, using C when the option itself is null.
             */
            View previewView(int i) { CardItem preview = option != null && option.previews != null && !option.previews.isEmpty() ? option.previews.get(Math.max(0, Math.min(i, option.previews.size() - 1))) : null; return preview == null ? framedMedia("", "image", false, option == null ? "C" : option.rarity, false) : framedMedia(preview.image, preview.mediaType, preview.animated, option.rarity, true); }
            /**
             * Picks any index except the current one: with 4 previews and index 2, random values
             * 0, 1 and 2 give 3, 0 and 1. The queued view is added after the current one,
             * transparent, at 94% scale and turned -8 degrees. Nothing is queued with fewer than
             * two previews, or when the host has no parent and nothing is shown yet.
             */
            void queueNext() { int count = option != null && option.previews != null ? option.previews.size() : 0; if (count < 2 || artHost.getParent() == null && currentView == null) return; queuedIndex = (index + 1 + random.nextInt(count - 1)) % count; queuedView = previewView(queuedIndex); queuedView.setAlpha(0f); queuedView.setScaleX(.94f); queuedView.setScaleY(.94f); queuedView.setRotationY(-8f); artHost.addView(queuedView, new FrameLayout.LayoutParams(-1, -1)); }
            /**
             * Skips when there are fewer than two previews or the host has no parent. The outgoing
             * view fades, shrinks and turns 8 degrees over 190 ms, while the incoming view grows
             * to full size over 390 ms.
             */
            void advance() { int count = option != null && option.previews != null ? option.previews.size() : 0; if (count < 2 || artHost.getParent() == null) return; if (queuedView == null) queueNext(); final View outgoing = currentView, incoming = queuedView; final int nextIndex = queuedIndex; if (incoming == null) return; if (outgoing != null) { outgoing.animate().cancel(); outgoing.animate().alpha(0f).scaleX(.94f).scaleY(.94f).rotationY(8f).setDuration(190L).setInterpolator(new PathInterpolator(.4f, 0f, 1f, 1f)).start(); }
                // When the incoming animation ends, the outgoing view is removed, the incoming one
                // becomes current and the next view is queued. If the host lost its parent by
                // then, nothing changes.
                incoming.animate().cancel(); incoming.animate().alpha(1f).scaleX(1f).scaleY(1f).rotationY(0f).setDuration(390L).setInterpolator(new PathInterpolator(.16f, 1f, .3f, 1f)).withEndAction(new Runnable() { @Override public void run() { if (artHost.getParent() == null) return; if (outgoing != null && outgoing.getParent() == artHost) artHost.removeView(outgoing); currentView = incoming; index = nextIndex; queuedView = null; queuedIndex = -1; queueNext(); } }).start(); }
        }
        /**
         * Locks the page like the skin exchange: busy is set and the page re-rendered to disable
         * buttons before the request, and the token is read before the worker runs.
         */
        void exchange(final ShardShopOption option) { if (busy || state == null) return; busy = true; status.setText("兑换中…"); guardRender(new Runnable() { @Override public void run() { render(); } });
            final String token = state.token;
            executeSafely(new Runnable() { ApiClient.Result r; @Override public void run() { try { r = api.exchangeShardCard(option.key, token); } catch (Throwable ignored) {}
                final ApiClient.Result f = r; main.post(new Runnable() { @Override public void run() { if (!live()) return; busy = false;
                    // The render below runs after success and failure alike, rebuilding the cards
                    // so button states follow the new balance and busy.
                    if (f != null && f.ok && f.data != null) { ShardShopResult result = (ShardShopResult) f.data; state.shards = result.shards; balance.setText(result.shards + "  灵异碎片"); status.setText(result.message == null ? "兑换成功" : result.message); transientMessage(result.message == null ? "兑换成功" : result.message); if (result.card != null) showCard(result.card); }
                    else failure(f == null ? "兑换失败，请稍后重试" : f.message); guardRender(new Runnable() { @Override public void run() { render(); } }); }}); }}); }
        /**
         * Shows a dp(210) by dp(315) frame with its rarity caption in GOLD below it.
         */
        void showCard(CardItem card) { LinearLayout shell = dialogShell("获得卡牌"); View cardView = framedMedia(card.image, card.mediaType, card.animated, card.rarity, true); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(210), dp(315)); lp.gravity = Gravity.CENTER_HORIZONTAL; shell.addView(cardView, lp);
            // The frame starts edge-on at 90 degrees and turns flat over 460 ms.
            TextView meta = text(card.rarity, 11, GOLD); meta.setGravity(Gravity.CENTER); meta.setPadding(0, dp(9), 0, dp(7)); shell.addView(meta, match()); final Dialog dialog = dialog(shell); cardView.setCameraDistance(dp(1800)); cardView.setRotationY(90f); cardView.post(new Runnable() { @Override public void run() { cardView.animate().rotationY(0f).setDuration(460).start(); } }); YgzAudio.play(activity, "sfx_card_flip");
            Button close = button("关闭", false); close.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } })); shell.addView(close, new LinearLayout.LayoutParams(-1, dp(46))); }
        @Override void reload() { load(); }
    }

    /**
     * Cleaning page: card, item and scene slot grids, a live reward estimate and collect/clear actions.
     */
    private static final class CleaningPage extends StablePage {
        /**
         * state is the raw JSON snapshot from the last load or action. syncedAt and baseReward are
         * captured by markSync and drive the reward estimate and cooldown between syncs.
         */
        JSONObject state; TextView reward, hourly, daily; Button collect, clear; boolean tickerStarted; long syncedAt, baseReward;
        /**
         * Refreshes reward, hourly income and cooldown once a second; it stops and clears its flag
         * when the page detaches.
         */
        final Runnable ticker = new Runnable() { @Override public void run() { if (!live()) { tickerStarted = false; return; } updateMetrics(); main.postDelayed(this, 1000L); } };
        CleaningPage(Activity a, ApiClient c, ExecutorService io, Handler h) { super(a, c, io, h); }
        /**
         * Puts the metrics row at content index 2, the daily line at 3 and the action row at 4,
         * which places them after status and before host. Both action buttons start disabled until
         * state is rendered.
         */
        View build() { View v = scaffold("灵异清扫"); LinearLayout metrics = Ui.row(activity); reward = text("0", 18, GOLD); hourly = text("0", 18, MINT);
            metrics.addView(metric("待领取", reward), new LinearLayout.LayoutParams(0, dp(74), 1f)); LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, dp(74), 1f); hp.leftMargin = dp(8); metrics.addView(metric("每小时", hourly), hp); content.addView(metrics, 2, match());
            daily = text("同步今日状态…", 12, Ui.MUTED); daily.setGravity(Gravity.CENTER); daily.setPadding(0, dp(9), 0, dp(9)); content.addView(daily, 3, match());
            LinearLayout actions = Ui.row(activity); collect = button("领取收益", true); clear = button("清空卡槽", false); collect.setEnabled(false); clear.setEnabled(false); actions.addView(collect, new LinearLayout.LayoutParams(0, dp(46), 1f)); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, dp(46), 1f); ap.leftMargin = dp(8); actions.addView(clear, ap); content.addView(actions, 4, match());
            collect.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View view) { action("collect", 0, 0); } })); clear.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View view) { action("clear", 0, 0); } })); return v; }
        /**
         * Keeps a single ticker chain running at a time.
         */
        void startTicker() { if (tickerStarted) return; tickerStarted = true; main.postDelayed(ticker, 1000L); }
        LinearLayout metric(String label, TextView value) { LinearLayout box = Ui.column(activity); box.setGravity(Gravity.CENTER); box.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 16, activity)); value.setGravity(Gravity.CENTER); box.addView(value, match()); TextView note = text(label, 10, Ui.MUTED); note.setGravity(Gravity.CENTER); note.setPadding(0, dp(4), 0, 0); box.addView(note, match()); return box; }
        /**
         * On success it stores the state, records the sync time and starts the ticker before
         * rendering.
         */
        void load() { if (!busy) { busy = true; status.setText("正在同步清扫状态…"); executeSafely(new Runnable() { ApiClient.Result r; @Override public void run() { try { r = api.cleaningState(); } catch (Throwable ignored) {} final ApiClient.Result f = r;
            main.post(new Runnable() { @Override public void run() { if (!live()) return; busy = false; if (f != null && f.ok && f.data != null) { state = (JSONObject)f.data; markSync(); startTicker(); status.setText(""); guardRender(new Runnable() { @Override public void run() { render(); } }); }
                else { failure(f == null ? "灵异清扫加载失败" : f.message); showRetry(); } }}); }}); } }
        void showRetry() { host.removeAllViews(); Button b = button("重新加载", true); b.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { load(); } })); host.addView(b, new LinearLayout.LayoutParams(-1, dp(48))); }
        /**
         * Must run whenever state is replaced, because both estimates count seconds from syncedAt.
         * A negative or missing currentReward counts as 0.
         */
        void markSync() { syncedAt = SystemClock.uptimeMillis(); baseReward = Math.max(0L, state == null ? 0L : state.optLong("currentReward")); }
        /**
         * In estimatedReward, base 100, hourlyIncome 360 and 50 seconds since sync give 100 + 50 ×
         * 360 / 3600 = 105. With maxStoredReward 104 the shown value is 104, and a cap of 0 means
         * no cap. The code multiplies before dividing, so a unit appears only once a whole one has
         * accrued.
         */
        void updateMetrics() { if (state == null || reward == null) return; reward.setText(String.valueOf(estimatedReward())); hourly.setText(String.valueOf(Math.max(0L, state.optLong("hourlyIncome"))));
            // Collect is enabled only when idle, off cooldown and with a positive estimate. During
            // cooldown its label shows the seconds left.
            if (collect != null) { int cooldown = cooldownLeft(); collect.setText(cooldown > 0 ? "冷却 " + cooldown + "s" : "领取收益"); collect.setEnabled(!busy && cooldown <= 0 && estimatedReward() > 0L); } }
        /**
         * Counts down from the server cooldown in whole seconds since the last sync: 30 s at sync
         * and 12 s later leaves 18.
         */
        private int cooldownLeft() { if (state == null) return 0; long elapsed = Math.max(0L, (SystemClock.uptimeMillis() - syncedAt) / 1000L); return (int) Math.max(0L, state.optInt("collectCooldownRemaining") - elapsed); }
        /** Reward at the last sync plus hourly income accrued since, capped at the stored maximum when one is set. */
        long estimatedReward() { if (state == null) return 0L; long elapsed = Math.max(0L, (SystemClock.uptimeMillis() - syncedAt) / 1000L); long value = baseReward + elapsed * Math.max(0L, state.optLong("hourlyIncome")) / 3600L; long cap = Math.max(0L, state.optLong("maxStoredReward")); return cap > 0L ? Math.min(cap, value) : value; }
        /**
         * The daily line shows the status name, or a default, then the effect percent with a plus
         * sign only when it is positive. Clear is enabled when any slot object has an entry. The
         * three sections render separately, so one failing section does not stop the others.
         */
        void render() { host.removeAllViews(); updateMetrics(); JSONObject dailyStatus = state == null ? null : state.optJSONObject("dailyStatus"); daily.setText((dailyStatus == null ? "今日状态" : dailyStatus.optString("name", "今日状态")) + "  " + (state == null ? "" : state.optDouble("statusEffectPercent", 0) > 0 ? "+" : "") + format(state == null ? 0 : state.optDouble("statusEffectPercent", 0)) + "%"); clear.setEnabled(!busy && occupied() > 0); renderSectionSafely("鬼卡", "cardSlots", "availableCards", "card", 4, 112); renderSectionSafely("道具卡", "itemSlots", "availableItems", "item", 3, 120); renderSectionSafely("场景卡", "sceneSlots", "availableScenes", "scene", 2, 92); }
        /**
         * Replaces a throwing section with a note. Any views that section added to host before it
         * threw, such as its heading, stay in place.
         */
        void renderSectionSafely(String title, String slotsKey, String refKey, String kind, int count, int height) {
            try { section(title, slotsKey, refKey, kind, count, height); }
            catch (Throwable ignored) {
                TextView note = text(title + "暂时无法预览，其他区域仍可正常操作", 11, Ui.MUTED);
                note.setPadding(dp(2), dp(12), 0, dp(8));
                host.addView(note, match());
            }
        }
        /**
         * Counts keys across the three slot objects; a missing object counts as zero.
         */
        int occupied() { if (state == null) return 0; String[] keys = {"cardSlots", "itemSlots", "sceneSlots"}; int n = 0; for (String key : keys) { JSONObject slots = state.optJSONObject(key); if (slots != null) n += slots.length(); } return n; }
        /**
         * Looks slots up by keys "1" to count. An empty slot shows a plus sign and a filled one
         * shows its framed media; both open the selector for that slot with the section's
         * reference list. Cell heights come from gridCardHeight, with landscape used only for
         * scenes.
         */
        void section(String title, String slotsKey, String refKey, final String kind, int count, int cellHeight) { TextView head = text(title, 15, Ui.TEXT); head.setPadding(dp(2), dp(14), 0, dp(7)); host.addView(head, match()); JSONObject slots = state.optJSONObject(slotsKey); final JSONArray refs = state.optJSONArray(refKey); LinearLayout row = Ui.row(activity); row.setGravity(Gravity.TOP); for (int i = 1; i <= count; i++) { final int slot = i; JSONObject item = slots == null ? null : slots.optJSONObject(String.valueOf(slot)); LinearLayout cell = Ui.column(activity); cell.setGravity(Gravity.CENTER); cell.setPadding(0, 0, 0, 0); cell.setBackgroundColor(Color.TRANSPARENT); if (item == null) { cell.setBackground(Ui.bordered(Ui.CARD_2, Ui.DIM, 14, activity)); TextView plus = text("+", 25, Ui.MUTED); plus.setGravity(Gravity.CENTER); cell.addView(plus, new LinearLayout.LayoutParams(-1, 0, 1)); }
                else { String rarity = collectionFrame(item); boolean animated = item.optBoolean("card_media_animated", false) || item.optBoolean("animated", false); cell.addView(framedMedia(item.optString("image", ""), item.optString("media_type", "image"), animated, rarity, true), new LinearLayout.LayoutParams(-1, -1)); } cell.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { selector(kind, slot, refs); } })); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, gridCardHeight(count, "scene".equals(kind)), 1f); lp.leftMargin = dp(3); lp.rightMargin = dp(3); row.addView(cell, lp); } host.addView(row, match()); }
        void selector(final String kind, final int slot, JSONArray refs) {
            LinearLayout shell = dialogShell("card".equals(kind) ? "选择鬼卡" : "item".equals(kind) ? "选择道具卡" : "选择场景卡");
            // The dialog is created after the list is built, so rows reach it through the
            // one-element holder filled in below. A null reference list becomes an empty array,
            // which shows the empty notice.
            final LinearLayout list = Ui.column(activity); final Dialog[] holder = new Dialog[1]; final JSONArray data = refs == null ? new JSONArray() : refs;
            // The list's scroll area has a fixed height of dp(520).
            ScrollView scroll = new ScrollView(activity); scroll.addView(list, new ViewGroup.LayoutParams(-1, -2)); shell.addView(scroll, new LinearLayout.LayoutParams(-1, dp(520))); renderSelectorList(list, data, kind, slot, holder);
            holder[0] = dialog(shell); Button close = button("关闭", false); close.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View v) { if (holder[0] != null) holder[0].dismiss(); } })); shell.addView(close, new LinearLayout.LayoutParams(-1, dp(46))); }
        void renderSelectorList(LinearLayout list, JSONArray refs, final String kind, final int slot, final Dialog[] holder) {
            list.removeAllViews(); int count = refs == null ? 0 : refs.length();
            if (count == 0) list.addView(text("暂无可用卡片", 13, Ui.MUTED), match());
            // Display fields fall back in order: nickname, then name, then a default title. level
            // falls back to the frame rarity. The set uses series, then set_name, and a blank
            // result becomes the unclassified label. Scene rows use a dp(132) by dp(76) thumbnail,
            // and the other kinds dp(82) by dp(123).
            for (int i = 0; i < count; i++) { final JSONObject item = refs.optJSONObject(i); if (item == null) continue; LinearLayout row = Ui.row(activity); row.setGravity(Gravity.CENTER_VERTICAL); int pad = dp(7); row.setPadding(pad, pad, pad, pad); row.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 15, activity)); String rarity = collectionFrame(item); boolean animated = item.optBoolean("card_media_animated", false) || item.optBoolean("animated", false); View thumb = framedMedia(item.optString("image", ""), item.optString("media_type", "image"), animated, rarity, true); boolean scene = "scene".equals(kind); row.addView(thumb, new LinearLayout.LayoutParams(dp(scene ? 132 : 82), dp(scene ? 76 : 123))); LinearLayout text = Ui.column(activity); text.setGravity(Gravity.CENTER_VERTICAL); String name = item.optString("nickname", item.optString("name", "卡片")); String level = item.optString("level", rarity); String set = item.optString("series", item.optString("set_name", "未分类套系")); if (set.trim().length() == 0) set = "未分类套系"; TextView title = text(name, 13, Ui.TEXT); title.setSingleLine(true); text.addView(title, match());
                TextView subtitle = text("等级 " + level + "  ·  套系 " + set, 10.5f, Ui.MUTED); subtitle.setPadding(0, dp(7), 0, 0); text.addView(subtitle, match());
                TextView action = text("点击选择", 9.5f, MINT); action.setPadding(0, dp(8), 0, 0); text.addView(action, match());
                // A tap closes the selector and places card_id in the slot, using the operation
                // for the kind: place_card, place_item, or otherwise place_scene.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); lp.leftMargin = dp(12); row.addView(text, lp); row.setContentDescription(name + "，等级 " + level + "，套系 " + set); row.setOnClickListener(safeClick(new View.OnClickListener() { @Override public void onClick(View view) { if (holder[0] != null) holder[0].dismiss(); String operation = "card".equals(kind) ? "place_card" : "item".equals(kind) ? "place_item" : "place_scene"; action(operation, slot, item.optInt("card_id")); } })); list.addView(row, match()); gap(list, 7); } }
        /** Frame rarity from frame_rarity, then collection_rarity, then rarity, falling back to C. */
        String collectionFrame(JSONObject item) { if (item == null) return "C"; String rarity = item.optString("frame_rarity", "").trim(); if (rarity.length() == 0) rarity = item.optString("collection_rarity", "").trim(); if (rarity.length() == 0) rarity = item.optString("rarity", "C").trim(); return rarity.length() == 0 ? "C" : rarity; }
        /**
         * Ignored while busy or before the first load. Both buttons are disabled at once, and the
         * token is the state's csrf_token value or empty.
         */
        void action(String operation, int slot, int cardId) { if (busy || state == null) return; busy = true; status.setText("处理中…"); collect.setEnabled(false); clear.setEnabled(false); final String token = state.optString("csrf_token", "");
            executeSafely(new Runnable() { ApiClient.Result r; @Override public void run() { try { r = api.cleaningAction(operation, token, slot, cardId); } catch (Throwable ignored) {} final ApiClient.Result f = r;
                // On success the whole state is replaced by the response and resynced. Either way
                // the page re-renders, which recomputes collect and clear from the new busy flag
                // and state.
                main.post(new Runnable() { @Override public void run() { if (!live()) return; busy = false; if (f != null && f.ok && f.data != null) { state = (JSONObject)f.data; markSync(); status.setText(""); transientMessage(f.message == null || f.message.trim().length() == 0 ? "操作完成" : f.message); }
                    else failure(f == null ? "操作失败，请稍后重试" : f.message); guardRender(new Runnable() { @Override public void run() { render(); } }); }}); }}); }
        /**
         * A value within 0.05 of an integer prints as that integer, and any other value prints
         * with one decimal: 12.0 gives 12, 2.96 gives 3 and 12.34 gives 12.3.
         */
        String format(double value) { return Math.abs(value - Math.round(value)) < .05 ? String.valueOf(Math.round(value)) : String.format(Locale.CHINA, "%.1f", value); }
        @Override void reload() { load(); }
    }
}
