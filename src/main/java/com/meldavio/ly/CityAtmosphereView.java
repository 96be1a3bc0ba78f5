/*
 * Overlay view that animates the weather above an ImageView. It pans the enlarged image slowly
 * from side to side. Depending on the weather string, it also draws a rain cloud with falling
 * drops, a fog band or a sun glow. Redraws drive themselves: each onDraw calls schedule, which
 * posts this Runnable once, and run invalidates to trigger the next onDraw. setWeather and the
 * attach and detach hooks reset the drop list, lastDropAt and epoch, so a new state starts without
 * a burst of stale drops.
 */
package com.meldavio.ly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

final class CityAtmosphereView extends View implements Runnable {
    /**
     * A drop is due every 20 ms and lives 2000 ms, so about 100 drops are alive at a time, under
     * the cap of 110.
     */
    private static final long DROP_INTERVAL_MS = 20L;
    private static final long DROP_LIFETIME_MS = 2000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rain = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Drop> drops = new ArrayList<Drop>();
    private final Random random = new Random();
    private final ImageView image;
    private String weather = "cloudy";
    private long epoch = SystemClock.uptimeMillis();
    private long lastDropAt;
    /**
     * Stops a second callback from being posted while one is pending.
     */
    private boolean scheduled;

    private static final class Drop {
        final float left, width, height;
        final long bornAt;

        Drop(float left, float width, float height, long bornAt) {
            this.left = left;
            this.width = width;
            this.height = height;
            this.bornAt = bornAt;
        }
    }

    CityAtmosphereView(Context context, ImageView image) {
        super(context);
        this.image = image;
        setClickable(false);
        setWillNotDraw(false);
        rain.setStyle(Paint.Style.STROKE);
        rain.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Matching uses substrings of the normalized value, so "heavyrain" or "thunderstorm" count as
     * rain.
     */
    private boolean isRain() {
        return weather.contains("rain") || weather.contains("storm")
                || "drizzle".equals(weather) || "sleet".equals(weather);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        long now = SystemClock.uptimeMillis();
        float time = (now - epoch) / 1000f;
        if (image != null) {
            // A triangle wave with a 12 s period, mapped to -1..1: -1 at 0 s, 0 at 3 s and 9 s, 1
            // at 6 s. The image shifts up to 5 dp sideways and 1 dp vertically, in the opposite
            // sense.
            float slow = (time % 12f) / 6f;
            float oscillation = (slow > 1f ? 2f - slow : slow) * 2f - 1f;
            image.setScaleX(1.055f);
            image.setScaleY(1.055f);
            image.setTranslationX(oscillation * Ui.dp(getContext(), 5));
            image.setTranslationY(oscillation * -Ui.dp(getContext(), 1));
        }

        if (isRain()) {
            drawSilvanaRain(canvas, now, width, height);
        } else {
            // Outside rain the drops are discarded, so a later switch to rain starts empty.
            drops.clear();
            if ("fog".equals(weather) || "haze".equals(weather)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(height * 0.28f);
                paint.setColor(Color.argb(36, 215, 226, 230));
                canvas.drawLine(-30, height * 0.72f, width + 30, height * 0.72f, paint);
            } else if ("clear".equals(weather) || "partly_cloudy".equals(weather)
                    || "heatwave".equals(weather)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(46, 255, 226, 151));
                canvas.drawCircle(width * 0.78f, height * 0.16f, Math.max(width, height) * 0.21f, paint);
            }
        }
        schedule();
    }

    private void drawSilvanaRain(Canvas canvas, long now, int width, int height) {
        if (lastDropAt == 0L) lastDropAt = now;
        // Catches up every 20 ms step missed since the last frame. lastDropAt advances by exact
        // steps, so spawning does not drift with frame timing.
        while (now - lastDropAt >= DROP_INTERVAL_MS && drops.size() < 110) {
            lastDropAt += DROP_INTERVAL_MS;
            drops.add(new Drop(
                    (float) Math.floor(random.nextDouble() * 310.0),
                    0.5f + random.nextFloat() * 5.0f,
                    0.5f + random.nextFloat() * 50.0f,
                    lastDropAt));
        }

        // Fits a 340 by 470 design box, with the scale clamped to 0.72..1.22. For example, 1080 by
        // 600 gives min(3.18, 1.28), clamped to 1.22, then offsetX (1080 - 390.4) / 2 = 344.8 and
        // offsetY max(54, 78) = 78.
        float target = Math.min(width / 340f, height / 470f);
        float scale = Math.max(0.72f, Math.min(1.22f, target));
        float offsetX = (width - 320f * scale) * 0.5f;
        float offsetY = Math.max(54f, height * 0.13f);
        // Drops are drawn before the cloud, so the cloud covers the point where they start.
        drawDrops(canvas, now, offsetX, offsetY, scale);

        // The flash covers the last 100 ms of each 2 s cycle: a halo larger than the cloud, plus a
        // white cloud.
        boolean flash = (now % 2000L) >= 1900L;
        int cloudColor = flash ? Color.rgb(255, 255, 255) : Color.rgb(72, 79, 89);
        if (flash) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(82, 255, 255, 255));
            canvas.drawCircle(offsetX + 95f * scale, offsetY + 5f * scale, 66f * scale, paint);
            canvas.drawCircle(offsetX + 185f * scale, offsetY - 5f * scale, 96f * scale, paint);
        }

        paint.setColor(cloudColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(offsetX + 95f * scale, offsetY + 5f * scale, 55f * scale, paint);
        canvas.drawCircle(offsetX + 185f * scale, offsetY - 5f * scale, 85f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A round-capped stroke 100 units thick forms the cloud's flat base below the two circles.
        paint.setStrokeWidth(100f * scale);
        canvas.drawLine(offsetX + 50f * scale, offsetY + 50f * scale,
                offsetX + 270f * scale, offsetY + 50f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawDrops(Canvas canvas, long now, float offsetX, float offsetY, float scale) {
        rain.setColor(Color.rgb(5, 162, 235));
        Iterator<Drop> iterator = drops.iterator();
        while (iterator.hasNext()) {
            Drop drop = iterator.next();
            long age = now - drop.bornAt;
            if (age < 0L) continue;
            if (age >= DROP_LIFETIME_MS) {
                iterator.remove();
                continue;
            }

            // Three phases over the lifetime. The first 70% falls from 0 to 360 units (700 ms
            // gives progress 0.5 and y 180). The span from 70% to 80% shrinks the length to 0.2.
            // The last 20% widens the stroke up to 15 times while its length shrinks to nothing.
            float progress = age / (float) DROP_LIFETIME_MS;
            float y;
            float width;
            float height;
            if (progress < 0.7f) {
                progress /= 0.7f;
                y = 360f * progress;
                width = 1f;
                height = 1f;
            } else if (progress < 0.8f) {
                y = 360f;
                width = 1f;
                height = 1f - (progress - 0.7f) * 8f;
            } else {
                float finish = (progress - 0.8f) / 0.2f;
                y = 360f;
                width = 1f + 14f * finish;
                height = 0.2f * (1f - finish);
            }
            float x = offsetX + drop.left * scale;
            float top = offsetY + (40f + y) * scale;
            rain.setStrokeWidth(Math.max(0.5f, drop.width * scale * width));
            canvas.drawLine(x, top, x, top + Math.max(0.01f, drop.height * scale * height), rain);
        }
    }

    private void schedule() {
        if (!scheduled && isShown()) {
            scheduled = true;
            // Rain redraws every 20 ms to match the spawn rate; other weather redraws every 40 ms.
            postDelayed(this, isRain() ? DROP_INTERVAL_MS : 40L);
        }
    }

    @Override public void run() {
        // Clearing the flag first lets the onDraw triggered here post the next frame.
        scheduled = false;
        if (isAttachedToWindow() && isShown()) invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting the spawn clock prevents a catch-up burst after time spent off-window.
        lastDropAt = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Cleared so that schedule can post again after reattachment.
        scheduled = false;
        drops.clear();
        super.onDetachedFromWindow();
    }

    void setWeather(String value) {
        // Lowercases the value and removes everything except a-z and underscore, so "Heavy Rain!"
        // becomes "heavyrain", and null means cloudy. The pan then restarts and the drops are
        // cleared.
        weather = value == null ? "cloudy" : value.toLowerCase(Locale.US).replaceAll("[^a-z_]", "");
        epoch = SystemClock.uptimeMillis();
        lastDropAt = epoch;
        drops.clear();
        invalidate();
    }
}
