/*
 * Watches the touch events an activity passes in and triggers a page refresh for one downward drag
 * that starts and ends while no visible view can scroll further up. observe arms on ACTION_DOWN,
 * disarms when any view can scroll up or the drag turns horizontal, and on ACTION_UP calls perform
 * if the vertical travel passes the threshold. The gesture state is static and tied to the
 * activity that received the down event.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

/**
 * Host-level pull-to-refresh gesture. Every vertical scroller in the view tree must
 * already be at the top, and the downward drag must travel more than 96dp.
 */
public final class YgzPullRefresh {
    private static Activity active;
    private static float downX, downY;
    private static boolean armed;
    private static long lastRefreshAt;

    private YgzPullRefresh() {}

    private static boolean isAtTop(View view) {
        // Null or non-visible views count as at top, so hidden scrollers never block the gesture.
        if (view == null || view.getVisibility() != View.VISIBLE) return true;
        // canScrollVertically(-1) is true when content can still scroll up; the depth-first search
        // stops at the first such view.
        if (view.canScrollVertically(-1)) return false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                if (!isAtTop(group.getChildAt(i))) return false;
            }
        }
        return true;
    }

    public static void observe(Activity activity, MotionEvent event) {
        if (activity == null || event == null) return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            active = activity;
            // Raw screen coordinates are used, so positions stay comparable whichever view
            // receives later events.
            downX = event.getRawX();
            downY = event.getRawY();
            Window window = activity.getWindow();
            armed = window != null && isAtTop(window.getDecorView());
            return;
        }
        // Events from another activity are ignored until that activity receives its own down
        // event.
        if (active != activity) return;
        if (action == MotionEvent.ACTION_MOVE) {
            if (!armed) return;
            Window window = activity.getWindow();
            if (window == null || !isAtTop(window.getDecorView())) {
                armed = false;
                return;
            }
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            // Cancel as soon as the gesture clearly becomes horizontal.
            if (Math.abs(dx) > Math.abs(dy)) armed = false;
            return;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (armed) {
                Window window = activity.getWindow();
                // On a display with density 2.75, the threshold is 264 px.
                float threshold = 96f * activity.getResources().getDisplayMetrics().density;
                if (window != null && isAtTop(window.getDecorView())
                        && event.getRawY() - downY > threshold) perform(activity);
            }
        } else if (action != MotionEvent.ACTION_CANCEL) {
            // Actions other than UP and CANCEL, such as a second pointer, leave the gesture state
            // untouched.
            return;
        }
        armed = false;
        active = null;
    }

    private static void perform(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        // Refreshes closer than 1200 ms apart are ignored; elapsedRealtime is not affected by
        // wall-clock changes.
        if (now - lastRefreshAt < 1200) return;
        lastRefreshAt = now;
        YgzAudio.play(activity, "sfx_button");
        Toast.makeText(activity, "正在刷新…",
                Toast.LENGTH_SHORT).show();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshCurrentPage();
        } else if (activity instanceof WebFeatureActivity) {
            ((WebFeatureActivity) activity).pullRefresh();
        } else {
            // Activities without their own refresh hook are recreated instead.
            activity.recreate();
        }
    }
}
