/*
 * Polls the server for new private messages and interactions and turns them into system
 * notifications. schedule registers a persisted 15-minute periodic job that runs
 * NotificationJobService, which calls poll on a worker thread. poll reads per-account message and
 * notice cursors from a private SharedPreferences file, fetches a snapshot of newer events,
 * advances the cursors and passes each event to show. The same file records whether the
 * notification permission prompt was ever shown. A static flag tells an activity that the
 * permission dialog is pending until finishPermissionRequest clears it.
 */
package com.meldavio.ly;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

final class NotificationCenter {
    private static final String PREFS = "ygz_native_notifications";
    private static final String CHANNEL_ID = "meldavio_messages";
    private static final int JOB_ID = 154071;
    /**
     * Lets only one poll run at a time across threads; a second caller returns at once instead of
     * waiting.
     */
    private static final AtomicBoolean POLLING = new AtomicBoolean(false);
    /**
     * Volatile so a read from another thread sees the latest write from requestPermissionIfNeeded
     * or finishPermissionRequest.
     */
    private static volatile boolean permissionRequestInFlight = false;

    private NotificationCenter() {}

    static void ensureChannel(Context context) {
        // Channels exist only from API 26; creating one again with the same id does not override
        // importance or vibration the user has changed.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "私信与互动消息",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("好友私信、回复与互动消息提醒");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns true only when it actually launches the system dialog. Because permission_prompted
     * is stored before asking, the dialog is shown at most once while that flag survives, so a
     * denial is never asked again from here.
     */
    static boolean requestPermissionIfNeeded(Activity activity, int requestCode) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Also clears a stale in-flight flag, for example when the user granted the permission
            // from system settings.
            permissionRequestInFlight = false;
            return false;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("permission_prompted", false)) return false;
        prefs.edit().putBoolean("permission_prompted", true).apply();
        permissionRequestInFlight = true;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        return true;
    }

    static boolean isPermissionRequestInFlight() { return permissionRequestInFlight; }

    static void finishPermissionRequest() { permissionRequestInFlight = false; }

    /**
     * On API 24+ an already pending job is left alone. Below that the scheduler cannot be queried,
     * so the time of the last successful schedule throttles calls to one per six hours; the stored
     * value is 0 when never scheduled, so the first call always passes. Scheduling with the same
     * JOB_ID replaces the existing job.
     */
    static void schedule(Context context) {
        if (context == null) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long scheduledAt = prefs.getLong("job_scheduled_at", 0L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        // Without getPendingJob, avoid rescheduling more than once every six hours.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                && System.currentTimeMillis() - scheduledAt < 6L * 60L * 60L * 1000L) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, NotificationJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15L * 60L * 1000L);
        // The timestamp is saved only on success, so a failed schedule is tried again on the next
        // call.
        if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            prefs.edit().putLong("job_scheduled_at", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Returns false only when the server call fails or returns no data, which the job service
     * turns into a retry. A busy poll, a null context or a logged-out user all count as done. With
     * showImmediately false the cursors still advance but nothing is displayed.
     */
    static boolean poll(Context context, boolean showImmediately) {
        if (context == null || !POLLING.compareAndSet(false, true)) return true;
        try {
            ApiClient api = ApiClient.get(context);
            if (!api.isLoggedIn()) return true;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int currentUserId = api.currentUserId();
            int storedUserId = prefs.getInt("account_id", 0);
            // An account switch resets the cursors and the baseline flag, so the new account's
            // first sync shows nothing. Example: stored 12, current 37 resets everything. A
            // current id of 0 or less leaves the stored state untouched.
            if (currentUserId > 0 && storedUserId != currentUserId) {
                prefs.edit()
                        .putInt("account_id", currentUserId)
                        .putBoolean("initialized", false)
                        .putInt("latest_message_id", 0)
                        .putInt("latest_notice_id", 0)
                        .apply();
            }
            boolean initialized = prefs.getBoolean("initialized", false);
            int latestMessageId = prefs.getInt("latest_message_id", 0);
            int latestNoticeId = prefs.getInt("latest_notice_id", 0);
            ApiClient.Result result = api.notificationPoll(latestMessageId, latestNoticeId);
            if (!result.ok || result.data == null) return false;
            Models.NotificationSnapshot snapshot = (Models.NotificationSnapshot) result.data;
            // Math.max keeps the cursors from moving back. Example: a stored 40 with a snapshot
            // reporting 35 stays 40.
            prefs.edit()
                    .putBoolean("initialized", true)
                    .putInt("latest_message_id", Math.max(latestMessageId, snapshot.latestMessageId))
                    .putInt("latest_notice_id", Math.max(latestNoticeId, snapshot.latestNoticeId))
                    .apply();
            // The first sync for an account only records the baseline; nothing is shown.
            if (initialized && showImmediately && hasPermission(context)) {
                for (Models.NotificationEvent event : snapshot.events) show(context, event);
            }
            return true;
        } finally {
            // Released in finally so an exception from the API call does not block every later
            // poll.
            POLLING.set(false);
        }
    }

    private static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Skips events with no positive id. The notification id hashes kind and id, so the same event
     * shown twice replaces itself. It also serves as the PendingIntent request code, so each
     * notification keeps its own extras despite FLAG_UPDATE_CURRENT.
     */
    private static void show(Context context, Models.NotificationEvent event) {
        if (event == null || event.id <= 0) return;
        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Any section other than "conversation", including null, opens the messages section.
        intent.putExtra("open_section", "conversation".equals(event.section) ? "conversation" : "messages");
        if (event.actorId > 0) intent.putExtra("user_id", event.actorId);
        int notificationId = Math.abs((event.kind + ":" + event.id).hashCode());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, and a mutability flag is required from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(context, notificationId, intent, flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(event.title.length() == 0 ? "驭鬼者论坛" : event.title)
                .setContentText(event.body)
                .setStyle(new Notification.BigTextStyle().bigText(event.body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setGroup("meldavio_messages");
        // Before API 26 there is no channel, so priority, sound, vibration and lights are set on
        // each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        manager.notify(notificationId, builder.build());
    }
}
