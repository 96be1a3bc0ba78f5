/*
 * Keeps a media-style notification with previous, play/pause and next buttons in step with the
 * app's audio and, where the system allows, runs it as a foreground service. update stores the
 * title, artist and playing state in static volatile fields and sends a refresh command.
 * onStartCommand promotes the service and builds the notification from those fields. A button tap
 * comes back as a service intent, which onStartCommand forwards to YgzAudio.control as -1, 0 or 1
 * before redrawing the notification. If promotion fails, an ordinary notification with the same id
 * is posted instead. stop clears the session flag, cancels the notification and stops the service.
 */
package com.meldavio.ly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public final class MusicPlaybackService extends Service {
    private static final String CHANNEL_ID = "meldavio_music_playback_v3";
    /**
     * The foreground and fallback notifications share this id, so each replaces the other rather
     * than stacking.
     */
    private static final int NOTIFICATION_ID = 7813;
    private static final String ACTION_REFRESH = "com.meldavio.ly.MUSIC_REFRESH";
    private static final String ACTION_PREVIOUS = "com.meldavio.ly.MUSIC_PREVIOUS";
    private static final String ACTION_TOGGLE = "com.meldavio.ly.MUSIC_TOGGLE";
    private static final String ACTION_NEXT = "com.meldavio.ly.MUSIC_NEXT";
    private static final String ACTION_STOP = "com.meldavio.ly.MUSIC_STOP";

    /**
     * Static and volatile, so the static entry points and the service instance share them across
     * threads. The fallback notification reads them without any service instance.
     */
    private static volatile String currentTitle = "驭鬼者音乐";
    private static volatile String currentArtist = "正在播放";
    private static volatile boolean currentPlaying = false;
    private static volatile boolean sessionActive = false;

    static void update(Context context, String title, String artist, boolean playing) {
        if (context == null) return;
        // Blank values keep the previous text. For example, update(context, " ", "A", true) leaves
        // the title as it was and sets the artist to "A".
        currentTitle = safe(title, currentTitle);
        currentArtist = safe(artist, currentArtist);
        currentPlaying = playing;
        sessionActive = true;
        // The refresh command carries the same values; onStartCommand shows them in the notification.
        Intent intent = new Intent(context, MusicPlaybackService.class).setAction(ACTION_REFRESH)
                .putExtra("title", currentTitle).putExtra("artist", currentArtist).putExtra("playing", playing);
        try {
            // From O on, a service started this way has to call startForeground soon after;
            // onStartCommand does this through promoteSafely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Throwable ignored) {
            // Starting a foreground service from the background may be refused: the plain
            // notification still shows what plays.
            publishFallback(context);
        }
    }

    static void stop(Context context) {
        if (context == null) return;
        // Cleared first, so a button command still queued behind this call finds no session and
        // stops the service instead of redrawing the notification.
        sessionActive = false;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {
        }
        try {
            context.stopService(new Intent(context, MusicPlaybackService.class));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and the action may be
        // null. Every later check compares with constant.equals(action), so neither case throws.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_REFRESH.equals(action) && intent != null) {
            currentTitle = safe(intent.getStringExtra("title"), currentTitle);
            currentArtist = safe(intent.getStringExtra("artist"), currentArtist);
            // A missing extra keeps the current value, so a refresh without "playing" leaves the
            // state unchanged.
            currentPlaying = intent.getBooleanExtra("playing", currentPlaying);
            sessionActive = true;
        }
        // Statics return to their initial values when the process is recreated. A sticky restart
        // with a null intent then finds sessionActive false and stops without showing anything.
        if (!sessionActive) {
            try {
                stopSelf(startId);
            } catch (Throwable ignored) {
            }
            return START_NOT_STICKY;
        }
        // Promotion runs before any action is handled, so a start from startForegroundService
        // always reaches startForeground first. On failure promoteSafely has already posted the
        // fallback notification.
        if (!promoteSafely()) {
            try {
                stopSelf(startId);
            } catch (Throwable ignored) {
            }
            return START_NOT_STICKY;
        }
        try {
            // Even a stop request is promoted first. The notification is then cancelled, removed
            // from the foreground and the service stopped.
            if (ACTION_STOP.equals(action)) {
                sessionActive = false;
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.cancel(NOTIFICATION_ID);
                try {
                    stopForeground(true);
                } catch (Throwable ignored) {
                }
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // Previous maps to -1, toggle to 0 and next to 1.
            if (ACTION_PREVIOUS.equals(action)) YgzAudio.control(this, -1);
            else if (ACTION_TOGGLE.equals(action)) YgzAudio.control(this, 0);
            else if (ACTION_NEXT.equals(action)) YgzAudio.control(this, 1);
            // The state is read back from YgzAudio after the control call, and the notification is
            // rebuilt so the toggle icon and label match it.
            currentPlaying = YgzAudio.isPlaying();
            promoteSafely();
        } catch (Throwable ignored) {
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from O on; earlier versions return without creating one.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "音乐播放",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("显示上一首、暂停或播放、下一首");
            // Low importance with no sound, so each redraw of the playback notification stays
            // silent.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true once the service runs in the foreground. On any failure it posts the plain
     * notification, leaves the foreground and returns false, and onStartCommand then stops the
     * service.
     */
    private boolean promoteSafely() {
        try {
            ensureChannel(this);
            startForeground(NOTIFICATION_ID, notification(this));
            return true;
        } catch (Throwable ignored) {
            publishFallback(this);
            try {
                stopForeground(true);
            } catch (Throwable ignoredStop) {
            }
            return false;
        }
    }

    private static void publishFallback(Context context) {
        if (context == null) return;
        try {
            ensureChannel(context);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(NOTIFICATION_ID, notification(context));
        } catch (Throwable ignored) {
        }
    }

    private static Notification notification(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent an empty Intent is used, so the content intent is never built from
        // null.
        if (launch == null) launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        int smallIcon = resource(context, "ic_notification", "drawable");
        // getIdentifier returns 0 when no resource matches, so the app icon is tried next.
        if (smallIcon <= 0) smallIcon = resource(context, "app_icon", "drawable");

        int previousIcon = mediaIcon(context, "ic_media_previous");
        int toggleIcon = mediaIcon(context, currentPlaying ? "ic_media_pause" : "ic_media_play");
        int nextIcon = mediaIcon(context, "ic_media_next");

        PendingIntent previous = serviceAction(context, ACTION_PREVIOUS, 7814);
        PendingIntent toggle = serviceAction(context, ACTION_TOGGLE, 7815);
        PendingIntent next = serviceAction(context, ACTION_NEXT, 7816);

        // Indices 0, 1 and 2 are the three actions in the order they are added: previous, toggle
        // and next.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        return builder
            .setSmallIcon(smallIcon)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setContentIntent(contentIntent)
            .addAction(previousIcon, "上一首", previous)
            .addAction(toggleIcon, currentPlaying ? "暂停" : "播放", toggle)
            .addAction(nextIcon, "下一首", next)
            .setStyle(style)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setShowWhen(false)
            .build();
    }

    /**
     * Each button is a PendingIntent back to this service with its own action and request code;
     * onStartCommand tells the buttons apart by the action.
     */
    private static PendingIntent serviceAction(Context context, String action, int requestCode) {
        return PendingIntent.getService(
            context,
            requestCode,
            new Intent(context, MusicPlaybackService.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Looks first in the app's drawables, then in the platform's "android" package, and falls back
     * to the app's ic_notification if neither has the name.
     */
    private static int mediaIcon(Context context, String name) {
        int resource = resource(context, name, "drawable");
        if (resource <= 0) {
            resource = context.getResources().getIdentifier(name, "drawable", "android");
        }
        return resource <= 0 ? resource(context, "ic_notification", "drawable") : resource;
    }

    private static int resource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Null, empty or whitespace-only input returns the fallback; any other value is returned
     * untrimmed.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().length() == 0 ? fallback : value;
    }
}
