/*
 * Configures a ListView for chat, with no dividers or selector and normal transcript mode so new
 * rows scroll into view. The view acts as its own scroll listener to drive older-message paging. A
 * touch scroll, or settling idle past the second row, arms paging. Reaching the first row then
 * calls the listener once and disarms until the next arming.
 */
package com.meldavio.ly;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

final class MessageRecyclerView extends ListView implements AbsListView.OnScrollListener {
    interface PagingListener { void onNeedOlderMessages(); }
    private PagingListener pagingListener;
    private boolean paginationArmed;

    MessageRecyclerView(Context context) { super(context); init(); }
    MessageRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        setDivider(null); setDividerHeight(0); setCacheColorHint(0); setSelector(android.R.color.transparent);
        setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        setStackFromBottom(false);
        setClipToPadding(false); setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        setScrollingCacheEnabled(true); setSmoothScrollbarEnabled(true); setOnScrollListener(this);
    }

    void setPagingListener(PagingListener listener) { pagingListener = listener; }
    void armPagination() { paginationArmed = true; }
    /**
     * Empty lists count as near the bottom. With 50 rows, a last visible position of 47 or more
     * qualifies.
     */
    boolean isNearBottom() { int count = getCount(); return count == 0 || getLastVisiblePosition() >= count - 3; }

    /**
     * The count is captured now, and the selection is posted so it lands after pending layout.
     */
    void scrollToBottom() {
        final int count = getCount(); if (count <= 0) return;
        post(new Runnable() { @Override public void run() { setSelection(count - 1); } });
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL || (scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() > 1)) paginationArmed = true;
    }

    @Override public void onScroll(AbsListView view, int first, int visible, int total) {
        // Older messages are requested once per arming, when the first row is reached.
        if (total > 0 && first == 0 && paginationArmed && pagingListener != null) {
            paginationArmed = false;
            pagingListener.onNeedOlderMessages();
        }
    }
}
