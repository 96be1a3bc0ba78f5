/*
 * Decodes downsampled thumbnails from content URIs on a shared two-thread pool and sets them on
 * ImageViews from the main thread. Each view is tagged with its URI string before work starts, and
 * a result is applied only if the tag still matches, so a view rebound to another URI keeps the
 * newer request. Decoding takes two passes: one reads only the bounds, the second decodes with a
 * sample size.
 */
package com.meldavio.ly;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AsyncThumbnailLoader {
    /**
     * Shared by all calls, so at most two decodes run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private AsyncThumbnailLoader() { }

    static void load(final Context context, final Uri uri, final ImageView imageView, final int maxDp) {
        final String key = uri == null ? "" : uri.toString();
        imageView.setTag(key);
        // The old image is cleared so a reused view shows nothing stale; a null URI leaves the
        // view blank.
        imageView.setImageDrawable(null);
        if (key.length() == 0) return;
        EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream input = null;
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        input = resolver.openInputStream(uri);
                        BitmapFactory.decodeStream(input, null, bounds);
                        if (input != null) { input.close(); input = null; }
                        int largest = Math.max(bounds.outWidth, bounds.outHeight);
                        int sample = 1;
                        while (largest / sample > maxDp * 2) sample *= 2;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = Math.max(1, sample);
                        // RGB_565 uses two bytes per pixel and drops alpha.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        input = resolver.openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    } finally {
                        if (input != null) input.close();
                    }
                } catch (Throwable ignored) {
                }
                final Bitmap decoded = bitmap;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // A failed decode leaves the view empty.
                        if (key.equals(imageView.getTag()) && decoded != null) imageView.setImageBitmap(decoded);
                    }
                });
            }
        });
    }
}
