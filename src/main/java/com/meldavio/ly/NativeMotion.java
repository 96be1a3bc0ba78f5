/*
 * Drives three kinds of animated UI feedback. nav switches a navigation label and its indicator
 * between an active and an inactive look. transition brings a new page view in while fading out
 * the old one and then detaching it from its host. press attaches a touch listener that shrinks a
 * view on touch, eases part of the way back after a hold, and springs back on release or drift.
 * The methods share no state, and each builds its curves per call from the two cubic-bezier
 * helpers below. Failures inside the animation code are caught and replaced, where possible, by
 * setting end values directly.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

final class NativeMotion {
    /**
     * Time after ACTION_DOWN before press treats the touch as held and fires long-press haptics.
     */
    private static final long LONG_PRESS_DELAY_MS = 380L;

    private NativeMotion() {
    }

    /**
     * Ease-out curve that rises fast and settles slowly; used for the quick press-down, the nav
     * label and the first overshoot step on release.
     */
    private static PathInterpolator fluid() {
        return new PathInterpolator(.16f, 1f, .30f, 1f);
    }

    /**
     * Slightly sharper ease-out curve used for settling motions: the nav indicator, page entry,
     * holds and the final return to scale 1.
     */
    private static PathInterpolator spring() {
        return new PathInterpolator(.18f, 1f, .22f, 1f);
    }

    /**
     * When animate is false the end values are applied at once, with no motion. An active label
     * lifts by 2 Ui.dp units; an inactive one shrinks to .975 and dims to .76. The inactive
     * indicator fades to 0 and shrinks to 18% of its width and 72% of its height.
     */
    static void nav(Activity activity, TextView view, View indicator, boolean active, boolean animate) {
        if (activity == null || view == null || indicator == null) {
            return;
        }
        try {
            view.setTextColor(active ? Ui.TEXT : Ui.MUTED);
            // Both animators are cancelled first so that a still-running animation from an earlier
            // toggle cannot keep writing values over the new target, including the values set
            // directly when animate is false.
            view.animate().cancel();
            indicator.animate().cancel();
            float yTarget = active ? -Ui.dp(activity, 2) : 0f;
            float scaleTarget = active ? 1f : .975f;
            float alphaTarget = active ? 1f : .76f;
            float alphaTargetIndicator = active ? 1f : 0f;
            float scaleXTarget = active ? 1f : .18f;
            float scaleYTarget = active ? 1f : .72f;
            if (!animate) {
                view.setTranslationY(yTarget);
                view.setScaleX(scaleTarget);
                view.setScaleY(scaleTarget);
                view.setAlpha(alphaTarget);
                indicator.setAlpha(alphaTargetIndicator);
                indicator.setScaleX(scaleXTarget);
                indicator.setScaleY(scaleYTarget);
                return;
            }
            PathInterpolator interpolator = fluid();
            view.animate()
                    .translationY(yTarget)
                    .scaleX(scaleTarget)
                    .scaleY(scaleTarget)
                    .alpha(alphaTarget)
                    .setDuration(240L)
                    .setInterpolator(interpolator)
                    .start();
            // The indicator runs 60 ms longer than the label and, when activating, starts 12 ms
            // later, so it trails the label's movement.
            indicator.animate()
                    .alpha(alphaTargetIndicator)
                    .scaleX(scaleXTarget)
                    .scaleY(scaleYTarget)
                    .setDuration(300L)
                    .setStartDelay(active ? 12L : 0L)
                    .setInterpolator(spring())
                    .start();
        } catch (Throwable ignored) {
            // This fallback restores only the essentials: the label's offset is cleared and the
            // indicator is shown or hidden. The label's scale and alpha are left as they were.
            try {
                view.setTranslationY(0f);
                indicator.setAlpha(active ? 1f : 0f);
                indicator.setScaleX(active ? 1f : .2f);
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    /**
     * current is reset to full scale, made invisible and shifted 3 Ui.dp units right and 8 down,
     * then animated to rest over 300 ms. previous may be null, for example for the first page;
     * otherwise it fades out and rises over 140 ms, then is removed from host.
     */
    static void transition(Activity activity, ViewGroup host, View previous, View current) {
        if (activity == null || host == null || current == null) {
            return;
        }
        try {
            current.animate().cancel();
            current.setAlpha(0f);
            current.setScaleX(1f);
            current.setScaleY(1f);
            current.setTranslationX(Ui.dp(activity, 3));
            current.setTranslationY(Ui.dp(activity, 8));
            current.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .translationY(0f)
                    .setDuration(300L)
                    .setInterpolator(spring())
                    .start();
            // Skipping when previous is current avoids fading out and removing the page that was
            // just brought in.
            if (previous != null && previous != current) {
                previous.animate().cancel();
                // The accelerating curve makes the outgoing page leave quickly, finishing well
                // before the 300 ms entry ends.
                previous.animate()
                        .alpha(0f)
                        .translationY(-Ui.dp(activity, 3))
                        .setDuration(140L)
                        .setInterpolator(new PathInterpolator(.40f, 0f, 1f, 1f))
                        .withEndAction(new Runnable() {
                            public void run() {
                                try {
                                    // The parent check makes removal a no-op if previous was
                                    // already removed or moved to another parent during the fade.
                                    if (previous.getParent() == host) {
                                        host.removeView(previous);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        })
                        .start();
            }
        } catch (Throwable ignored) {
            // On failure the new page is shown at rest and the old one is removed at once, so the
            // host is not left with an invisible current page.
            try {
                current.setAlpha(1f);
                current.setScaleX(1f);
                current.setScaleY(1f);
                current.setTranslationY(0f);
                if (previous != null && previous.getParent() == host) {
                    host.removeView(previous);
                }
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    /**
     * Replaces the view's touch listener with one that gives press feedback. scale is clamped to
     * .90–.99 for the pressed size, and the held size moves 58% of the way back to 1, capped at
     * .992. For example, scale .95 gives a pressed size of .95 and a held size of .95 + .05 × .58
     * = .979. Scale 1.2 clamps to .99, and its held size of .9958 is capped to .992.
     */
    static void press(View view, float scale) {
        if (view == null) {
            return;
        }
        final float pressedScale = Math.max(.90f, Math.min(.99f, scale));
        final float heldScale = Math.min(.992f, pressedScale + (1f - pressedScale) * .58f);
        // pressed[0] is true while a touch is tracked, and pressed[1] becomes true once the hold
        // has fired. origin holds the raw down coordinates. Arrays let the anonymous classes below
        // change this shared state.
        final boolean[] pressed = new boolean[2];
        final float[] origin = new float[2];
        final Runnable hold = new Runnable() {
            public void run() {
                // Guards against a hold that fires after the touch has ended or while the view is
                // not on screen.
                if (!pressed[0] || !view.isShown()) {
                    return;
                }
                pressed[1] = true;
                try {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } catch (Throwable ignored) {
                }
                try {
                    view.animate().cancel();
                    view.animate()
                            .scaleX(heldScale)
                            .scaleY(heldScale)
                            .setDuration(170L)
                            .setInterpolator(spring())
                            .start();
                } catch (Throwable ignored) {
                }
            }
        };

        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View ignored, MotionEvent event) {
                if (event == null) {
                    return false;
                }
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Removing any pending hold first means a new DOWN restarts the 380 ms count
                    // instead of letting an older one fire early.
                    view.removeCallbacks(hold);
                    pressed[0] = true;
                    pressed[1] = false;
                    origin[0] = event.getRawX();
                    origin[1] = event.getRawY();
                    try {
                        view.animate().cancel();
                        view.animate()
                                .scaleX(pressedScale)
                                .scaleY(pressedScale)
                                .setDuration(72L)
                                .setInterpolator(fluid())
                                .start();
                    } catch (Throwable ignoredAnimation) {
                    }
                    view.postDelayed(hold, LONG_PRESS_DELAY_MS);
                    // Returning false on every action lets the view's own touch handling, such as
                    // click detection, still run; this listener only adds visuals.
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE && pressed[0]) {
                    float dx = Math.abs(event.getRawX() - origin[0]);
                    float dy = Math.abs(event.getRawY() - origin[1]);
                    // Movement past 14 Ui.dp units on either axis counts as a drag and ends the
                    // feedback. pressed[0] is then false, so later moves and the UP are ignored.
                    if (dx > Ui.dp(view.getContext(), 14) || dy > Ui.dp(view.getContext(), 14)) {
                        release();
                    }
                    return false;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // The pressed check prevents a second release animation after a drift has
                    // already released the view.
                    if (pressed[0]) {
                        release();
                    }
                    return false;
                }
                return false;
            }

            // wasHeld is read before the flags are cleared. A held press overshoots to 1.012 in 90
            // ms, then settles to 1 in 160 ms; a short tap returns to 1 in 190 ms.
            private void release() {
                view.removeCallbacks(hold);
                boolean wasHeld = pressed[1];
                pressed[0] = false;
                pressed[1] = false;
                try {
                    view.animate().cancel();
                    if (wasHeld) {
                        view.animate()
                                .scaleX(1.012f)
                                .scaleY(1.012f)
                                .setDuration(90L)
                                .setInterpolator(fluid())
                                .withEndAction(new Runnable() {
                                    public void run() {
                                        try {
                                            view.animate()
                                                    .scaleX(1f)
                                                    .scaleY(1f)
                                                    .setDuration(160L)
                                                    .setInterpolator(spring())
                                                    .start();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                })
                                .start();
                    } else {
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(190L)
                                .setInterpolator(spring())
                                .start();
                    }
                } catch (Throwable ignored) {
                    try {
                        // If animating fails, the scale is snapped to 1 so the view is not left
                        // shrunk.
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                    } catch (Throwable ignoredAgain) {
                    }
                }
            }
        });
    }
}
