package com.meldavio.ly;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The card battle's socket: the same commands as the HTTP action native_card_battle_action, with
 * answers and the opponent's moves pushed as they happen. It reconnects with backoff for as long
 * as the listener wants it; the page falls back to HTTP while it is down.
 * <p>
 * Address: the system property "ly.battle.ws" when set (the stand-in names its socket there);
 * otherwise ws(s):// beside a server named by "ly.server" (ApiClient.base() + "card-battle-ws");
 * otherwise BattleRealtimeConfig.WEB_SOCKET_URL. The handshake carries the session cookie.
 * <p>
 * Protocol, one JSON object per text message:
 * <ul>
 * <li>client: {"command": "queue_join", "fields": {"match_id": "3", ...}, "request_id": "7"}, the
 * command and fields exactly as the HTTP action takes them (string values);</li>
 * <li>server, answering: {"ok": true, "command_response": true, "request_id": "7", "message": "...",
 * "feature": {...}}, the feature being the object the HTTP action would answer (lobby, decks,
 * friends, profile, user_id, server_now, catalog when "need_catalog" was "1");</li>
 * <li>server, refusing: {"ok": false, "command_response": true, "request_id": "7", "message": "...",
 * "code": ""}, or code "STALE_VERSION" when a game action names an old match version;</li>
 * <li>server, pushing: {"ok": true, "command_response": false, "feature": {...}} after another
 * player's move, or {"notice": "..."} for a line to show.</li>
 * </ul>
 * A command taken but unanswered when the socket drops fails with code "SEND_FAILED", so that the
 * page can send it again over HTTP. Every listener call arrives on the main thread.
 */
final class BattleWebSocketClient {
    interface Listener {
        void onFeature(JSONObject feature, boolean commandResponse, String message);
        void onConnected();
        void onCommandFailure(String message, String code);
        void onNotice(String message);
        void onDisconnected(String message);
        boolean shouldStayConnected();
    }

    private final ApiClient api;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Request ids sent and not yet answered.
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();
    private final Runnable reconnect = this::connect;
    private volatile WebSocketClient socket;
    private volatile boolean closed;
    // Main thread only: 1 s, doubling to 15 s, back to 1 s once connected.
    private long backoff = 1000L;

    BattleWebSocketClient(ApiClient api, Listener listener) {
        this.api = api;
        this.listener = listener;
    }

    static String address() {
        String named = System.getProperty("ly.battle.ws", "");
        if (named.length() > 0) return named;
        if (System.getProperty("ly.server") == null) return BattleRealtimeConfig.WEB_SOCKET_URL;
        return ApiClient.base().replaceFirst("^http", "ws") + "card-battle-ws";
    }

    void start() {
        if (socket == null && !closed) connect();
    }

    boolean isOpen() {
        WebSocketClient current = socket;
        return !closed && current != null && current.isOpen();
    }

    /** Queues the command without waiting; false when the socket is not open to take it. */
    boolean sendCommand(String command, Map<String, String> fields) {
        WebSocketClient current = socket;
        if (closed || current == null || !current.isOpen()) return false;
        String request = String.valueOf(requests.incrementAndGet());
        pending.add(request);
        try {
            current.send(new JSONObject().put("command", command)
                    .put("fields", new JSONObject(fields == null ? new HashMap<String, String>() : fields))
                    .put("request_id", request).toString());
            return true;
        } catch (Throwable e) {
            // Closed in the meantime: the caller sends it over HTTP instead.
            pending.remove(request);
            return false;
        }
    }

    /** Ends the socket for good; nothing reaches the listener afterwards. */
    void close() {
        closed = true;
        main.removeCallbacks(reconnect);
        pending.clear();
        WebSocketClient current = socket;
        if (current != null) current.close();
    }

    private void connect() {
        if (closed) return;
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "YGZNative/1.0.0 Android");
        String cookie = api.cookieHeaderForMedia();
        if (cookie.length() > 0) headers.put("Cookie", cookie);
        WebSocketClient next;
        try {
            next = new WebSocketClient(URI.create(address()),
                    new Draft_6455(Collections.emptyList(), BattleRealtimeConfig.MAX_MESSAGE_BYTES),
                    headers, BattleRealtimeConfig.CONNECT_TIMEOUT_MS) {
                @Override public void onOpen(ServerHandshake handshake) {
                    deliver(() -> {
                        backoff = 1000L;
                        listener.onConnected();
                    });
                }

                @Override public void onMessage(String text) {
                    receive(text);
                }

                @Override public void onClose(int code, String reason, boolean remote) {
                    lost();
                }

                // Every error is followed by onClose, which reconnects.
                @Override public void onError(Exception e) { }
            };
        } catch (Throwable e) {
            // A malformed address: nothing to retry.
            deliver(() -> listener.onDisconnected("实时连接地址无效"));
            return;
        }
        // Pings keep the line checked: silent past the read time-out counts as lost.
        next.setConnectionLostTimeout(BattleRealtimeConfig.READ_TIMEOUT_MS / 1000);
        socket = next;
        // Connecting runs on the socket's own thread.
        next.connect();
    }

    private void receive(String text) {
        final JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Throwable e) {
            return;
        }
        // Only an answer to a command still outstanding on this socket completes that command.
        final boolean response = message.optBoolean("command_response") && pending.remove(message.optString("request_id"));
        final JSONObject feature = message.optJSONObject("feature");
        final String notice = message.optString("notice", "");
        deliver(() -> {
            if (!message.optBoolean("ok", true)) {
                if (response) listener.onCommandFailure(message.optString("message", ""), message.optString("code", ""));
            } else if (feature != null) {
                listener.onFeature(feature, response, message.optString("message", ""));
            }
            if (notice.length() > 0) listener.onNotice(notice);
        });
    }

    private void lost() {
        final boolean unanswered = !pending.isEmpty();
        pending.clear();
        deliver(() -> {
            if (unanswered) listener.onCommandFailure("实时连接已断开", "SEND_FAILED");
            listener.onDisconnected("实时连接已断开");
            if (!listener.shouldStayConnected()) return;
            main.postDelayed(reconnect, backoff);
            backoff = Math.min(15000L, backoff * 2);
        });
    }

    private void deliver(final Runnable event) {
        main.post(() -> {
            if (!closed) event.run();
        });
    }
}
