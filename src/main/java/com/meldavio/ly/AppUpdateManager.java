/*
 * Downloads an update APK with the system DownloadManager, checks its SHA-256 against a
 * caller-supplied digest, and opens the system package installer. downloadAndInstall checks the
 * URL and digest, registers a completion receiver, and stores the download id. When the broadcast
 * for that id arrives, verifyAndInstall hashes the file on a single background thread and switches
 * back to the main thread. If the app may not yet install packages, the URI is kept in
 * pendingInstallerUri, and resumePendingInstall must be called later to launch the installer.
 * dispose unregisters the receiver and stops the background thread.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdateManager {
    private final Activity activity;
    private final DownloadManager downloads;
    /**
     * A single thread runs hashing off the main thread, one file at a time.
     */
    private final ExecutorService verifier = Executors.newSingleThreadExecutor();
    /**
     * -1 until a download is enqueued; each enqueue replaces it, so only the latest download is
     * verified.
     */
    private long downloadId = -1;
    /**
     * Lowercase hex, in the same form sha256() produces, so a plain equals compares them.
     */
    private String expectedSha256 = "";
    private Uri pendingInstallerUri;
    private boolean receiverRegistered;

    AppUpdateManager(Activity activity) {
        this.activity = activity;
        this.downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    void downloadAndInstall(String rawUrl, String sha256) {
        final Uri uri;
        // Null becomes an empty string, and surrounding spaces are trimmed before parsing.
        try { uri = Uri.parse(rawUrl == null ? "" : rawUrl.trim()); }
        catch (Throwable ignored) { Ui.toast(activity, "安装包地址无效"); return; }
        // Root-locale lowercasing keeps the host comparison free of locale-specific case rules.
        String host = uri == null || uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // 安装包只允许通过 HTTPS 从本站域名及其子域名下载
        boolean allowedHost = host.equals("app-host.example") || host.endsWith(".app-host.example");
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !allowedHost) { Ui.toast(activity, "仅允许安全的 HTTPS 更新地址"); return; }
        expectedSha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        // Normalized first, so " ABC…" becomes "abc…"; it must then be exactly 64 lowercase hex
        // characters, the length of a 32-byte SHA-256 digest.
        if (!expectedSha256.matches("[0-9a-f]{64}")) { Ui.toast(activity, "更新包校验信息无效"); return; }
        // getSystemService can return null, and enqueue would then fail.
        if (downloads == null) { Ui.toast(activity, "系统下载服务不可用"); return; }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("驭鬼者论坛 1.0.0");
            request.setDescription("正在下载安装包");
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The millisecond timestamp gives each download its own file name.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                "MELDAVIO-Native-1.0.0-" + System.currentTimeMillis() + ".apk");
            // The receiver is registered before enqueueing so the completion broadcast cannot
            // arrive unobserved.
            ensureReceiver();
            downloadId = downloads.enqueue(request);
            Ui.toast(activity, "安装包正在下载，完成后将自动校验");
        } catch (Throwable ignored) { Ui.toast(activity, "无法启动下载"); }
    }

    /**
     * Meant to be called after the user returns from the permission screen; it does nothing until
     * install permission exists, and it clears the field first so a second call cannot launch
     * twice.
     */
    void resumePendingInstall() {
        if (pendingInstallerUri == null) return;
        // Below API 26 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
            Uri uri = pendingInstallerUri;
            pendingInstallerUri = null;
            launchInstaller(uri);
        }
    }

    private void ensureReceiver() {
        // Guards against registering the receiver twice across repeated downloads.
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The not-exported flag stops other apps from sending to this receiver, while system
        // broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) verifyAndInstall(id);
        }
    };

    /**
     * Hashing runs on the verifier thread; the toast and the installer launch go back to the UI
     * thread.
     */
    private void verifyAndInstall(long id) {
        verifier.execute(new Runnable() {
            @Override public void run() {
                final Uri uri = completedUri(id);
                // A null URI (download not successful) or a mismatch fails; sha256() returns "" on
                // error, which never equals a 64-character digest.
                final boolean valid = uri != null && expectedSha256.equals(sha256(uri));
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!valid) { Ui.toast(activity, "安装包校验失败，请重新下载"); return; }
                        requestInstaller(uri);
                    }
                });
            }
        });
    }

    /**
     * Returns the downloaded file's URI only when its status is STATUS_SUCCESSFUL; an empty
     * cursor, any other status, or an exception all yield null.
     */
    private Uri completedUri(long id) {
        Cursor cursor = null;
        try {
            cursor = downloads.query(new DownloadManager.Query().setFilterById(id));
            if (cursor == null || !cursor.moveToFirst()) return null;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_SUCCESSFUL ? downloads.getUriForDownloadedFile(id) : null;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Streams the content in 64 KiB chunks and returns the 64-character lowercase hex digest, or
     * "" if anything fails.
     */
    private String sha256(Uri uri) {
        InputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            input = activity.getContentResolver().openInputStream(uri);
            if (input == null) return "";
            byte[] bytes = new byte[65536];
            int read;
            while ((read = input.read(bytes)) >= 0) if (read > 0) digest.update(bytes, 0, read);
            StringBuilder builder = new StringBuilder(64);
            // Masking with 255 turns a signed byte such as -1 into 255, so it prints "ff" rather
            // than a sign-extended value.
            for (byte item : digest.digest()) builder.append(String.format(Locale.US, "%02x", item & 255));
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (input != null) try { input.close(); } catch (Throwable ignored) { }
        }
    }

    private void requestInstaller(Uri uri) {
        if (uri == null) { Ui.toast(activity, "下载未完成"); return; }
        // On API 26+ without permission, the URI is parked and the settings page opens;
        // installation continues through resumePendingInstall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstallerUri = uri;
            try {
                // The "package:" data points the settings screen at this app's own entry.
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                Ui.toast(activity, "请允许此应用安装更新，返回后会继续");
            } catch (Throwable ignored) { Ui.toast(activity, "请在系统设置中允许安装更新"); }
            return;
        }
        launchInstaller(uri);
    }

    private void launchInstaller(Uri uri) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the DownloadManager content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Throwable ignored) { Ui.toast(activity, "无法打开系统安装器"); }
    }

    /**
     * Call when the manager is no longer needed; afterwards the executor takes no new tasks.
     */
    void dispose() {
        if (receiverRegistered) {
            try { activity.unregisterReceiver(receiver); } catch (Throwable ignored) { }
            receiverRegistered = false;
        }
        verifier.shutdownNow();
    }
}
