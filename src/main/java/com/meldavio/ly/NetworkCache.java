/*
 * Installs a process-wide HTTP response cache in the app's cache directory, doing nothing without
 * a context or when one is already installed.
 */
package com.meldavio.ly;

import android.content.Context;
import android.net.http.HttpResponseCache;

import java.io.File;

final class NetworkCache {
    static void install(Context context) {
        try {
            if (context == null || HttpResponseCache.getInstalled() != null) return;
            File dir = new File(context.getCacheDir(), "ygz-http-v078");
            dir.mkdirs();
            // The cap is 256 × 1024 × 1024 = 268,435,456 bytes; any failure is swallowed, so
            // requests simply go uncached.
            HttpResponseCache.install(dir, 256L * 1024L * 1024L);
        } catch (Throwable ignored) {
        }
    }
}
