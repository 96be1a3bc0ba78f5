/*
 * Attaches a long-press handler to a forum card that opens PostActionDialogs for the post. It
 * applies only to posts with a positive id that are not red packets. Deleting the post hides the
 * card, and editing it updates the card's accessibility text.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ExecutorService;

/** Shared forum-card long press that opens the post action dialogs. */
final class ForumPostLongPress {
	private ForumPostLongPress() {}

	static void bind(final Activity activity, final View card, final ExecutorService io, final Handler main, final Models.Post post) {
		// Any null argument, a non-positive id or a red-packet post leaves the card unchanged.
		if (activity == null || card == null || io == null || main == null || post == null || post.id <= 0 || "red_packet".equals(post.kind)) return;
		// If the card is not clickable, the listener goes on its first child, when there is one;
		// otherwise it goes on the card itself.
		final View target = card.isClickable() ? card : (card instanceof ViewGroup && ((ViewGroup)card).getChildCount() > 0 && ((ViewGroup)card).getChildAt(0) != null ? ((ViewGroup)card).getChildAt(0) : card);
		target.setLongClickable(true);
		target.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				try { v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); } catch (Throwable ignored) {}
				PostActionDialogs.show(activity, ApiClient.get(activity), io, main, post, new PostActionDialogs.Callback() {
					@Override public void onDeleted() { target.setVisibility(View.GONE); }
					@Override public void onUpdated(String title, String content) {
						target.setContentDescription("打开帖子：" + title + "，长按可管理");
					}
				});
				return true;
			}
		});
		// The hint is appended to the existing description at bind time, before any dialog runs.
		CharSequence old = target.getContentDescription();
		target.setContentDescription((old == null ? "打开帖子" : old.toString()) + "，长按可编辑、删除或举报");
	}
}
