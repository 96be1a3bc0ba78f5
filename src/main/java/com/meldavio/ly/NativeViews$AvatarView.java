package com.meldavio.ly;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Locale;

final class NativeViews$AvatarView extends FrameLayout {
    final NativeViews.CircleImageView avatar;
    final RevivalFrameView frame;

    /**
     * Failures here are swallowed, so avatar and frame may be null; every later use checks for
     * that.
     */
    NativeViews$AvatarView(Context context) {
        super(context);
        RevivalFrameView frameView = null;
        NativeViews.CircleImageView avatarView = null;
        try {
            // Clipping is off so scaled or overhanging children are not cut at this view's bounds.
            setClipChildren(false);
            setClipToPadding(false);
            avatarView = new NativeViews.CircleImageView(context);
            avatarView.setBackgroundColor(Ui.CARD_3);
            frameView = new RevivalFrameView(context);
            frameView.setBackgroundColor(0);
            frameView.setVisibility(8);
            addView(avatarView, new FrameLayout.LayoutParams(-1, -1, 17));
            // The frame is added last so it draws above the avatar.
            addView(frameView, new FrameLayout.LayoutParams(-1, -1, 17));
        } catch (Throwable th) {
        }
        this.avatar = avatarView;
        this.frame = frameView;
        resetGeometry();
    }

    void bind(String avatarUrl, String frameUrl) {
        try {
            resetGeometry();
            // A null or blank avatar URL falls back to the bundled default image.
            String safeAvatar = avatarUrl == null ? "" : avatarUrl.trim();
            if (safeAvatar.length() == 0) {
                safeAvatar = "assets/default-avatar.png";
            }
            if (this.avatar != null) {
                try {
                    this.avatar.bind(safeAvatar, 320);
                } catch (Throwable th) {
                }
            }
            if (this.frame != null) {
                // Matched case-insensitively; only URLs containing one of the two revival markers
                // show the frame, any other value hides it.
                String safeFrame = frameUrl == null ? "" : frameUrl.trim().toLowerCase(Locale.US);
                boolean revival = safeFrame.contains("ghost_domain_revival_v0830")
                        || safeFrame.contains("ghost-domain-revival-frame");
                this.frame.setVisibility(revival ? 0 : 8);
                if (revival) {
                    this.frame.setAlpha(1.0f);
                    this.frame.invalidate();
                    // Keeps the frame above the avatar even if child order has changed.
                    this.frame.bringToFront();
                }
            }
        } catch (Throwable th2) {
        }
    }

    /**
     * Clears leftover scale and translation so a reused view starts at its natural geometry.
     */
    private void resetGeometry() {
        try {
            if (this.avatar != null) {
                this.avatar.setScaleX(1.0f);
                this.avatar.setScaleY(1.0f);
                this.avatar.setTranslationX(0.0f);
                this.avatar.setTranslationY(0.0f);
            }
            if (this.frame != null) {
                this.frame.setScaleX(1.0f);
                this.frame.setScaleY(1.0f);
                this.frame.setTranslationX(0.0f);
                this.frame.setTranslationY(0.0f);
            }
        } catch (Throwable th) {
        }
    }
}
