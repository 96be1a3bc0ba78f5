/*
 * Helpers for the app shell's navigation: one derives a per-slot width for a four-slot bar from
 * the screen width, the other resets the social island and its scroller to a visible resting
 * state. Both tolerate null arguments.
 */
package com.meldavio.ly;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

final class NativeShellStability {
    private NativeShellStability() {
    }

    /**
     * Returns 0 for a null context and 82 dp when the width is unknown. For example, at 1080 px
     * with 1 dp = 3 px: content = min(1044, 1344) = 1044, usable = 1008, slot = 252, clamped to
     * [150, 264] = 252.
     */
    static int mineNavigationSlotWidth(Context context) {
        if (context == null) return 0;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        if (width <= 0) return Ui.dp(context, 82);
        int content = Math.min(Math.max(1, width - Ui.dp(context, 12)), Ui.dp(context, 448));
        int usable = Math.max(1, content - Ui.dp(context, 12));
        // Four slots share the usable width, clamped to a sane range.
        int balancedSlot = usable / 4;
        return Math.max(Ui.dp(context, 50), Math.min(Ui.dp(context, 88), balancedSlot));
    }

    static void showSocialNavigation(View island, HorizontalScrollView navigation) {
        if (island != null) {
            try {
                // Pending animations are cancelled first so one still in flight cannot overwrite
                // the reset alpha, visibility and translation.
                island.animate().cancel();
            } catch (Throwable ignored) {
            }
            island.setVisibility(View.VISIBLE);
            island.setAlpha(1f);
            island.setTranslationX(0f);
            island.setTranslationY(0f);
        }
        if (navigation != null) {
            try {
                navigation.animate().cancel();
            } catch (Throwable ignored) {
            }
            try {
                navigation.scrollTo(0, 0);
            } catch (Throwable ignored) {
            }
        }
    }
}
