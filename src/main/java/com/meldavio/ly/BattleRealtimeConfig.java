/*
 * Fixed settings for the realtime battle connection: WebSocket endpoint, millisecond connect and
 * read timeouts, a 2 MiB message cap, and a 700 ms HTTP fallback interval.
 */
package com.meldavio.ly;

final class BattleRealtimeConfig {
    static final String WEB_SOCKET_URL = "wss://app-host.example/card-battle-ws";
    static final int CONNECT_TIMEOUT_MS = 8_000;
    static final int READ_TIMEOUT_MS = 70_000;
    static final int MAX_MESSAGE_BYTES = 2 * 1024 * 1024;
    static final long HTTP_FALLBACK_INTERVAL_MS = 700L;

    private BattleRealtimeConfig() { }
}
