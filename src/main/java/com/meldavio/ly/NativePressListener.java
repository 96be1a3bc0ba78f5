/*
 * Touch listener giving press feedback with alpha added. On DOWN the view shrinks and dims to 92%
 * of its starting alpha. After 380 ms of holding, it eases partly back and returns to its full
 * starting alpha. On UP, CANCEL or a drift beyond 14 Ui.dp units, it springs back to scale 1.
 * State lives in instance fields, so an instance tracks one press at a time, and a new DOWN first
 * cancels the pending hold of any earlier press. restoringView marks a view that is still
 * animating back, so its next press does not capture a mid-animation alpha.
 */
package com.meldavio.ly;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

final class NativePressListener implements View.OnTouchListener {
    private static final long LONG_PRESS_DELAY_MS = 380L;
    /**
     * The press curve starts gently and settles late; the release curve rises fast and settles
     * slowly.
     */
    private static final PathInterpolator PRESS_CURVE = new PathInterpolator(.20f, 0f, 0f, 1f);
    private static final PathInterpolator RELEASE_CURVE = new PathInterpolator(.16f, 1f, .30f, 1f);

    /**
     * Raw value from the caller; clamp limits it to .88–.99 each time it is used.
     */
    private final float requestedScale;
    /**
     * View of the touch being tracked, which the hold runnable reads; null between presses.
     */
    private View pressedView;
    private float originX;
    private float originY;
    private boolean tracking;
    private boolean held;
    /**
     * Alpha read at ACTION_DOWN, unless the view is still easing back from the previous press. It is
     * restored on release, so a view that was already translucent does not end up fully opaque.
     */
    private float originAlpha = 1f;
    /**
     * View whose return animation is still running; cleared by endRestore when that animation
     * finishes, or on the next DOWN.
     */
    private View restoringView;
    /**
     * Runs 380 ms after DOWN, only if the press is still tracked and shown. For example, a
     * requested .80 clamps to .88, and the held scale is .88 + .12 × .58 = .9496. Alpha goes from
     * the pressed 92% back to originAlpha.
     */
    private final Runnable holdAnimation = new Runnable() {
        @Override
        public void run() {
            View view = pressedView;
            if (!tracking || view == null || !view.isShown()) {
                return;
            }
            held = true;
            float scale = clamp(requestedScale);
            float heldScale = Math.min(.992f, scale + (1f - scale) * .58f);
            try {
                view.animate().cancel();
                view.animate()
                        .scaleX(heldScale)
                        .scaleY(heldScale)
                        .alpha(originAlpha)
                        .setDuration(170L)
                        .setInterpolator(RELEASE_CURVE)
                        .start();
            } catch (Throwable ignored) {
            }
        }
    };

    NativePressListener(float requestedScale) {
        this.requestedScale = requestedScale;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == null || event == null) {
            return false;
        }
        try {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Clears any earlier press, including one on another view that shares this
                // listener, so its hold cannot fire later.
                cancelPending();
                pressedView = view;
                tracking = true;
                held = false;
                originX = event.getRawX();
                originY = event.getRawY();
                // A view still easing back has a mid-animation alpha, so the earlier originAlpha
                // is kept. For example, with an original alpha of .80, a second press at .76 still
                // keeps .80.
                if (view != restoringView) {
                    originAlpha = view.getAlpha();
                }
                restoringView = null;
                float scale = clamp(requestedScale);
                view.animate().cancel();
                view.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .alpha(originAlpha * .92f)
                        .setDuration(72L)
                        .setInterpolator(PRESS_CURVE)
                        .start();
                view.postDelayed(holdAnimation, LONG_PRESS_DELAY_MS);
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE && tracking) {
                float dx = Math.abs(event.getRawX() - originX);
                float dy = Math.abs(event.getRawY() - originY);
                float movementLimit = Ui.dp(view.getContext(), 14);
                if (dx > movementLimit || dy > movementLimit) {
                    release(view);
                }
                return false;
            }
            // UP and CANCEL release even when tracking is already false, which just animates the
            // view to rest again.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                release(view);
                return false;
            }
            return false;
        } catch (Throwable ignored) {
            // Any failure snaps the view to rest instead of leaving it shrunk or dimmed.
            resetImmediately(view);
            return false;
        }
    }

    /**
     * Marks view as restoring and animates it back to scale 1 and originAlpha. A held press
     * overshoots to 1.012 in 90 ms, then settles in 160 ms; a tap returns in 190 ms. Only the
     * final animation clears restoringView.
     */
    private void release(View view) {
        if (view == null) {
            return;
        }
        view.removeCallbacks(holdAnimation);
        boolean wasHeld = held;
        tracking = false;
        held = false;
        pressedView = null;
        restoringView = view;
        try {
            view.animate().cancel();
            if (wasHeld) {
                view.animate()
                        .scaleX(1.012f)
                        .scaleY(1.012f)
                        .alpha(originAlpha)
                        .setDuration(90L)
                        .setInterpolator(RELEASE_CURVE)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.animate()
                                            .scaleX(1f)
                                            .scaleY(1f)
                                            .alpha(originAlpha)
                                            .setDuration(160L)
                                            .setInterpolator(RELEASE_CURVE)
                                            .withEndAction(endRestore(view))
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
                        .alpha(originAlpha)
                        .setDuration(190L)
                        .setInterpolator(RELEASE_CURVE)
                        .withEndAction(endRestore(view))
                        .start();
            }
        } catch (Throwable ignored) {
            resetImmediately(view);
        }
    }

    private void cancelPending() {
        if (pressedView != null) {
            try {
                pressedView.removeCallbacks(holdAnimation);
            } catch (Throwable ignored) {
            }
        }
        tracking = false;
        held = false;
        pressedView = null;
    }

    /**
     * Clears restoringView only if no later press has already set it to another view.
     */
    private Runnable endRestore(final View view) {
        return new Runnable() {
            @Override
            public void run() {
                if (restoringView == view) {
                    restoringView = null;
                }
            }
        };
    }

    /**
     * Drops all tracking state and snaps the view to scale 1 and originAlpha.
     */
    private void resetImmediately(View view) {
        cancelPending();
        restoringView = null;
        if (view != null) {
            try {
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setAlpha(originAlpha);
            } catch (Throwable ignored) {
            }
        }
    }

    private static float clamp(float scale) {
        return Math.max(.88f, Math.min(.99f, scale));
    }
}
