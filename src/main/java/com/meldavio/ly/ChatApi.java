/*
 * Wraps the chat commands "page", "send", "recall" and "presence" for one conversation. Each call
 * goes through ApiClient.nativeFeature under "native_chat_command", with the command name in the
 * "command" parameter, and the reply becomes an Outcome. Page loads and sends both answer with a
 * "chat" object, which parsePage turns into a Page of Message rows, each with an optional Reply
 * and Models.Media attachments. plain strips HTML from every shown string. Failures carry the
 * server's message or a fixed fallback text, so callers check Outcome.ok and show Outcome.message.
 */
package com.meldavio.ly;

import android.content.Context;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatApi {
    private final ApiClient api;

    ChatApi(Context context) {
        this.api = ApiClient.get(context);
    }

    /**
     * Fetches at most 50 messages around a cursor. Negative cursors are sent as 0, so page(7, -1,
     * -1) asks for before_id=0 and after_id=0. Any exception while casting or parsing the reply
     * becomes a failed Outcome instead of reaching the caller.
     */
    Outcome<Page> page(int peerId, int beforeId, int afterId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("command", "page");
        params.put("user_id", String.valueOf(peerId));
        params.put("before_id", String.valueOf(Math.max(0, beforeId)));
        params.put("after_id", String.valueOf(Math.max(0, afterId)));
        params.put("limit", "50");
        ApiClient.Result result = api.nativeFeature("native_chat_command", params);
        if (!result.ok || result.data == null) {
            // An empty server message is replaced by a fixed fallback, so the caller gets readable
            // text.
            return Outcome.fail(result.message.length() == 0 ? "消息加载失败，请稍后重试" : result.message);
        }
        try {
            return Outcome.ok(parsePage(((JSONObject) result.data).optJSONObject("chat")));
        } catch (Throwable ignored) {
            return Outcome.fail("消息数据暂时无法读取");
        }
    }

    Outcome<Page> send(int peerId, String content, List<String> uploadIds, int replyToId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("command", "send");
        params.put("user_id", String.valueOf(peerId));
        params.put("content", content == null ? "" : content.trim());
        params.put("reply_to_id", String.valueOf(Math.max(0, replyToId)));
        // Null upload ids become an empty JSON array, so the parameter is sent as [] rather than
        // left out.
        params.put("preuploaded_upload_ids", new JSONArray(uploadIds == null ? new ArrayList<String>() : uploadIds).toString());
        // Combines the current milliseconds with the hash of the parameters already in the map:
        // content, ids, reply target and uploads, but not request_id itself. Two sends in the same
        // millisecond with different content therefore get different ids.
        params.put("request_id", "native-chat-078-" + System.currentTimeMillis()
                + "-" + Math.abs(params.hashCode()));
        ApiClient.Result result = api.nativeFeature("native_chat_command", params);
        if (!result.ok || result.data == null) {
            return Outcome.fail(result.message.length() == 0 ? "消息发送失败，请稍后重试" : result.message);
        }
        return Outcome.ok(parsePage(((JSONObject) result.data).optJSONObject("chat")));
    }

    /**
     * On success the result is the server's confirmation text with HTML removed, or a default
     * confirmation when the reply has none.
     */
    Outcome<String> recall(int peerId, int messageId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("command", "recall");
        params.put("user_id", String.valueOf(peerId));
        params.put("message_id", String.valueOf(messageId));
        ApiClient.Result result = api.nativeFeature("native_chat_command", params);
        if (!result.ok || result.data == null) {
            return Outcome.fail(result.message.length() == 0 ? "撤回失败，请稍后重试" : result.message);
        }
        return Outcome.ok(plain(((JSONObject) result.data).optString("message", "消息已撤回")));
    }

    /**
     * Sends the typing and leaving flags as "1" or "0". On success it returns the reply's presence
     * object, which is null when the server sends none. On failure the server message passes
     * through as is, and Outcome turns null into "".
     */
    Outcome<JSONObject> presence(int peerId, boolean typing, boolean leaving) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("command", "presence");
        params.put("user_id", String.valueOf(peerId));
        params.put("typing", typing ? "1" : "0");
        params.put("leaving", leaving ? "1" : "0");
        ApiClient.Result result = api.nativeFeature("native_chat_command", params);
        if (!result.ok || result.data == null) return Outcome.fail(result.message);
        return Outcome.ok(((JSONObject) result.data).optJSONObject("presence"));
    }

    /**
     * Every read uses an optX getter, so a missing key keeps the default set in Page. A null chat
     * yields an empty Page with those defaults.
     */
    private static Page parsePage(JSONObject chat) {
        Page page = new Page();
        if (chat == null) return page;
        JSONObject other = chat.optJSONObject("other");
        if (other != null) {
            // The display name falls back from name to username to a fixed label.
            page.otherName = plain(other.optString("name", other.optString("username", "私信")));
            page.otherAvatar = NativeViews.absoluteUrl(other.optString("avatar", ""));
        }
        JSONObject me = chat.optJSONObject("me");
        if (me != null) {
            page.meName = plain(me.optString("name", me.optString("username", "我")));
            page.meAvatar = NativeViews.absoluteUrl(me.optString("avatar", ""));
        }
        page.canSend = chat.optBoolean("can_send", true);
        page.sendHint = plain(chat.optString("send_hint", ""));
        page.hasMore = chat.optBoolean("has_more", false);
        page.hasNewer = chat.optBoolean("has_newer", false);
        // Ids are clamped to 0 or more. A 0 here is filled from the message list further down.
        page.oldestId = Math.max(0, chat.optInt("oldest_id"));
        page.latestId = Math.max(0, chat.optInt("latest_id"));
        JSONObject presence = chat.optJSONObject("presence");
        if (presence != null) {
            page.online = presence.optBoolean("online", false);
            page.typing = presence.optBoolean("typing", false);
            page.presenceLabel = plain(presence.optString("label", page.online ? "在线" : "离线"));
        }
        JSONArray rows = chat.optJSONArray("messages");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                Message message = new Message();
                message.id = Math.max(0, row.optInt("id"));
                message.senderId = Math.max(0, row.optInt("sender_id"));
                message.receiverId = Math.max(0, row.optInt("receiver_id"));
                message.content = plain(row.optString("content", ""));
                message.dateLabel = plain(row.optString("date_label", ""));
                message.createdAt = row.optString("created_at", "");
                message.mine = row.optBoolean("mine", false);
                // When "read" is absent, the numeric is_read field decides, and only the value 1
                // counts as read.
                message.read = row.optBoolean("read", row.optInt("is_read") == 1);
                message.recalled = row.optBoolean("recalled", false);
                message.canRecall = row.optBoolean("can_recall", false);
                JSONObject reply = row.optJSONObject("reply");
                // A reply block counts only when its id is positive; otherwise message.reply stays
                // null.
                if (reply != null && reply.optInt("id") > 0) {
                    message.reply = new Reply();
                    message.reply.id = reply.optInt("id");
                    message.reply.senderId = reply.optInt("sender_id");
                    message.reply.senderName = plain(reply.optString("sender_name", "用户"));
                    message.reply.content = plain(reply.optString("content", "[消息]"));
                    message.reply.recalled = reply.optBoolean("recalled", false);
                }
                JSONArray media = row.optJSONArray("media");
                if (media != null) {
                    for (int m = 0; m < media.length(); m++) {
                        JSONObject item = media.optJSONObject(m);
                        if (item == null) continue;
                        String url = NativeViews.absoluteUrl(item.optString("url", ""));
                        // Attachments whose URL is empty after absoluteUrl are dropped. The
                        // preview image prefers thumb_url, then poster.
                        if (url.length() == 0) continue;
                        Models.Media attachment = new Models.Media();
                        attachment.url = url;
                        attachment.poster = NativeViews.absoluteUrl(item.optString("thumb_url", item.optString("poster", "")));
                        attachment.type = item.optString("type", "document");
                        attachment.name = plain(item.optString("name", "附件"));
                        attachment.mime = item.optString("mime", "application/octet-stream");
                        attachment.size = Math.max(0L, item.optLong("size"));
                        message.media.add(attachment);
                    }
                }
                page.messages.add(message);
            }
        }
        // Rows are taken in server order: the first row supplies oldestId and the last supplies
        // latestId when the server left them out. For example, rows 41, 42 and 45 with no ids give
        // oldestId 41 and latestId 45.
        if (!page.messages.isEmpty()) {
            if (page.oldestId <= 0) page.oldestId = page.messages.get(0).id;
            if (page.latestId <= 0) {
                page.latestId = page.messages.get(page.messages.size() - 1).id;
            }
        }
        return page;
    }

    /**
     * Renders HTML markup to text and trims it, so "<b>Hi</b> " becomes "Hi". Null or empty input
     * gives "". If rendering throws, the raw value is only trimmed.
     */
    static String plain(String value) {
        if (value == null || value.length() == 0) return "";
        try {
            return Html.fromHtml(value).toString().trim();
        } catch (Throwable ignored) {
            return value.trim();
        }
    }

    /**
     * An ok result carries data and an empty message. A failed result carries null data and a
     * message that is never null.
     */
    static final class Outcome<T> {
        final boolean ok;
        final T data;
        final String message;

        Outcome(boolean ok, T data, String message) {
            this.ok = ok;
            this.data = data;
            this.message = message == null ? "" : message;
        }

        static <T> Outcome<T> ok(T data) {
            return new Outcome<T>(true, data, "");
        }

        static <T> Outcome<T> fail(String message) {
            return new Outcome<T>(false, null, message);
        }
    }

    static final class Page {
        final List<Message> messages = new ArrayList<Message>();
        String otherName = "私信";
        String otherAvatar = "";
        String meName = "我";
        String meAvatar = "";
        boolean canSend = true;
        String sendHint = "";
        String presenceLabel = "离线";
        boolean online;
        boolean typing;
        boolean hasMore;
        boolean hasNewer;
        int oldestId;
        int latestId;
    }

    /**
     * The media list is filled in reply order and starts empty rather than null.
     */
    static final class Message {
        int id;
        int senderId;
        int receiverId;
        String content = "";
        String dateLabel = "";
        String createdAt = "";
        boolean mine;
        boolean read;
        boolean recalled;
        boolean canRecall;
        Reply reply;
        final List<Models.Media> media = new ArrayList<Models.Media>();
    }

    static final class Reply {
        int id;
        int senderId;
        String senderName = "";
        String content = "";
        boolean recalled;
    }
}
