package com.meldavio.ly;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The identity page's wheel: one sector per option of the current stage, a fixed pointer at the
 * top, and the stage title in the hub. The page decides every value before spinning, so the wheel
 * only animates toward a known option.
 */
final class IdentityWheelView extends View {
    private static final int GOLD = Color.rgb(232, 205, 146);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();
    private final List<String> options = new ArrayList<>();
    private String title = "";
    /** Degrees clockwise; sector i's middle sits under the pointer when rotation + (i + .5) × sweep ≡ 0. */
    private float rotation;
    /** True once the wheel has stopped on an option, so that sector is highlighted. */
    private boolean landed;
    private ValueAnimator spin;

    IdentityWheelView(Context context) {
        super(context);
    }

    /**
     * Shows a new stage's options. The rotation is kept so consecutive stages continue from where
     * the last one stopped.
     */
    void setStage(String title, JSONArray values) {
        this.title = title == null ? "" : title;
        options.clear();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) options.add(values.optString(i, ""));
        }
        landed = false;
        invalidate();
    }

    /**
     * Spins several turns and stops on value, then runs onDone. A value missing from the options
     * cannot be shown, so onDone runs at once; a cancelled spin never runs it.
     */
    void spinTo(String value, final Runnable onDone) {
        cancelSpin();
        int index = options.indexOf(value);
        if (index < 0) {
            if (onDone != null) onDone.run();
            return;
        }
        float sweep = 360f / options.size();
        // A random offset inside the sector so the wheel does not always stop dead centre.
        float target = -(index + 0.5f + (float) (Math.random() - 0.5) * 0.6f) * sweep;
        float start = normalize(rotation);
        float end = start + 4 * 360f + normalize(target - start);
        landed = false;
        final ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(2600);
        animator.setInterpolator(new DecelerateInterpolator(2.2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // cancelSpin clears spin before cancelling, so only a finished spin reports back.
                if (spin != animator) return;
                spin = null;
                rotation = normalize(rotation);
                landed = true;
                invalidate();
                if (onDone != null) onDone.run();
            }
        });
        spin = animator;
        animator.start();
    }

    /** Shows value under the pointer at once, for a result loaded rather than drawn. */
    void settleOn(String value) {
        int index = options.indexOf(value);
        if (index < 0) return;
        cancelSpin();
        rotation = normalize(-(index + 0.5f) * 360f / options.size());
        landed = true;
        invalidate();
    }

    /** Stops a running spin where it is, without running its onDone. */
    void cancelSpin() {
        ValueAnimator running = spin;
        spin = null;
        if (running != null) running.cancel();
    }

    private static float normalize(float degrees) {
        float value = degrees % 360f;
        return value < 0 ? value + 360f : value;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(16);
        if (radius <= 0) return;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int count = options.size();
        paint.setStyle(Paint.Style.FILL);
        if (count == 0) {
            paint.setColor(Ui.CARD_2);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        float sweep = count == 0 ? 360f : 360f / count;
        int selected = landed && count > 0 ? (int) (normalize(-rotation) / sweep) % count : -1;
        // The label is sized to the sector's width halfway out, within 9–13dp.
        float textSize = Math.max(dp(9), Math.min(dp(13), (float) (radius * 0.6f * Math.toRadians(sweep) * 0.6f)));
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            // Alternating tones; an odd last sector takes a third one so it never matches the first.
            int fill = i % 2 == 0 ? Ui.CARD_2 : Ui.CARD_3;
            if (count % 2 == 1 && i == count - 1 && count > 1) fill = Ui.CARD;
            if (i == selected) fill = Color.argb(120, Color.red(GOLD), Color.green(GOLD), Color.blue(GOLD));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            // drawArc's 0° is three o'clock, hence the −90 to start sectors at the pointer.
            canvas.drawArc(oval, rotation + i * sweep - 90f, sweep, true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Ui.LINE);
            canvas.drawArc(oval, rotation + i * sweep - 90f, sweep, true, paint);
            // Labels run outward along the sector's middle so narrow sectors still fit them.
            canvas.save();
            canvas.rotate(rotation + (i + 0.5f) * sweep - 90f, cx, cy);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == selected ? Ui.WHITE : Ui.MUTED);
            canvas.drawText(shorten(options.get(i), 7), cx + radius - dp(22), cy + textSize / 3f, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(Color.argb(150, Color.red(GOLD), Color.green(GOLD), Color.blue(GOLD)));
        canvas.drawCircle(cx, cy, radius, paint);
        float hub = radius * 0.3f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.BG);
        canvas.drawCircle(cx, cy, hub, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Ui.LINE);
        canvas.drawCircle(cx, cy, hub, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.TEXT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(13));
        paint.setFakeBoldText(true);
        canvas.drawText(shorten(title, 5), cx, cy + dp(13) / 3f, paint);
        paint.setFakeBoldText(false);
        // Pointer: a gold triangle over the wheel's top edge, pointing at the chosen sector.
        pointer.reset();
        pointer.moveTo(cx - dp(11), cy - radius - dp(12));
        pointer.lineTo(cx + dp(11), cy - radius - dp(12));
        pointer.lineTo(cx, cy - radius + dp(10));
        pointer.close();
        paint.setColor(GOLD);
        canvas.drawPath(pointer, paint);
    }

    private static String shorten(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }
}
