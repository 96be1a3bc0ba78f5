/*
 * Describes one attachment chosen in the system document picker: its URI, display name, MIME type
 * and byte size. chooser builds the picker intent; append turns the returned intent into entries,
 * capped at a limit. uploadAll then uploads the entries in order through ApiClient and collects
 * the returned URLs. name and mime keep their defaults when the provider reports nothing.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.List;

final class AttachmentPick {
    Uri uri;
    String name = "附件";
    String mime = "application/octet-stream";
    /**
     * Stays 0 when the provider reports no size.
     */
    long size;

    static Intent chooser(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The persistable flag makes it possible for add to take a lasting read grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*", "application/pdf", "text/plain", "application/zip"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    /**
     * Multi-selection arrives as ClipData, a single pick as getData. The limit counts entries
     * already in out, so a limit of 9 with 7 present adds at most 2.
     */
    static void append(Activity activity, Intent data, List<AttachmentPick> out, int limit) {
        if (activity == null || data == null || out == null) return;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && out.size() < limit; i++) {
                add(activity, clip.getItemAt(i).getUri(), out);
            }
        } else if (data.getData() != null && out.size() < limit) {
            add(activity, data.getData(), out);
        }
    }

    private static void add(Activity activity, Uri uri, List<AttachmentPick> out) {
        if (uri == null) return;
        // A URI already in the list is skipped, so duplicates take no slot.
        for (AttachmentPick existing : out) if (uri.equals(existing.uri)) return;
        // Failure is ignored; the item is still added with whatever access the picker granted.
        try { activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) { }
        AttachmentPick item = new AttachmentPick();
        item.uri = uri;
        String resolverType = activity.getContentResolver().getType(uri);
        if (resolverType != null && resolverType.trim().length() > 0) item.mime = resolverType;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && cursor.getString(nameIndex) != null) item.name = cursor.getString(nameIndex);
                // Negative sizes are clamped to 0.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) item.size = Math.max(0, cursor.getLong(sizeIndex));
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        out.add(item);
    }

    static final class UploadFailure extends RuntimeException {
        /**
         * A null or blank message becomes the default text.
         */
        UploadFailure(String message) { super(message == null || message.trim().length() == 0 ? "附件上传失败" : message); }
    }

    /**
     * Reports progress before each upload with a 1-based index, e.g. (1, 3) first. The first
     * failure throws UploadFailure, and URLs gathered so far are not returned. A null list gives
     * an empty result.
     */
    static List<String> uploadAll(ApiClient api, List<AttachmentPick> picks, Progress progress) {
        List<String> urls = new ArrayList<String>();
        if (picks == null) return urls;
        for (int i = 0; i < picks.size(); i++) {
            if (progress != null) progress.onProgress(i + 1, picks.size());
            AttachmentPick pick = picks.get(i);
            ApiClient.Result<String> uploaded = api.upload(pick.uri, pick.name, pick.mime, pick.size);
            if (!uploaded.ok || uploaded.data == null) throw new UploadFailure(uploaded.message);
            urls.add(uploaded.data);
        }
        return urls;
    }

    interface Progress { void onProgress(int finished, int total); }
}
