/*
 * Opens the ghost archive page inside a host activity entirely through reflection. It reads the
 * host's api, io and main fields, passes them to NativeGhostArchivePage.build, hides the host's
 * composeOrb view and hands the page to the host's replacePage method. Any failure along that path
 * falls back to the host's own showGhostArchive method.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

final class NativeGhostArchiveLauncher {
    private NativeGhostArchiveLauncher() {}

    static void open(Activity host) {
        if (host == null) return;
        try {
            Class<?> type = host.getClass();
            Object api = field(type, "api").get(host);
            Object io = field(type, "io").get(host);
            Object main = field(type, "main").get(host);
            Class<?> apiClass = Class.forName("com.meldavio.ly.ApiClient");
            Method build = Class.forName("com.meldavio.ly.NativeGhostArchivePage").getDeclaredMethod("build", Activity.class, apiClass, ExecutorService.class, Handler.class);
            build.setAccessible(true);
            Object page = build.invoke(null, host, api, io, main);
            // A null or non-View result is turned into an exception so the outer catch routes to
            // the fallback instead of replacing the page.
            if (!(page instanceof View)) throw new IllegalStateException("archive view missing");
            // Hiding the orb is optional; a missing field or wrong type is ignored here so the
            // page is still shown.
            try {
                Object orb = field(type, "composeOrb").get(host);
                if (orb instanceof View) ((View) orb).setVisibility(View.GONE);
            } catch (Throwable ignored) {}
            method(type, "replacePage", View.class).invoke(host, page);
        } catch (Throwable ignored) {
            openVerifiedFallback(host);
        }
    }

    /**
     * Swallows every failure, so if both the page and this fallback fail, opening does nothing.
     */
    private static void openVerifiedFallback(Activity host) {
        try { method(host.getClass(), "showGhostArchive").invoke(host); } catch (Throwable ignored) {}
    }

    /**
     * Searches type and then each superclass for a declared field of that name, so private fields
     * inherited by the host's runtime class are found; throws NoSuchFieldException once the
     * hierarchy runs out.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Class<?> current = type;
        while (current != null) {
            try {
                Field value = current.getDeclaredField(name);
                value.setAccessible(true);
                return value;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Same superclass walk as field, matching the exact parameter types given in args.
     */
    private static Method method(Class<?> type, String name, Class<?>... args) throws Exception {
        Class<?> current = type;
        while (current != null) {
            try {
                Method value = current.getDeclaredMethod(name, args);
                value.setAccessible(true);
                return value;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }
}
