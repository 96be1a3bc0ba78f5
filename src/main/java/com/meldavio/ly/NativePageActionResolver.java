/*
 * Searches a view tree depth-first for the first shown view whose content description equals
 * either of the two action labels, and returns it or null. Children are visited from last to
 * first, so later children, which normally draw on top, are found before earlier ones. Subtrees
 * whose root is not VISIBLE, and views that throw while being read, are skipped.
 */
package com.meldavio.ly;

import android.view.View;
import android.view.ViewGroup;

final class NativePageActionResolver {
    private static final String ARCHIVE_ACTION = "上传厉鬼图鉴";
    private static final String FORUM_ACTION = "发布帖子";

    private NativePageActionResolver() {
    }

    static View findVisible(View root) {
        if (root == null) {
            return null;
        }
        try {
            CharSequence description = root.getContentDescription();
            // Alpha above .02 excludes views faded to nearly nothing, such as one in the middle of
            // a fade-out.
            if (description != null && (FORUM_ACTION.contentEquals(description)
                    || ARCHIVE_ACTION.contentEquals(description))
                    && root.getVisibility() == View.VISIBLE
                    && root.getAlpha() > .02f
                    && root.isShown()) {
                return root;
            }
        } catch (Throwable ignored) {
        }
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child;
            try {
                child = group.getChildAt(index);
                if (child == null || child.getVisibility() != View.VISIBLE) {
                    continue;
                }
            } catch (Throwable ignored) {
                continue;
            }
            View found = findVisible(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
