/*
 * Runs a foreground service whose ongoing notification counts down the time left in a card-battle
 * turn. Turn state (deadline in epoch seconds, turn number, whose move it is, match id) arrives in
 * start intents and is mirrored to private preferences so that onCreate can restore it after a
 * restart; onDestroy clears it. onStartCommand starts the main-looper ticker, which rebuilds the
 * notification every second. Any failure to enter the foreground stops the service.
 */
package com.meldavio.ly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BattleTurnService extends Service {
    public static final String ACTION_UPDATE = "com.meldavio.ly.BATTLE_TURN_UPDATE";
    public static final String ACTION_STOP = "com.meldavio.ly.BATTLE_TURN_STOP";
    private static final String CHANNEL = "card_battle_turn";
    private static final int NOTIFICATION_ID = 7808;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long deadline;
    private int turn;
    private boolean ownTurn;
    private int matchId;
    // Refreshes the countdown every second and stops the service a few seconds after the deadline has passed.
    private final Runnable ticker = new Runnable() { public void run() {
        // The deadline is in epoch seconds, so a deadline of 1000 stops the service once the clock
        // reads 1009. A deadline of 0 means none is set: the ticker keeps polling without touching
        // the notification.
        if (deadline > 0 && System.currentTimeMillis() / 1000 > deadline + 8) {
            stopSelf();
        } else {
            if (deadline > 0) {
                try {
                    startForeground(NOTIFICATION_ID, notification());
                } catch (Throwable e) {
                    stopSelf();
                    return;
                }
            }
            // The ticker reposts itself, so the loop ends only by stopping or through
            // removeCallbacks.
            handler.postDelayed(this, 1000);
        }
    }};

    public void onCreate() {
        super.onCreate();
        // This restores what onStartCommand persisted, which matters after a sticky restart that
        // delivers a null intent.
        SharedPreferences sp = getSharedPreferences("battle_turn", MODE_PRIVATE);
        deadline = sp.getLong("deadline", 0);
        turn = sp.getInt("turn", 0);
        ownTurn = sp.getBoolean("own_turn", false);
        matchId = sp.getInt("match_id", 0);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) try {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "卡牌对战回合", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("显示当前回合剩余时间");
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) { }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            // Each extra falls back to the current value, so an intent may update only some
            // fields.
            deadline = intent.getLongExtra("deadline", deadline);
            turn = intent.getIntExtra("turn", turn);
            ownTurn = intent.getBooleanExtra("own_turn", ownTurn);
            matchId = intent.getIntExtra("match_id", matchId);
            getSharedPreferences("battle_turn", MODE_PRIVATE).edit().putLong("deadline", deadline)
                    .putInt("turn", turn).putBoolean("own_turn", ownTurn).putInt("match_id", matchId).apply();
        }
        try {
            startForeground(NOTIFICATION_ID, notification());
        } catch (Throwable e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The old callback is removed before posting so that repeated start commands never stack
        // several tickers firing each second.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        return START_STICKY;
    }

    private Notification notification() {
        // At now 1000 with deadline 1060 this gives 60. Once the deadline has passed it clamps to
        // 0 instead of going negative.
        long remaining = Math.max(0, deadline - System.currentTimeMillis() / 1000);
        // Turn 0 (the unset default) is shown as turn 1.
        String title = "卡牌对战 · 第 " + Math.max(1, turn) + " 回合";
        String text = (ownTurn ? "我方行动" : "对方行动") + " · 结束时间 " + formatTime(deadline) + "（剩余 " + remaining + " 秒）";
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) open = new Intent();
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using matchId as the request code keeps one PendingIntent per match. FLAG_UPDATE_CURRENT
        // reuses that intent on every refresh instead of piling up new ones.
        PendingIntent pi = PendingIntent.getActivity(this, matchId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_PROGRESS).setShowWhen(false).build();
    }

    private static String formatTime(long seconds) {
        // This formats the wall-clock end time in the device's time zone. Zero or negative means
        // no deadline.
        return seconds <= 0 ? "--:--:--" : new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    public void onDestroy() {
        handler.removeCallbacks(ticker);
        // After clearing, a restart without extras begins from zero values, so the ticker idles
        // until it gets a new deadline.
        getSharedPreferences("battle_turn", MODE_PRIVATE).edit().clear().apply();
        stopForeground(true);
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) { return null; }
}
