/*
 * Builds a native forum feed page: a scrolling list of post cards, with red-packet posts gathered
 * into a collapsible block at the top and a floating search bar above. Page.build assembles the
 * views, restores a static feed cache shared by every Page, then starts a reset load. load calls
 * ApiClient.feed on the executor and posts the result through the Handler to accept, which merges
 * de-duplicated posts, renders them, advances the cursor and rewrites the cache when the query is
 * empty. Scrolling near the bottom requests the next page, and failed requests retry with growing
 * delays.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/** A fully guarded native implementation of the forum page. */
final class NativeForumSafePage {
    /**
     * Guards the five static cache fields below, which outlive any single Page so a rebuilt page
     * can show the last unfiltered feed at once; they are read in restoreCache and written in
     * accept.
     */
    private static final Object FEED_CACHE_LOCK = new Object();
    /**
     * Holds the unfiltered feed, including red-packet posts, in display order; it is replaced as a
     * whole, never appended to.
     */
    private static final List<Models.Post> FEED_CACHE = new ArrayList<Models.Post>();
    private static String feedCacheQuery = "";
    private static int feedCacheCursor = 0;
    private static boolean feedCacheHasMore = true;

    private NativeForumSafePage() {}

    /**
     * Any Throwable from constructing or building the page is turned into the static error view,
     * so callers always get a View back.
     */
    static View build(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        try { return new Page(activity, api, io, main).build(); }
        catch (Throwable t) { return error(activity, "论坛暂时无法初始化，请稍后重试"); }
    }

    /**
     * Centered title plus message; a null or blank message is replaced by the generic failure text
     * through safe.
     */
    static View error(Activity activity, String message) {
        LinearLayout root = Ui.column(activity);
        root.setGravity(Gravity.CENTER);
        int padding = Ui.dp(activity, 24);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Ui.BG);
        TextView title = Ui.text(activity, "论坛", 27f, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView subtitle = Ui.text(activity, safe(message, "页面加载失败，请稍后重试"), 13f, Ui.MUTED);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(activity, 14);
        root.addView(subtitle, p);
        return root;
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or trims to empty; for
     * example " a " gives "a", while "  " and null both give the fallback.
     */
    private static String safe(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() == 0 ? fallback : trimmed;
    }

    /**
     * Owns the state of one feed screen; load, accept and scheduleRetry all read and write its
     * fields, and results are delivered through the main Handler.
     */
    private static final class Page {
        private final Activity activity;
        private final ApiClient api;
        private final ExecutorService io;
        private final Handler main;
        /**
         * packetHost sits above list inside the scrolling content, so pinned red packets always
         * precede ordinary posts.
         */
        private final LinearLayout packetHost;
        private final LinearLayout list;
        private final EditText search;
        private final List<Models.Post> posts = new ArrayList<Models.Post>();
        /**
         * Keys from keyFor of every post in posts; accept uses it to drop duplicates that reappear
         * on later pages.
         */
        private final Set<Integer> seen = new HashSet<Integer>();
        /**
         * Cursor passed as the before argument of the next page request; 0 together with hasMore
         * false means there is nothing more to fetch.
         */
        private int cursor;
        private boolean hasMore = true;
        private boolean loading;
        private boolean packetsExpanded;
        /**
         * Incremented by each load; accept and the retry runnables compare their captured value
         * with it and give up when a newer request has started.
         */
        private int serial;
        /**
         * Makes the slide-in animation in renderPosts run only on the first render of this page.
         */
        private boolean contentPresented;
        /**
         * Exponent for the retry delay; reset to 0 after any successfully accepted response.
         */
        private int retryAttempt;
        private ProgressBar paginationSpinner;
        /**
         * Query that produced the shown list; page requests reuse it instead of the current search
         * text.
         */
        private String activeQuery = "";

        Page(Activity activity, ApiClient api, ExecutorService io, Handler main) {
            this.activity = activity;
            this.api = api;
            this.io = io;
            this.main = main;
            packetHost = Ui.column(activity);
            list = Ui.column(activity);
            search = Ui.input(activity, "搜索帖子", false);
        }

        View build() {
            FrameLayout page = new FrameLayout(activity);
            page.setBackgroundColor(Ui.BG);
            LinearLayout content = Ui.column(activity);
            content.setBackgroundColor(Ui.BG);
            // The top padding of 82 exceeds the search shell's top margin of 10 plus its height of
            // 58, so the first card starts below the overlaid bar.
            content.setPadding(Ui.dp(activity, 13), Ui.dp(activity, 82), Ui.dp(activity, 13), Ui.dp(activity, 126));
            content.addView(packetHost, new LinearLayout.LayoutParams(-1, -2));
            content.addView(list, new LinearLayout.LayoutParams(-1, -2));

            // The scroll view is added to the FrameLayout before the search shell, so the shell
            // draws on top of the scrolling content.
            ScrollView scroll = new AutoLoadScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setSmoothScrollingEnabled(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setBackgroundColor(Ui.BG);
            scroll.addView(content, new LinearLayout.LayoutParams(-1, -2));
            page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout bar = Ui.row(activity);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 5), Ui.dp(activity, 6), Ui.dp(activity, 5));
            bar.setBackgroundColor(Color.TRANSPARENT);
            search.setSingleLine(true);
            search.setPadding(0, 0, Ui.dp(activity, 6), 0);
            search.setTextSize(15f);
            search.setBackgroundColor(Color.TRANSPARENT);
            bar.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(activity, 50), 1f));
            NativeViews.VectorIconView searchButton = new NativeViews.VectorIconView(activity, "search");
            searchButton.setIconColor(Ui.TEXT);
            searchButton.setPadding(Ui.dp(activity, 9), Ui.dp(activity, 9), Ui.dp(activity, 9), Ui.dp(activity, 9));
            searchButton.setBackgroundColor(Color.TRANSPARENT);
            searchButton.setContentDescription("搜索帖子");
            searchButton.setOnTouchListener(NativeViews.pressScale(0.94f));
            bar.addView(searchButton, new LinearLayout.LayoutParams(Ui.dp(activity, 34), Ui.dp(activity, 34)));
            FrameLayout searchShell = new FrameLayout(activity);
            searchShell.setBackground(Ui.pill(Color.argb(24, 10, 11, 16), Color.argb(42, 152, 156, 170), activity));
            searchShell.setClipChildren(true);
            searchShell.setClipToPadding(true);
            searchShell.setClipToOutline(true);
            searchShell.setElevation(Ui.dp(activity, 10));
            // The blur view is given the scroll view and is layered under the search row in the
            // same shell.
            NativeViews.BackdropBlurView searchBlur = new NativeViews.BackdropBlurView(activity, scroll, 32);
            searchShell.addView(searchBlur, new FrameLayout.LayoutParams(-1, -1));
            searchShell.addView(bar, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, Ui.dp(activity, 58));
            barParams.setMargins(Ui.dp(activity, 9), Ui.dp(activity, 10), Ui.dp(activity, 9), 0);
            page.addView(searchShell, barParams);
            searchButton.setOnClickListener(new View.OnClickListener() {
                // A search tap runs a reset load with the current text; it is ignored while
                // another request is still loading.
                @Override public void onClick(View view) { load(true); }
            });
            // Cached posts are rendered first; the loading row only appears when the cache was
            // empty, and the reset load below always runs so a cached list is replaced when the
            // response arrives.
            restoreCache();
            if (posts.isEmpty()) showInitialLoading();
            load(true);
            return page;
        }

        private void restoreCache() {
            synchronized (FEED_CACHE_LOCK) {
                // The cache is copied under the lock; seen and the render are filled outside it
                // because only this Page uses them.
                if (FEED_CACHE.isEmpty()) return;
                posts.addAll(FEED_CACHE);
                cursor = feedCacheCursor;
                hasMore = feedCacheHasMore;
            }
            for (Models.Post post : posts) if (post != null) seen.add(keyFor(post));
            renderPosts();
        }

        private void load(final boolean reset) {
            // Skips when a request is already running, a collaborator is missing, or a page
            // request has nothing further to fetch.
            if (loading || api == null || io == null || main == null || (!reset && !hasMore)) return;
            // Clearing hasMore on reset makes scroll-triggered page requests return early until
            // the reset result sets hasMore again, including while a failed reset waits for its
            // retry.
            if (reset) hasMore = false;
            loading = true;
            if (!reset) showPaginationLoading();
            final int request = ++serial;
            // A reset always starts from cursor 0; a page request continues from the last cursor.
            final int before = reset ? 0 : cursor;
            // A reset captures the trimmed query now and a page request reuses the query of the
            // shown list, so accept decides about caching by the query that produced the results,
            // not by what was typed later.
            final String query = reset ? (search.getText() == null ? "" : search.getText().toString().trim()) : activeQuery;
            try {
                io.execute(new Runnable() {
                    @Override public void run() {
                        ApiClient.Result<Models.Feed> result = null;
                        // A thrown exception leaves result null, which accept handles like a
                        // failed response by scheduling a retry.
                        try { result = api.feed(query, before, "latest"); } catch (Throwable ignored) {}
                        final ApiClient.Result<Models.Feed> delivered = result;
                        // The result is handed back through the Handler so accept and every view
                        // change run on that Handler's thread.
                        main.post(new Runnable() {
                            @Override public void run() {
                                accept(request, reset, query, delivered);
                            }
                        });
                    }
                });
            } catch (Throwable throwable) { loading = false; scheduleRetry(request, reset); }
        }

        private void accept(int request, boolean reset, String query, ApiClient.Result<Models.Feed> result) {
            // Drops results that belong to a request older than the latest one started.
            if (request != serial) return;
            loading = false;
            // The pagination spinner is removed before any rows are appended, so new posts follow
            // the existing ones instead of the spinner.
            hidePaginationLoading();
            try {
                if (result == null || !result.ok || result.data == null) { scheduleRetry(request, reset); return; }
                Models.Feed feed = result.data;
                List<Models.Post> added = new ArrayList<Models.Post>();
                // A successful reset replaces the list, clears duplicate tracking, collapses the
                // packet block and adopts the query that was sent.
                if (reset) { posts.clear(); seen.clear(); packetsExpanded = false; activeQuery = query; }
                boolean addedPacket = false;
                if (feed.posts != null) {
                    for (Models.Post post : feed.posts) {
                        if (post == null) continue;
                        Integer key = Integer.valueOf(keyFor(post));
                        // seen.add returns false for a key already present, so a post repeated
                        // across pages is kept only once.
                        if (seen.add(key)) {
                            posts.add(post);
                            added.add(post);
                            if (isPacket(post)) addedPacket = true;
                        }
                    }
                }
                if (reset) {
                    renderPosts();
                } else {
                    // Page results append only ordinary posts to the list; when new red packets
                    // arrived, the packet block is rebuilt from every packet in posts.
                    for (Models.Post post : added) if (!isPacket(post)) appendPost(list, post);
                    if (addedPacket) renderPacketHost(packetPosts());
                }
                cursor = Math.max(0, feed.nextCursor);
                // Paging stops when the server reports no more or the next cursor is 0 or
                // negative; for example hasMore true with nextCursor -5 gives cursor 0 and hasMore
                // false.
                hasMore = feed.hasMore && cursor > 0;
                retryAttempt = 0;
                // Only unfiltered feeds are cached, so a search result never replaces the cached
                // default feed.
                if (query.length() == 0) synchronized (FEED_CACHE_LOCK) {
                    FEED_CACHE.clear();
                    FEED_CACHE.addAll(posts);
                    feedCacheQuery = "";
                    feedCacheCursor = cursor;
                    feedCacheHasMore = hasMore;
                }
            } catch (Throwable throwable) { scheduleRetry(request, reset); }
        }

        private void scheduleRetry(final int request, final boolean reset) {
            if (main == null || request != serial) return;
            hidePaginationLoading();
            // The delay doubles per attempt and is capped: attempts 0 to 3 wait 600, 1200, 2400
            // and 4800 ms, and attempt 4 or later computes 9600, which is capped at 8000.
            int delay = Math.min(8000, 600 << Math.min(4, retryAttempt++));
            main.postDelayed(new Runnable() {
                // The retry runs only if no newer request was started, none is in flight and the
                // activity is not finishing; it repeats the same reset or page request. While the
                // page is detached it waits until it is attached again.
                @Override public void run() {
                    if (request != serial || loading || activity.isFinishing() || activity.isDestroyed()) return;
                    if (list.isAttachedToWindow()) { load(reset); return; }
                    list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        // The listener removes itself on the first attach and rechecks serial and
                        // loading, since either may have changed while detached.
                        @Override public void onViewAttachedToWindow(View view) { list.removeOnAttachStateChangeListener(this); if (request == serial && !loading) load(reset); }
                        @Override public void onViewDetachedFromWindow(View view) {}
                    });
                }
            }, delay);
        }

        // Red packets use negative keys so they never collide with post ids.
        private int keyFor(Models.Post post) {
            // For example a red packet with packetId 7 gets -7 and a post with id 42 gets 42; any
            // ordinary post with an id of 0 or less maps to key 1, so only the first such post is
            // kept.
            return isPacket(post) ? -Math.max(1, post.packetId) : Math.max(1, post.id);
        }

        private boolean isPacket(Models.Post post) {
            // A post counts as a red packet only when its kind is "red_packet" and its packetId is
            // positive; otherwise it is shown as an ordinary post.
            return post != null && "red_packet".equals(post.kind) && post.packetId > 0;
        }

        /**
         * Rebuilds both sections from posts; clearing the list also removes the initial loading
         * row and any pagination spinner.
         */
        private void renderPosts() {
            list.removeAllViews();
            List<Models.Post> packets = new ArrayList<Models.Post>();
            for (Models.Post post : posts) {
                if (post == null) continue;
                if (isPacket(post)) packets.add(post);
                else appendPost(list, post);
            }
            renderPacketHost(packets);
            // The empty-state text is shown only when posts holds nothing at all, packets
            // included.
            if (posts.isEmpty()) {
                TextView empty = Ui.text(activity, "暂无帖子", 13f, Ui.MUTED);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, Ui.dp(activity, 52), 0, Ui.dp(activity, 52));
                list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            }
            if (!contentPresented) {
                contentPresented = true;
                list.animate().cancel();
                list.setAlpha(1f);
                list.setTranslationY(Ui.dp(activity, 6));
                // Only translationY is animated; alpha is set to 1 directly so the list is never
                // hidden.
                list.animate().translationY(0f).setDuration(240L).start();
            }
        }

        private List<Models.Post> packetPosts() {
            List<Models.Post> packets = new ArrayList<Models.Post>();
            for (Models.Post post : posts) if (isPacket(post)) packets.add(post);
            return packets;
        }

        private void showPaginationLoading() {
            // Hiding first keeps at most one spinner in the list.
            hidePaginationLoading();
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setContentDescription("正在加载更多帖子");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, 28), Ui.dp(activity, 28));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = Ui.dp(activity, 20);
            params.bottomMargin = Ui.dp(activity, 28);
            paginationSpinner = spinner;
            list.addView(spinner, params);
        }

        private void hidePaginationLoading() {
            ProgressBar old = paginationSpinner;
            // The field is cleared before removal so repeated calls do nothing, and the view is
            // removed only if it is still a child of list.
            paginationSpinner = null;
            if (old == null) return;
            try { if (old.getParent() == list) list.removeView(old); }
            catch (Throwable ignored) {}
        }

        private void showInitialLoading() {
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.CENTER);
            row.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 22), Ui.dp(activity, 18), Ui.dp(activity, 22));
            row.setBackground(Ui.bordered(Color.rgb(15, 16, 21), Color.rgb(53, 55, 67), 22, activity));
            row.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(Ui.dp(activity, 24), Ui.dp(activity, 24)));
            TextView label = Ui.text(activity, "正在加载帖子…", 13f, Ui.MUTED);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
            labelParams.leftMargin = Ui.dp(activity, 11);
            row.addView(label, labelParams);
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }

        private void renderPacketHost(final List<Models.Post> packets) {
            LinearLayout host = packetHost;
            // captureHeight is called before the children are removed and animateCapturedHeight
            // after the new children are in place, also on the empty path.
            R15Features.captureHeight(host);
            host.removeAllViews();
            if (packets == null || packets.isEmpty()) {
                R15Features.animateCapturedHeight(host);
                return;
            }
            int size = packets.size();
            LinearLayout header = Ui.row(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setMinimumHeight(Ui.dp(activity, 58));
            header.setPadding(Ui.dp(activity, 17), 0, Ui.dp(activity, 15), 0);
            // The header background changes with packetsExpanded, the same flag that picks the
            // chevron label and the accessibility text.
            header.setBackground(Ui.bordered(packetsExpanded ? Color.rgb(129, 24, 39) : Color.rgb(166, 34, 51), Color.rgb(244, 99, 114), 18, activity));
            TextView title = Ui.text(activity, "红包置顶", 16f, Color.rgb(255, 255, 255));
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView count = Ui.text(activity, size + " 个", 12f, Color.rgb(255, 241, 214));
            count.setGravity(Gravity.CENTER);
            count.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            count.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), 0);
            count.setBackground(Ui.bordered(Color.rgb(197, 49, 66), Color.rgb(255, 137, 148), 13, activity));
            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, Ui.dp(activity, 30));
            countParams.rightMargin = Ui.dp(activity, 12);
            header.addView(count, countParams);
            TextView chevron = Ui.text(activity, packetsExpanded ? "收起 ▲" : "展开 ▼", 13f, Color.rgb(255, 255, 255));
            chevron.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(chevron, new LinearLayout.LayoutParams(-2, -2));
            header.setClickable(true);
            header.setOnTouchListener(NativeViews.pressScale(0.97f));
            header.setContentDescription("红包，共 " + size + " 个，" + (packetsExpanded ? "已展开，点击收起" : "已折叠，点击展开"));
            header.setOnClickListener(new View.OnClickListener() {
                // The click flips the shared packetsExpanded flag and rebuilds from the packet
                // list captured when this header was built.
                @Override public void onClick(View view) { packetsExpanded = !packetsExpanded; renderPacketHost(packets); }
            });
            host.addView(header, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 58)));
            // Packet cards are added under the header only while expanded; the collapsed block
            // shows just the header and the spacer.
            if (packetsExpanded) for (Models.Post post : packets) appendPost(host, post);
            host.addView(Ui.spacer(activity, 22), new LinearLayout.LayoutParams(-1, Ui.dp(activity, 22)));
            R15Features.animateCapturedHeight(host);
        }

        private void appendPost(LinearLayout parent, Models.Post post) {
            View row;
            try { row = postRow(post); }
            catch (Throwable ignored) { row = ForumSafeRow.create(activity, post); }
            ForumPostLongPress.bind(activity, row, io, main, post);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get a top margin, so the first card in each parent sits
            // flush.
            if (parent.getChildCount() > 0) params.topMargin = Ui.dp(activity, 14);
            parent.addView(row, params);
        }

        private View postRow(final Models.Post post) {
            // Uses the same test as isPacket, so packet cards get the red styling, the claim
            // status and no stats row.
            boolean packet = "red_packet".equals(post.kind) && post.packetId > 0;
            LinearLayout card = Ui.column(activity);
            int pad = Ui.dp(activity, 16);
            card.setPadding(pad, pad, pad, pad);
            card.setMinimumHeight(Ui.dp(activity, 190));
            card.setBackground(Ui.bordered(packet ? Color.rgb(119, 22, 34) : Color.rgb(15, 16, 21), packet ? Color.rgb(229, 85, 101) : Color.rgb(53, 55, 67), 25, activity));

            LinearLayout header = Ui.row(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(activity);
            avatar.bind(safe(post.avatar, "assets/default-avatar.png"), safe(post.avatarFrame, ""));
            header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
            LinearLayout userBox = Ui.column(activity);
            userBox.addView(Ui.text(activity, safe(post.username, "用户"), 14.5f, Ui.TEXT), new LinearLayout.LayoutParams(-1, -2));
            String time = safe(post.createdAt, "");
            // For example time "T" and province "P" give "T · IP: P", no time gives "IP: P", and
            // no province gives just "T".
            String meta = safe(post.ipProvince, "").length() > 0 ? time + (time.length() > 0 ? " · " : "") + "IP: " + post.ipProvince : time;
            userBox.addView(Ui.text(activity, meta, 11f, Ui.MUTED), new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(0, -2, 1f);
            userParams.leftMargin = Ui.dp(activity, 11);
            header.addView(userBox, userParams);
            card.addView(header, new LinearLayout.LayoutParams(-1, -2));

            TextView title = Ui.text(activity, safe(post.title, packet ? "发了一个红包" : "帖子"), 18f, packet ? Color.rgb(255, 247, 248) : Ui.TEXT);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = Ui.dp(activity, 16);
            card.addView(title, titleParams);

            // The content check trims the text, but the untrimmed content is what is displayed.
            if (safe(post.content, "").length() > 0) {
                TextView content = Ui.text(activity, post.content, 14f, packet ? Color.rgb(255, 211, 216) : Color.rgb(201, 203, 214));
                content.setMaxLines(4);
                content.setEllipsize(TextUtils.TruncateAt.END);
                content.setLineSpacing(Ui.dp(activity, 2), 1f);
                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
                contentParams.topMargin = Ui.dp(activity, 8);
                card.addView(content, contentParams);
            }
            if (packet) {
                // Counts are clamped at 0; for example 3 remaining of 10 reads "点击领取 · 剩余 3 / 10",
                // and a claimed packet shows the detail label instead.
                String status = post.packetClaimed ? "查看红包详情" : "点击领取 · 剩余 " + Math.max(0, post.packetRemainingCount) + " / " + Math.max(0, post.packetCount);
                TextView packetStatus = Ui.text(activity, status, 13f, Color.rgb(255, 242, 191));
                packetStatus.setGravity(Gravity.CENTER);
                packetStatus.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                packetStatus.setBackground(Ui.bordered(Color.rgb(144, 33, 45), Color.rgb(242, 114, 126), 16, activity));
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 46));
                statusParams.topMargin = Ui.dp(activity, 14);
                card.addView(packetStatus, statusParams);
            }
            if (post.media != null && !post.media.isEmpty()) {
                View attachmentSummary = NativeViews.attachmentCount(activity, post.media.size());
                attachmentSummary.setContentDescription("附件 " + post.media.size() + "，打开帖子查看");
                LinearLayout.LayoutParams attachmentParams = new LinearLayout.LayoutParams(-1, -2);
                attachmentParams.topMargin = Ui.dp(activity, 12);
                card.addView(attachmentSummary, attachmentParams);
            }

            if (!packet) {
                LinearLayout stats = Ui.row(activity);
                stats.setGravity(Gravity.CENTER_VERTICAL);
                stats.addView(stat("eye", Math.max(0, post.views)), new LinearLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(-2, -2);
                replyParams.leftMargin = Ui.dp(activity, 20);
                stats.addView(stat("reply", Math.max(0, post.replies)), replyParams);
                stats.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
                stats.addView(stat("heart", Math.max(0, post.likes)), new LinearLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-2, -2);
                favoriteParams.leftMargin = Ui.dp(activity, 16);
                stats.addView(stat("bookmark", Math.max(0, post.favorites)), favoriteParams);
                LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, -2);
                statsParams.topMargin = Ui.dp(activity, 18);
                card.addView(stats, statsParams);
            }
            card.setClickable(true);
            card.setContentDescription(packet ? "领取红包" : "打开帖子：" + safe(post.title, "帖子"));
            card.setOnTouchListener(NativeViews.pressScale(0.995f));
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { open(post); } });
            return card;
        }

        /**
         * Negative counts are shown as 0.
         */
        private View stat(String icon, int value) {
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            NativeViews.VectorIconView iconView = new NativeViews.VectorIconView(activity, icon);
            iconView.setIconColor(Ui.MUTED);
            row.addView(iconView, new LinearLayout.LayoutParams(Ui.dp(activity, 17), Ui.dp(activity, 17)));
            TextView text = Ui.text(activity, String.valueOf(Math.max(0, value)), 11f, Ui.MUTED);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
            textParams.leftMargin = Ui.dp(activity, 5);
            row.addView(text, textParams);
            return row;
        }

        private void open(Models.Post post) {
            try {
                boolean packet = "red_packet".equals(post.kind) && post.packetId > 0;
                // Red packets go to NativeRedPacketGate; other posts start PostDetailActivity with
                // the post id, and any Throwable along either path shows a toast instead.
                if (packet) NativeRedPacketGate.open(activity, post);
                else {
                    Class<?> target = Class.forName(packet ? "com.meldavio.ly.RedPacketDetailActivity" : "com.meldavio.ly.PostDetailActivity");
                    Intent intent = new Intent(activity, target);
                    intent.putExtra(packet ? "packet_id" : "post_id", packet ? post.packetId : post.id);
                    activity.startActivity(intent);
                }
            } catch (Throwable throwable) { Ui.toast(activity, "暂时无法打开该帖子"); }
        }

        /**
         * Requests the next page whenever the scroll position changes while the space left below
         * the visible bottom is under Ui.dp(activity, 620).
         */
        private final class AutoLoadScrollView extends ScrollView {
            AutoLoadScrollView(Activity activity) { super(activity); }
            @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                super.onScrollChanged(left, top, oldLeft, oldTop);
                View child = getChildCount() > 0 ? getChildAt(0) : null;
                // For example, a content bottom of 5000 with a height of 2000 and scrollY 2500
                // leaves 500 below the view; load(false) then returns early while loading or when
                // hasMore is false, so repeated scroll events start at most one request.
                if (child != null && child.getBottom() - (getHeight() + getScrollY()) < Ui.dp(activity, 620)) load(false);
            }
        }
    }
}
