/*
 * Keeps a server-sent-events stream open for one chat peer on a daemon thread. Each event is
 * parsed as JSON and handed to the Listener, along with online and offline changes. start launches
 * runLoop once; stop ends it by clearing running, disconnecting the open connection and
 * interrupting the thread. afterId is shared between the worker and its callers: each event's
 * latest_id and each setAfterId call raise it, and every reconnect asks only for messages after
 * it. Listener callbacks run on the worker thread, except the offline report from stop, which runs
 * on the caller's thread.
 */
package com.meldavio.ly;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ChatRealtimeClient {
    interface Listener {
        void onRealtimeEvent(String type, JSONObject data);
        void onRealtimeConnection(boolean online);
    }

    private final Context context;
    private final int peerId;
    private final Listener listener;
    /**
     * running gates both start and the loop. worker marks the current thread, so a replaced thread
     * stops at its next check.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile int afterId;
    private volatile HttpURLConnection connection;
    private volatile Thread worker;

    ChatRealtimeClient(Context context, int peerId, Listener listener) {
        this.context = context.getApplicationContext();
        this.peerId = peerId;
        this.listener = listener;
    }

    /**
     * Only raises the cursor: setAfterId(40) after 55 leaves 55. The lock keeps the read, compare
     * and write together between caller and worker.
     */
    void setAfterId(int value) {
        synchronized (this) {
            afterId = Math.max(afterId, value);
        }
    }

    void start() {
        // A second start while the client is running does nothing, so only one worker is launched
        // per run.
        if (!running.compareAndSet(false, true)) return;
        worker = new Thread(new Runnable() {
            @Override public void run() { runLoop(); }
        }, "ygz-chat-sse");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Disconnecting unblocks a pending readLine, and the interrupt wakes the backoff sleep, so the
     * worker can leave its loop.
     */
    void stop() {
        running.set(false);
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        if (worker != null) worker.interrupt();
        listener.onRealtimeConnection(false);
    }

    boolean isRunning() { return running.get(); }

    private void runLoop() {
        // Retry delay in milliseconds. It doubles after each wait up to 12000 (700, 1400, 2800,
        // 5600, 11200, 12000) and goes back to 700 after any 200 reply.
        long backoff = 700L;
        Thread self = Thread.currentThread();
        while (running.get() && worker == self) {
            BufferedReader reader = null;
            boolean failed = false;
            HttpURLConnection own = null;
            try {
                String url = "https://forum.example/mobile_chat_stream.php?peer_id=" + peerId
                        + "&after_id=" + afterId + "&v="
                        + URLEncoder.encode("1.0.0", "UTF-8");
                HttpURLConnection next = (HttpURLConnection) new URL(url).openConnection();
                own = next;
                synchronized (this) {
                    connection = next;
                }
                next.setConnectTimeout(7000);
                // If no bytes arrive for 35 seconds, readLine throws. This counts as a failure and
                // leads to a reconnect.
                next.setReadTimeout(35000);
                next.setRequestMethod("GET");
                next.setRequestProperty("Accept", "text/event-stream");
                next.setRequestProperty("Cache-Control", "no-cache");
                next.setRequestProperty("Connection", "keep-alive");
                next.setRequestProperty("User-Agent", "YGZNative/1.0.0 Android SSE");
                // Session cookies stored in this preferences file go along with the stream
                // request.
                String cookies = context.getSharedPreferences("ygz_native_session", Context.MODE_PRIVATE)
                        .getString("cookies", "");
                if (cookies != null && cookies.length() > 0) {
                    next.setRequestProperty("Cookie", cookies);
                }
                int code = next.getResponseCode();
                // Any status other than 200 goes through the failure path, so it reports offline
                // and backs off.
                if (code != 200) {
                    throw new IllegalStateException("SSE HTTP " + code);
                }
                listener.onRealtimeConnection(true);
                backoff = 700L;
                reader = new BufferedReader(new InputStreamReader(
                        next.getInputStream(), "UTF-8"), 4096);
                String line;
                String eventType = "state";
                StringBuilder data = new StringBuilder();
                // A blank line ends one server-sent event.
                while (running.get() && (line = reader.readLine()) != null) {
                    if (line.length() == 0) {
                        if (data.length() > 0) {
                            // A payload that is not valid JSON throws here and drops the
                            // connection.
                            JSONObject payload = new JSONObject(data.toString());
                            setAfterId(payload.optInt("latest_id"));
                            listener.onRealtimeEvent(eventType, payload);
                        }
                        eventType = "state";
                        data.setLength(0);
                    } else if (line.startsWith("event:")) {
                        // "event:" sets the type for the next dispatch, and "data:" lines are
                        // joined with newlines. After each blank line the type resets to "state".
                        eventType = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        if (data.length() > 0) data.append('\n');
                        data.append(line.substring(5).trim());
                    }
                }
            } catch (Throwable ignored) {
                failed = true;
            } finally {
                try {
                    if (failed && worker == self) listener.onRealtimeConnection(false);
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (Throwable ignored) {}
                    }
                    HttpURLConnection current = own;
                    // Cleared before disconnecting so stop() does not act on a finished
                    // connection, unless a newer worker has already published its own.
                    synchronized (this) {
                        if (connection == current) connection = null;
                    }
                    if (current != null) current.disconnect();
                }
            }
            // A stream that ended cleanly retries with the shortest delay.
            if (!failed) backoff = 700L;
            if (!running.get()) break;
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
            backoff = Math.min(12000L, backoff * 2L);
        }
        // Reports offline once the loop ends, unless a newer worker has replaced this one.
        if (worker == self) listener.onRealtimeConnection(false);
    }
}
