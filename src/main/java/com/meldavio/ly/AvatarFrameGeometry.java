/*
 * Finds the transparent opening in the middle of an avatar frame image and returns it as left,
 * top, right and bottom insets. Each inset is a fraction of a square canvas whose side equals the
 * image's longer side. The image is scaled down to at most 240 px, and a grid of transparent
 * points near the center is searched for the widest clear circle, measured by clearRadius. Tiny
 * images, a small opening or any error give a copy of FALLBACK.
 */
package com.meldavio.ly;

import android.graphics.Bitmap;

final class AvatarFrameGeometry {
    /**
     * Returned as clones so callers never change the shared array.
     */
    private static final float[] FALLBACK = new float[]{0.20f, 0.20f, 0.20f, 0.20f};
    /**
     * Alpha below 72 of 255 counts as transparent.
     */
    private static final int ALPHA_EDGE = 72;

    private AvatarFrameGeometry() { }

    static float[] detect(Bitmap combined) {
        if (combined == null || combined.isRecycled()) return FALLBACK.clone();
        Bitmap work = combined;
        try {
            int originalWidth = combined.getWidth();
            int originalHeight = combined.getHeight();
            if (originalWidth < 16 || originalHeight < 16) return FALLBACK.clone();
            // Scaling is capped at 1, so 960×480 becomes 240×120 and images of 240 px or less keep
            // their size.
            float scale = Math.min(1f, 240f / Math.max(originalWidth, originalHeight));
            int width = Math.max(16, Math.round(originalWidth * scale));
            int height = Math.max(16, Math.round(originalHeight * scale));
            if (width != originalWidth || height != originalHeight) {
                work = Bitmap.createScaledBitmap(combined, width, height, true);
            }
            int[] pixels = new int[width * height];
            work.getPixels(pixels, 0, width, 0, 0, width, height);
            int minimum = Math.min(width, height);
            int centerX = width / 2;
            int centerY = height / 2;
            // For a shorter side of 120, the window is 14 px and the step is 4.
            int window = Math.max(4, Math.round(minimum * 0.12f));
            int step = Math.max(2, minimum / 28);
            int bestX = centerX;
            int bestY = centerY;
            float bestRadius = 0f;
            for (int y = centerY - window; y <= centerY + window; y += step) {
                for (int x = centerX - window; x <= centerX + window; x += step) {
                    if (!inside(x, y, width, height)) continue;
                    if (alpha(pixels[y * width + x]) >= ALPHA_EDGE) continue;
                    float radius = clearRadius(pixels, width, height, x, y);
                    if (radius > bestRadius) {
                        bestRadius = radius;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            // An opening under 14% of the shorter side, e.g. 16.8 px at 120, counts as not found.
            if (bestRadius < minimum * 0.14f) return FALLBACK.clone();
            // Pulls the radius in by 1.2% of the shorter side, at least 1 px, while keeping it at
            // least 1.
            float inset = Math.max(1f, bestRadius - Math.max(1f, minimum * 0.012f));
            int canvasSize = Math.max(width, height);
            // Centers the image in the square canvas; for 240×120, the canvas is 240 and y shifts
            // by 60.
            float centerXInCanvas = bestX + (canvasSize - width) * 0.5f;
            float centerYInCanvas = bestY + (canvasSize - height) * 0.5f;
            return new float[]{
                bounded((centerXInCanvas - inset) / canvasSize),
                bounded((centerYInCanvas - inset) / canvasSize),
                bounded((canvasSize - centerXInCanvas - inset) / canvasSize),
                bounded((canvasSize - centerYInCanvas - inset) / canvasSize)
            };
        } catch (Throwable ignored) {
            return FALLBACK.clone();
        } finally {
            if (work != null && work != combined) {
                try { work.recycle(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Casts 48 rays from (cx, cy), each stepping out from 2 px until it meets an opaque pixel,
     * leaves the image, or reaches the distance to the nearest edge. The shortest ray, no larger
     * than that edge distance, is the radius.
     */
    private static float clearRadius(int[] pixels, int width, int height, int cx, int cy) {
        int maximum = Math.min(Math.min(cx, width - 1 - cx), Math.min(cy, height - 1 - cy));
        float result = maximum;
        maximum = Math.max(2, maximum);
        int rays = 48;
        for (int i = 0; i < rays; i++) {
            double angle = Math.PI * 2.0 * i / rays;
            float cosine = (float) Math.cos(angle);
            float sine = (float) Math.sin(angle);
            int distance = 2;
            while (distance <= maximum) {
                int x = Math.round(cx + distance * cosine);
                int y = Math.round(cy + distance * sine);
                if (!inside(x, y, width, height) || alpha(pixels[y * width + x]) >= ALPHA_EDGE) break;
                distance++;
            }
            if (distance > maximum) distance = maximum;
            if (distance < result) result = distance;
        }
        return result;
    }

    /**
     * The unsigned shift yields the top byte as 0–255.
     */
    private static int alpha(int color) { return color >>> 24; }
    private static boolean inside(int x, int y, int width, int height) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }
    /**
     * Clamps each inset to the range 0.08–0.38.
     */
    private static float bounded(float value) { return Math.max(0.08f, Math.min(0.38f, value)); }
}
