/*
 * Builds the ghost archive screen: a scrolling list of ghost cards under a floating, blurred
 * search bar, plus a camera button that asks the host to open its composer. Page holds one
 * screen's state; build assembles the views, restores the shared static cache, then starts a reset
 * load. load runs api.ghosts on the io executor and posts the result to main, where accept drops
 * stale replies by request serial, deduplicates ghosts by id and either re-renders or appends.
 * Failures schedule a retry with growing delay. Only unfiltered results are written to the static
 * cache, so a new Page can show rows before its first reload returns.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

final class NativeGhostArchivePage {
    /**
     * CACHE_LOCK guards CACHE, cachePage and cacheHasMore together; being static, they outlive a
     * Page and are shared by every Page instance.
     */
    private static final Object CACHE_LOCK = new Object();
    private static final List<Models.Ghost> CACHE = new ArrayList<>();
    private static int cachePage;
    private static boolean cacheHasMore = true;

    private NativeGhostArchivePage() {}

    /**
     * Any throwable while constructing or building the page yields the centered error view instead
     * of propagating to the caller.
     */
    static View build(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        try { return new Page(activity, api, io, main).build(); }
        catch (Throwable ignored) { return error(activity, "图鉴暂时无法初始化，请稍后重试"); }
    }

    static View error(Activity activity, String message) {
        LinearLayout root = Ui.column(activity);
        root.setGravity(Gravity.CENTER);
        root.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 24), Ui.dp(activity, 24), Ui.dp(activity, 24));
        root.setBackgroundColor(Ui.BG);
        TextView title = Ui.text(activity, "厉鬼图鉴", 27, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView body = Ui.text(activity, safe(message, "页面加载失败"), 13, Ui.MUTED);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(activity, 14);
        root.addView(body, lp);
        return root;
    }

    /**
     * Returns value trimmed, or fallback (itself null-safe, giving "") when value is null or only
     * whitespace; e.g. "  A " gives "A" and "   " gives fallback.
     */
    private static String safe(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() == 0 ? (fallback == null ? "" : fallback) : trimmed;
    }

    private static final class Page {
        private final Activity activity;
        private final ApiClient api;
        private final ExecutorService io;
        private final Handler main;
        private final LinearLayout list;
        private final EditText search;
        private final List<Models.Ghost> items = new ArrayList<>();
        /**
         * Ids already present in items, so a page overlapping the previous one adds no duplicate
         * rows.
         */
        private final Set<Integer> seen = new HashSet<>();
        private ProgressBar paginationSpinner;
        private boolean loading;
        private boolean hasMore = true;
        private int page;
        /**
         * Incremented for each request sent; a reply or retry carrying an older number is treated
         * as stale and ignored.
         */
        private int serial;
        private int retryAttempt;
        private boolean presented;
        /**
         * Query that produced the rows currently in items; set only when a reset succeeds, and
         * reused for following pages.
         */
        private String activeQuery = "";

        Page(Activity activity, ApiClient api, ExecutorService io, Handler main) {
            this.activity = activity; this.api = api; this.io = io; this.main = main;
            this.list = Ui.column(activity); this.search = Ui.input(activity, "搜索档案", false);
        }

        View build() {
            FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(Ui.BG);
            LinearLayout content = Ui.column(activity); content.setBackgroundColor(Ui.BG);
            // The large top padding leaves room for the 58dp search bar that is overlaid 10dp from
            // the top of root.
            content.setPadding(Ui.dp(activity, 13), Ui.dp(activity, 80), Ui.dp(activity, 13), Ui.dp(activity, 132));
            TextView title = Ui.text(activity, "厉鬼图鉴", 28, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), 0, Ui.dp(activity, 16));
            content.addView(title, new LinearLayout.LayoutParams(-1, -2));
            content.addView(list, new LinearLayout.LayoutParams(-1, -2));
            // Scrolling near the end of the content triggers the next page load.
            ScrollView scroll = new AutoLoadScrollView(activity);
            scroll.setFillViewport(true); scroll.setSmoothScrollingEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(content, new LinearLayout.LayoutParams(-1, -2));
            root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout header = Ui.row(activity); header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(Ui.dp(activity, 7), Ui.dp(activity, 5), Ui.dp(activity, 7), Ui.dp(activity, 5));
            TextView back = Ui.text(activity, "‹", 34, Ui.TEXT); back.setGravity(Gravity.CENTER);
            back.setContentDescription("返回首页"); back.setOnTouchListener(NativeViews.pressScale(0.9f));
            back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { invokeHost("showHome"); } });
            header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 46)));
            search.setSingleLine(true); search.setTextSize(15); search.setBackgroundColor(Color.TRANSPARENT);
            search.setPadding(Ui.dp(activity, 5), 0, Ui.dp(activity, 6), 0);
            header.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(activity, 48), 1f));
            NativeViews.VectorIconView searchButton = new NativeViews.VectorIconView(activity, "search");
            searchButton.setIconColor(Ui.TEXT); searchButton.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8));
            searchButton.setContentDescription("搜索图鉴"); searchButton.setOnTouchListener(NativeViews.pressScale(0.94f));
            searchButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { load(true); } });
            header.addView(searchButton, new LinearLayout.LayoutParams(Ui.dp(activity, 36), Ui.dp(activity, 36)));

            FrameLayout bar = new FrameLayout(activity);
            bar.setBackground(Ui.pill(Color.argb(24, 10, 11, 16), Color.argb(54, 168, 174, 192), activity));
            bar.setClipChildren(true); bar.setClipToPadding(true);
            bar.setClipToOutline(true); bar.setElevation(Ui.dp(activity, 10));
            // The blur view is given scroll, so the bar sits over the scrolled list content.
            bar.addView(new NativeViews.BackdropBlurView(activity, scroll, 30), new FrameLayout.LayoutParams(-1, -1));
            bar.addView(header, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, Ui.dp(activity, 58));
            params.setMargins(Ui.dp(activity, 9), Ui.dp(activity, 10), Ui.dp(activity, 9), 0);
            root.addView(bar, params);

            FrameLayout compose = new FrameLayout(activity);
            compose.setBackground(Ui.bordered(Color.argb(248, 250, 250, 252), Color.argb(130, 255, 255, 255), 29, activity));
            NativeViews.VectorIconView camera = new NativeViews.VectorIconView(activity, "camera");
            camera.setIconColor(Color.rgb(11, 12, 16));
            compose.addView(camera, new FrameLayout.LayoutParams(Ui.dp(activity, 27), Ui.dp(activity, 27), Gravity.CENTER));
            compose.setContentDescription("上传厉鬼图鉴");
            compose.setOnTouchListener(NativeViews.pressScale(0.86f));
            compose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { invokeHost("showGhostComposer"); } });
            FrameLayout.LayoutParams composeParams = new FrameLayout.LayoutParams(Ui.dp(activity, 58), Ui.dp(activity, 58), Gravity.END | Gravity.BOTTOM);
            composeParams.rightMargin = Ui.dp(activity, 20); composeParams.bottomMargin = Ui.dp(activity, 88);
            root.addView(compose, composeParams);

            // Cached rows appear first; the spinner shows only when nothing was restored, and a
            // reset load still runs to refresh them.
            restoreCache(); if (items.isEmpty()) showInitialLoading(); load(true); return root;
        }

        private void restoreCache() {
            // Copies the cached rows and paging state under the lock; seen is then rebuilt from
            // them so later pages dedupe against the restored rows.
            synchronized (CACHE_LOCK) { if (CACHE.isEmpty()) return; items.addAll(CACHE); page = cachePage; hasMore = cacheHasMore; }
            for (Models.Ghost ghost : items) if (ghost != null) seen.add(ghost.id);
            renderAll();
        }

        private void load(final boolean reset) {
            // Only one load runs at a time, so a search tap during a running load is dropped;
            // next-page loads stop once hasMore is false, while a reset still runs.
            if (loading || api == null || io == null || main == null || (!reset && !hasMore)) return;
            loading = true; if (!reset) showPaginationLoading(); final int request = ++serial;
            // A reset always asks for page 1; otherwise page + 1 floored at 1, e.g. page 0 gives 1
            // and page 3 gives 4.
            final int nextPage = reset ? 1 : Math.max(1, page + 1);
            // A reset captures the field's query when the request is sent; a next page reuses the
            // query of the rows shown. accept uses this value to decide whether to cache.
            final String query = !reset ? activeQuery : search.getText() == null ? "" : search.getText().toString().trim();
            try {
                io.execute(new Runnable() { @Override public void run() {
                    ApiClient.Result<Models.GhostPage> result = null;
                    // Any exception from the call leaves result null, which accept treats as a
                    // failure.
                    try { result = api.ghosts(nextPage, query); } catch (Throwable ignored) {}
                    final ApiClient.Result<Models.GhostPage> finalResult = result;
                    main.post(new Runnable() { @Override public void run() { accept(request, reset, query, nextPage, finalResult); } });
                } });
            } catch (Throwable ignored) { loading = false; scheduleRetry(request, reset); }
        }

        private void accept(int request, boolean reset, String query, int nextPage, ApiClient.Result<Models.GhostPage> result) {
            // Replies from any request other than the latest are dropped without touching loading
            // or the list.
            if (request != serial) return; loading = false; hidePaginationLoading();
            if (result == null || !result.ok || result.data == null) {
                // The failure message replaces the list only when no rows are shown; otherwise the
                // existing rows stay and only the retry is scheduled.
                if (items.isEmpty()) showFailure(result == null ? "图鉴加载失败，请点击重试" : safe(result.message, "图鉴加载失败，请点击重试"));
                scheduleRetry(request, reset); return;
            }
            List<Models.Ghost> accepted = new ArrayList<>();
            // A reset clears the rows and the dedupe set only here, on success, so a failed search
            // leaves the previous results on screen.
            if (reset) { items.clear(); seen.clear(); activeQuery = query; }
            if (result.data.items != null) for (Models.Ghost ghost : result.data.items)
                if (ghost != null && ghost.id > 0 && seen.add(ghost.id)) { items.add(ghost); accepted.add(ghost); }
            if (reset) renderAll(); else for (Models.Ghost ghost : accepted) append(ghost);
            // page never drops below the requested page even if the reply reports a lower one,
            // e.g. requesting 3 with a reported 2 keeps 3. A success also resets the retry
            // backoff.
            page = Math.max(nextPage, result.data.page); hasMore = result.data.hasMore; retryAttempt = 0;
            // Only results for an empty query are cached, so searching never overwrites the list a
            // later Page restores.
            if (query.length() == 0) synchronized (CACHE_LOCK) { CACHE.clear(); CACHE.addAll(items); cachePage = page; cacheHasMore = hasMore; }
        }

        private void scheduleRetry(final int request, final boolean reset) {
            hidePaginationLoading(); if (main == null || request != serial) return;
            // Delay doubles per attempt from 700 ms with the shift capped at 3: attempts 0, 1, 2
            // and later wait 700, 1400, 2800 and 5600 ms.
            int delay = Math.min(8000, 700 << Math.min(3, retryAttempt++));
            // The retry is skipped if a newer request started, a load is running or the activity is
            // finishing when it fires. While the page is detached it waits until it is attached again.
            main.postDelayed(new Runnable() { @Override public void run() {
                if (request != serial || loading || activity.isFinishing() || activity.isDestroyed()) return;
                if (list.isAttachedToWindow()) { load(reset); return; }
                list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    // The listener removes itself so it runs at most once, and checks again that
                    // no newer request or running load has appeared meanwhile.
                    @Override public void onViewAttachedToWindow(View view) { list.removeOnAttachStateChangeListener(this); if (request == serial && !loading) load(reset); }
                    @Override public void onViewDetachedFromWindow(View view) {}
                });
            } }, delay);
        }

        private void renderAll() {
            list.removeAllViews(); for (Models.Ghost ghost : items) append(ghost);
            if (items.isEmpty()) { TextView empty = Ui.text(activity, "没有找到相关档案", 13, Ui.MUTED); empty.setGravity(Gravity.CENTER); empty.setPadding(0, Ui.dp(activity, 54), 0, Ui.dp(activity, 54)); list.addView(empty, new LinearLayout.LayoutParams(-1, -2)); }
            // The entrance slide plays only once per Page, on its first render.
            if (!presented) { presented = true; list.setTranslationY(Ui.dp(activity, 6)); list.animate().translationY(0).setDuration(220).start(); }
        }

        private void append(final Models.Ghost ghost) {
            LinearLayout row = Ui.row(activity); row.setGravity(Gravity.TOP);
            row.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 10));
            row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 23, activity));
            NativeViews.RoundedImageView image = new NativeViews.RoundedImageView(activity, 16);
            // The image source prefers thumb, then image, else the empty string.
            image.bind(safe(ghost.thumb, safe(ghost.image, "")));
            row.addView(image, new LinearLayout.LayoutParams(Ui.dp(activity, 92), Ui.dp(activity, 92)));
            LinearLayout details = Ui.column(activity);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, -2, 1f); detailsParams.leftMargin = Ui.dp(activity, 13);
            row.addView(details, detailsParams);
            TextView name = Ui.text(activity, safe(ghost.name, "未命名档案"), 16, Ui.TEXT); name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            details.addView(name, new LinearLayout.LayoutParams(-1, -2));
            // Upper-casing with Locale.US lets e.g. "s+" match "S+" in levelColor regardless of
            // device locale; a blank level shows a plain muted label instead.
            String level = safe(ghost.level, "").toUpperCase(Locale.US);
            TextView threat = Ui.text(activity, level.length() == 0 ? "档案" : "危险等级: " + level, 11, level.length() == 0 ? Ui.MUTED : levelColor(level));
            LinearLayout.LayoutParams threatParams = new LinearLayout.LayoutParams(-1, -2); threatParams.topMargin = Ui.dp(activity, 5); details.addView(threat, threatParams);
            // The summary falls back to the threat text, then to a placeholder, and is clipped to
            // three lines.
            TextView summary = Ui.text(activity, safe(ghost.summary, safe(ghost.threat, "暂无描述")), 12, Color.rgb(190, 196, 214));
            summary.setMaxLines(3); summary.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2); summaryParams.topMargin = Ui.dp(activity, 8); details.addView(summary, summaryParams);
            row.setOnTouchListener(NativeViews.pressScale(0.985f)); row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { open(ghost); } });
            // Only rows added after an existing child get the 12dp top margin, so the first card
            // sits flush with the list's top.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); if (list.getChildCount() > 0) params.topMargin = Ui.dp(activity, 12); list.addView(row, params);
        }

        private void showInitialLoading() { list.removeAllViews(); ProgressBar spinner = new ProgressBar(activity); spinner.setContentDescription("正在加载图鉴"); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 30), Ui.dp(activity, 30)); lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(activity, 56); lp.bottomMargin = Ui.dp(activity, 56); list.addView(spinner, lp); }
        /**
         * Removes any previous pagination spinner first, so at most one spinner sits at the end of
         * the list.
         */
        private void showPaginationLoading() { hidePaginationLoading(); ProgressBar spinner = new ProgressBar(activity); spinner.setContentDescription("正在加载更多图鉴"); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 28), Ui.dp(activity, 28)); lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(activity, 20); lp.bottomMargin = Ui.dp(activity, 28); paginationSpinner = spinner; list.addView(spinner, lp); }
        /**
         * The field is cleared before removal so repeated hides do nothing; the spinner is removed
         * only if it is still in list, since renderAll or showFailure may already have cleared it.
         */
        private void hidePaginationLoading() { ProgressBar spinner = paginationSpinner; paginationSpinner = null; if (spinner != null) try { if (spinner.getParent() == list) list.removeView(spinner); } catch (Throwable ignored) {} }
        /**
         * Tapping the failure message starts a reset load.
         */
        private void showFailure(String message) { list.removeAllViews(); TextView text = Ui.text(activity, message, 13, Ui.MUTED); text.setGravity(Gravity.CENTER); text.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 50), Ui.dp(activity, 20), Ui.dp(activity, 50)); text.setClickable(true); text.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { load(true); } }); list.addView(text, new LinearLayout.LayoutParams(-1, -2)); }
        /**
         * The detail activity receives only the ghost id, under the ghost_id extra.
         */
        private void open(Models.Ghost ghost) { if (ghost == null || ghost.id <= 0) return; try { Class<?> detail = Class.forName("com.meldavio.ly.GhostDetailActivity"); Intent intent = new Intent(activity, detail); intent.putExtra("ghost_id", ghost.id); activity.startActivity(intent); } catch (Throwable ignored) { Ui.toast(activity, "暂时无法打开该档案"); } }
        /**
         * Only methods declared directly on the activity's own class are found here, with no
         * superclass walk; any failure shows a toast.
         */
        private void invokeHost(String name) { try { Method method = activity.getClass().getDeclaredMethod(name); method.setAccessible(true); method.invoke(activity); } catch (Throwable ignored) { Ui.toast(activity, "操作暂不可用，请稍后重试"); } }
        /**
         * Levels not listed here get a default color.
         */
        private int levelColor(String level) { if ("C".equals(level)) return Color.rgb(76, 190, 143); if ("B".equals(level)) return Color.rgb(92, 163, 255); if ("A".equals(level)) return Color.rgb(176, 112, 255); if ("S".equals(level)) return Color.rgb(245, 190, 65); if ("S+".equals(level)) return Color.rgb(239, 75, 88); if ("X".equals(level)) return Color.rgb(70, 238, 213); return Color.rgb(190, 220, 240); }

        private final class AutoLoadScrollView extends ScrollView {
            AutoLoadScrollView(Activity activity) { super(activity); }
            @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
                super.onScrollChanged(x, y, oldX, oldY);
                View child = getChildCount() > 0 ? getChildAt(0) : null;
                // Requests the next page when the content's bottom is within Ui.dp(activity, 620)
                // of the viewport's bottom. For example, a child bottom of 2000 with height 800
                // and scrollY 700 leaves a gap of 500, which triggers if that threshold exceeds
                // 500. The guard in load drops the repeated calls that each scroll event makes.
                if (child != null && child.getBottom() - (getHeight() + getScrollY()) < Ui.dp(activity, 620)) load(false);
            }
        }
    }
}
