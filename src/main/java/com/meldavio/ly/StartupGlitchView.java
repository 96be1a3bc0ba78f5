/*
 * Plays a 900 ms start-up overlay. A ValueAnimator moves progress from 0 to 1 and redraws on every
 * update. onDraw paints the background, fading it over the second half, with random torn bars that
 * grow fewer and fainter as the animation goes on. Attaching to a window starts the animation. A
 * natural end removes the view from its parent, while detaching cancels the animation without
 * removing the view.
 */
package com.meldavio.ly;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.view.View;

import java.util.Random;

/**
 * The start-up overlay: a short glitch of torn colour bars over the dark background that fades
 * out, then takes itself out of its parent. It is not clickable, so taps reach the shell beneath
 * it from the first frame.
 */
final class StartupGlitchView extends View {
    private static final long DURATION_MS = 900L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Progress runs from 0 to 1 and is copied into progress on each frame.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float progress;

    StartupGlitchView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() also calls onAnimationEnd, so this flag keeps a cancelled run from removing
            // the view. It is reset on start, so a run after reattaching can still remove it.
            private boolean canceled;

            @Override public void onAnimationStart(Animator animation) {
                canceled = false;
            }

            @Override public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override public void onAnimationEnd(Animator animation) {
                if (canceled) return;
                if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(StartupGlitchView.this);
            }
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check keeps a second attach from restarting a run that is already going.
        if (!animator.isStarted()) animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        // The background fades over the second half; the bars thin out as it goes.
        float fade = progress < 0.5f ? 1f : 1f - (progress - 0.5f) * 2f;
        int width = getWidth();
        int height = getHeight();
        // Example: at progress 0.75, fade is 1 - 0.25 * 2 = 0.5, so the alpha is 127.
        canvas.drawColor(Color.argb((int) (255 * fade), Color.red(Ui.BG), Color.green(Ui.BG), Color.blue(Ui.BG)));
        // Progress 0 gives 11 bars, 0.5 gives 6, and 1 gives 1.
        int bars = (int) (10 * (1f - progress)) + 1;
        for (int i = 0; i < bars && height > 0; i++) {
            // A new random position is chosen on every frame, so the bars jump instead of sliding.
            float top = random.nextInt(height);
            float shift = (random.nextFloat() - 0.5f) * width * 0.12f;
            paint.setColor(i % 2 == 0 ? Color.argb((int) (150 * fade), 255, 40, 70) : Color.argb((int) (150 * fade), 40, 230, 255));
            // Bars are 2 px plus a random extra below max(3, height / 40); an 800 px view gives
            // bars 2 to 21 px thick.
            canvas.drawRect(shift, top, width + shift, top + 2 + random.nextInt(Math.max(3, height / 40)), paint);
        }
    }
}
