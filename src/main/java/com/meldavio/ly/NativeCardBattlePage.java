package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {
    private static final int CATALOG_PAGE_SIZE = 12;
    private static final int ACCENT = Color.rgb(226, 84, 114);
    private static final int ACCENT_SOFT = Color.rgb(92, 39, 52);
    private static final int ENEMY = Color.rgb(229, 145, 145);
    private static final int FRIENDLY = Color.rgb(111, 225, 160);
    private static final int WARNING = Color.rgb(244, 194, 82);
    public final Activity activity;
    public final ApiClient api;
    private final ExecutorService io;
    public final Handler main;
    public LinearLayout root;
    private LinearLayout body;
    private ScrollView battleScroll;
    private FrameLayout viewport;
    private EditText editorNameInput;
    public TextView status;
    private TextView selectedTargetText;
    private TextView liveCountdown;
    private TextView deckSelectCountdown;
    private Dialog deckSelectDialog;
    private int deckSelectMatchId;
    private int lastTurnSeen;
    private long serverNow;
    private long serverSyncedAtMs;
    private int renderFailureCount;
    private boolean renderRetryPending;
    private boolean bootstrapHttpBusy;
    private boolean catalogReady;
    private boolean decksReady;
    private int bootstrapRetryCount;
    private long lastBootstrapRetryAt;
    private String lastEmoteShown = "";
    private LinearLayout emoteTray;
    private ImageView emoteFab;
    private NativeViews.RemoteImageView emoteFloat;
    private boolean emoteOpen;
    private TextView endTurnFab;
    private TextView concedeFab;
    private boolean concedeArmed;
    private TextView transientBanner;
    private Runnable transientDismiss;
    private BattleWebSocketClient realtime;
    private boolean realtimeWanted;
    private boolean realtimeCommandBusy;
    private boolean pollBusy;
    private long lastFallbackPollAt;
    private int pendingRealtimeToken;
    private JSONObject catalog = new JSONObject();
    private Dialog catalogDialog;
    public int catalogPage;
    private int catalogSignature;
    int browserPage;
    public boolean busy;
    private int chooserMax;
    public String chooserCardUid = "";
    public final List<String> chooserSelected = new ArrayList<>();
    private String chooserType = "";
    private int contentRevision;
    private int decksSignature;
    private int dragScrollY;
    private boolean localDragActive;
    private boolean renderDeferredForDrag;
    private boolean editorCatalogTab;
    private Dialog editorDialog;
    public int editorSlot;
    public String editorName = "";
    private boolean matchPageOpen;
    private int matchingIndex;
    private FrameLayout matchingOpponentAvatar;
    private TextView matchingOpponentName;
    private int matchingTicks;
    public int requestSequence;
    public boolean roomOpen;
    private int userId;

    private JSONArray chooserItems = new JSONArray();
    private JSONArray decks = initialDeckPlaceholders();
    private JSONArray friends = new JSONArray();
    public JSONObject lobby = new JSONObject();
    public JSONArray draft = new JSONArray();
    private JSONObject profile = new JSONObject();
    private String pendingAttackUid = "";
    private String pendingAttackZone = "";
    private String pendingCardKey = "";
    private String pendingCardMode = "";
    private String pendingCardUid = "";
    private String selectedTarget = "";
    private String selectedTargetLabel = "未选择";
    private JSONArray emotes = builtInEmotes();
    private String lastVisualFingerprint = "";
    private String lastEmoteSeen = "";
    private String pendingRealtimeCommand = "";
    private Map<String, String> pendingRealtimeValues;

    NativeCardBattlePage(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
    }

    /**
     * These are three loading placeholders for slots 1 to 3. Their id is 0, so hasUsableDecks
     * never counts them as real decks.
     */
    private static JSONArray initialDeckPlaceholders() {
        JSONArray out = new JSONArray();
        String[] names = new String[]{"卡组 Ⅰ", "卡组 Ⅱ", "卡组 Ⅲ"};
        for (int i = 1; i <= 3; i++) {
            JSONObject d = new JSONObject();
            JSONArray cards = new JSONArray();
            try {
                d.put("id", 0);
                d.put("slot_no", i);
                d.put("name", names[i - 1]);
                d.put("cards", cards);
                d.put("valid", false);
                d.put("loading", true);
            } catch (Exception ignored) {
            }
            out.put(d);
        }
        return out;
    }

    public View build() {
        root = Ui.column(activity);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(activity, 16);
        root.setPadding(pad, Ui.dp(activity, 22), pad, Ui.dp(activity, 156));
        TextView title = label("卡牌对战", 30, Ui.TEXT);
        title.setContentDescription("卡牌对战");
        root.addView(title, matchWrap());
        selectedTargetText = label("第 1 回合", 10, Ui.MUTED);
        selectedTargetText.setGravity(Gravity.RIGHT);
        selectedTargetText.setVisibility(View.GONE);
        status = label("", 11, Ui.MUTED);
        status.setPadding(0, 0, 0, Ui.dp(activity, 9));
        status.setVisibility(View.GONE);
        root.addView(status, matchWrap());
        liveCountdown = label("", 11, WARNING);
        liveCountdown.setGravity(Gravity.RIGHT);
        root.addView(liveCountdown, matchWrap());
        root.addView(selectedTargetText, matchWrap());
        body = Ui.column(activity);
        root.addView(body, matchWrap());
        render();
        battleScroll = new ScrollView(activity);
        battleScroll.setFillViewport(true);
        battleScroll.setSmoothScrollingEnabled(false);
        battleScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        battleScroll.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The content grows to its natural height
        // inside the scroll view.
        battleScroll.addView(root, new ViewGroup.LayoutParams(-1, -2));
        viewport = new FrameLayout(activity);
        viewport.setBackgroundColor(android.graphics.Color.rgb(7, 8, 13));
        viewport.addView(battleScroll, new FrameLayout.LayoutParams(-1, -1));
        createEmoteOverlay(viewport);
        createTransientOverlay(viewport);
        Map<String, String> bootstrap = new HashMap<>();
        bootstrap.put("need_catalog", "1");
        realtimeWanted = true;
        // Setting the clock and count here makes the first bootstrap request attempt 1, so the
        // first retry waits the short delay.
        lastBootstrapRetryAt = System.currentTimeMillis();
        bootstrapRetryCount = 1;
        request("native_card_battle_state", bootstrap);
        // The socket starts 140 ms after the first HTTP state request has been issued.
        main.postDelayed(new Runnable() {
            public void run() {
                startRealtime();
            }
        }, 140);
        main.postDelayed(new Runnable() {
            public void run() {
                // Once the page leaves the window, the tick loop ends by not posting itself again,
                // and the socket is shut so it stops reconnecting.
                if (root == null || !root.isAttachedToWindow()) {
                    stopRealtime();
                    return;
                }
                String stage = lobby.optString("stage", "idle");
                long eventTime = System.currentTimeMillis();
                boolean realtimeOpen = realtime != null && realtime.isOpen();
                // Fallback HTTP polling runs only while the socket is down, nothing else is in
                // flight, and the lobby is in a live stage. The 700 ms gap on a 250 ms tick means
                // a poll fires at most every third tick, about every 750 ms.
                if (!realtimeOpen && !busy && !pollBusy && ("match".equals(stage) || "queue".equals(stage) || "invite".equals(stage)) && eventTime - lastFallbackPollAt >= 700) {
                    lastFallbackPollAt = eventTime;
                    command("poll", new HashMap<String, String>());
                }
                maybeRetryBattleBootstrap(eventTime);
                updateLiveCountdown();
                updateDeckSelectionDialog();
                animateMatching();
                main.postDelayed(this, 250);
            }
        }, 250);
        return viewport;
    }

    private void startRealtime() {
        // Only one socket client exists at a time, and none is created after stopRealtime has
        // cleared realtimeWanted.
        if (!realtimeWanted || realtime != null || root == null) {
            return;
        }
        realtime = new BattleWebSocketClient(api, new BattleWebSocketClient.Listener() {
            public void onFeature(final JSONObject feature, final boolean commandResponse, final String message) {
                main.post(new Runnable() {
                    public void run() {
                        if (!pageAlive()) {
                            return;
                        }
                        boolean visualUpdate = hasVisualPayload(feature);
                        mergeFeature(feature);
                        // An HTTP bootstrap holds busy until both catalog and decks have arrived.
                        // A socket feature that completes the set releases it.
                        if (bootstrapHttpBusy && battleDataReady()) {
                            bootstrapHttpBusy = false;
                            busy = false;
                        }
                        playStateFeedback();
                        // Features with no lobby, catalog, deck, profile, friend or emote data
                        // only move the countdown and never re-render.
                        if (!visualUpdate) {
                            updateLiveCountdown();
                            return;
                        }
                        // The fingerprint is updated even during a pending command, so a later
                        // response that matches it still re-renders through completedCommand.
                        String nextVisualFingerprint = visualFingerprint();
                        boolean changed = !nextVisualFingerprint.equals(lastVisualFingerprint);
                        lastVisualFingerprint = nextVisualFingerprint;
                        // A command counts as finished only when one was outstanding and this
                        // feature is flagged as a command response.
                        boolean completedCommand = realtimeCommandBusy && commandResponse;
                        if (completedCommand) {
                            realtimeCommandBusy = false;
                            busy = false;
                            clearPendingRealtimeCommand();
                        }
                        // Re-render only on a visual change outside a pending command, or when a command completes.
                        if ((changed && !realtimeCommandBusy) || completedCommand) {
                            render();
                        }
                        updateLiveCountdown();
                        syncTurnNotification();
                        if (commandResponse) {
                            status.setText(message == null || message.length() == 0 ? "操作已同步" : message);
                            status.setVisibility(View.GONE);
                        }
                    }
                });
            }

            public void onConnected() {
                main.post(new Runnable() {
                    public void run() {
                        // While a request is in flight, the connect event leaves the status line
                        // alone.
                        if (!pageAlive() || busy) {
                            return;
                        }
                        status.setVisibility(View.GONE);
                    }
                });
            }

            public void onCommandFailure(final String message, final String code) {
                main.post(new Runnable() {
                    public void run() {
                        if (!pageAlive()) {
                            return;
                        }
                        realtimeCommandBusy = false;
                        busy = false;
                        // Send failures and transport-style errors first try to resend the pending
                        // command over HTTP. When that starts, no error is shown.
                        if (("SEND_FAILED".equals(code) && fallbackPendingRealtimeCommand()) || (isTransientTransportMessage(message) && fallbackPendingRealtimeCommand())) {
                            return;
                        }
                        clearPendingRealtimeCommand();
                        // A stale-version failure triggers a full refresh with the catalog instead
                        // of an error message.
                        if ("STALE_VERSION".equals(code)) {
                            Map<String, String> refresh = new HashMap<>();
                            refresh.put("need_catalog", "1");
                            command("refresh", refresh);
                        } else if (isTransientTransportMessage(message)) {
                            scheduleSilentRefresh();
                        } else {
                            showTransient(message == null || message.length() == 0 ? "操作失败，请重试" : message);
                            YgzAudio.play(activity, "sfx_error");
                        }
                    }
                });
            }

            public void onNotice(final String message) {
                main.post(new Runnable() {
                    public void run() {
                        if (!pageAlive() || message == null || message.trim().length() == 0) {
                            return;
                        }
                        if (isTransientTransportMessage(message)) {
                            scheduleSilentRefresh();
                        } else {
                            showTransient(message);
                        }
                    }
                });
            }

            public void onDisconnected(String message) {
                main.post(new Runnable() {
                    public void run() {
                        if (!pageAlive()) {
                            return;
                        }
                        // When the socket drops with a command outstanding, the command is resent
                        // over HTTP instead of being lost.
                        if (realtimeCommandBusy) {
                            realtimeCommandBusy = false;
                            busy = false;
                            if (fallbackPendingRealtimeCommand()) {
                                return;
                            }
                        }
                        status.setVisibility(View.GONE);
                    }
                });
            }

            // Turns false after stopRealtime or once the root is gone, which lets the client stop
            // reconnecting.
            public boolean shouldStayConnected() {
                return realtimeWanted && root != null;
            }
        });
        realtime.start();
    }

    /**
     * Every socket callback runs through this check on the main thread, so events that arrive
     * after teardown change nothing.
     */
    private boolean pageAlive() {
        return realtimeWanted && root != null && root.isAttachedToWindow();
    }

    private void stopRealtime() {
        realtimeWanted = false;
        // The field is cleared before close, so callbacks and startRealtime see no client while it
        // shuts down.
        BattleWebSocketClient current = realtime;
        realtime = null;
        if (current != null) {
            current.close();
        }
    }

    private boolean battleDataReady() {
        return catalogReady && decksReady;
    }

    /**
     * Placeholder decks have id 0, so only decks the server has saved (positive id and slot)
     * count. One is enough.
     */
    private static boolean hasUsableDecks(JSONArray decks) {
        if (decks == null) return false;
        int usable = 0;
        for (int i = 0; i < decks.length(); i++) {
            JSONObject deck = decks.optJSONObject(i);
            if (deck != null && deck.optInt("id", 0) > 0 && deck.optInt("slot_no", 0) > 0) usable++;
        }
        return usable >= 1;
    }

    private static boolean hasVisualPayload(JSONObject feature) {
        return feature != null && (feature.has("lobby") || feature.has("catalog") || feature.has("decks") || feature.has("profile") || feature.has("friends") || feature.has("emotes"));
    }

    private void maybeRetryBattleBootstrap(long now) {
        if (battleDataReady() || busy || pollBusy || !realtimeWanted) return;
        // The retry delay grows with the attempt count. Because build() counts the first request
        // as attempt 1, retries wait 1200 ms at first, then 2600 ms for counts 2 to 4, then 9000
        // ms from count 5 on.
        long delay = bootstrapRetryCount < 2 ? 1200 : (bootstrapRetryCount < 5 ? 2600 : 9000);
        if (now - lastBootstrapRetryAt < delay) return;
        requestBattleBootstrap();
    }

    private void requestBattleBootstrap() {
        if (battleDataReady() || busy || pollBusy || !realtimeWanted) return;
        lastBootstrapRetryAt = System.currentTimeMillis();
        bootstrapRetryCount += 1;
        Map<String, String> values = new HashMap<>();
        values.put("need_catalog", "1");
        BattleWebSocketClient current = realtime;
        // An open socket refreshes over the socket; otherwise the HTTP state endpoint is used.
        if (current != null && current.isOpen()) {
            command("refresh", values);
        } else {
            request("native_card_battle_state", values);
        }
    }

    private void clearPendingRealtimeCommand() {
        pendingRealtimeCommand = "";
        pendingRealtimeValues = null;
        // Bumping the token makes any fallback already posted by scheduleRealtimeCommandFallback
        // see a mismatch and do nothing.
        pendingRealtimeToken += 1;
    }

    private void scheduleRealtimeCommandFallback(final int token) {
        if (main != null) {
            main.postDelayed(new Runnable() {
                public void run() {
                    // Fall back only if this is still the same outstanding command and no response
                    // or failure has cleared it in the 1800 ms since.
                    if (!realtimeWanted || token != pendingRealtimeToken || !realtimeCommandBusy || pendingRealtimeCommand.length() == 0) return;
                    fallbackPendingRealtimeCommand();
                }
            }, 1800);
        }
    }

    private static boolean isTransientTransportMessage(String message) {
        // The text is lower-cased so the English markers match in any case.
        String value = message == null ? "" : message.trim().toLowerCase();
        // A blank message counts as a transport hiccup, so it leads to a silent refresh rather
        // than an empty error banner.
        if (value.length() == 0) return true;
        return value.contains("连接失败")
                || value.contains("接口异常")
                || value.contains("接口未返回有效数据")
                || value.contains("网络")
                || value.contains("超时")
                || value.contains("暂时不可用")
                || value.contains("network")
                || value.contains("timeout")
                || value.contains("timed out")
                || value.contains("socket")
                || value.contains("temporar")
                || value.contains("connection")
                || value.contains("http 500")
                || value.contains("http 502")
                || value.contains("http 503")
                || value.contains("http 504")
                || value.contains("eof");
    }

    private void scheduleSilentRefresh() {
        if (main == null) return;
        main.postDelayed(new Runnable() {
            public void run() {
                // The refresh is skipped if another request or poll has started during the 420 ms
                // delay.
                if (!pageAlive() || busy || pollBusy) return;
                Map<String, String> values = new HashMap<>();
                values.put("need_catalog", "1");
                command("refresh", values);
            }
        }, 420);
    }

    private boolean fallbackPendingRealtimeCommand() {
        if (pendingRealtimeCommand.length() == 0 || pendingRealtimeValues == null || !realtimeWanted) {
            clearPendingRealtimeCommand();
            return false;
        }
        String command = pendingRealtimeCommand;
        // Copy the values before clearing, because clearPendingRealtimeCommand drops the map
        // reference.
        Map<String, String> values = new HashMap<>(pendingRealtimeValues);
        clearPendingRealtimeCommand();
        realtimeCommandBusy = false;
        busy = false;
        // The HTTP action endpoint takes the command name as an extra field next to the command's
        // own values.
        values.put("command", command);
        request("native_card_battle_action", values);
        return true;
    }

    private void createEmoteOverlay(FrameLayout host) {
        emoteTray = row();
        emoteTray.setGravity(Gravity.CENTER);
        emoteTray.setVisibility(View.GONE);
        emoteTray.setBackground(Ui.bordered(Ui.CARD_3, Ui.LINE, 24, activity));
        int pad = Ui.dp(activity, 8);
        emoteTray.setPadding(pad, pad, pad, pad);
        // The tray is 84 dp from the right edge, which places it left of the 58 dp emote button
        // (14 dp margin plus 58 dp, leaving a 12 dp gap).
        FrameLayout.LayoutParams trayParams = new FrameLayout.LayoutParams(-2, Ui.dp(activity, 72), Gravity.RIGHT | Gravity.BOTTOM);
        trayParams.rightMargin = Ui.dp(activity, 84);
        trayParams.bottomMargin = Ui.dp(activity, 126);
        host.addView(emoteTray, trayParams);
        emoteFab = new ImageView(activity);
        emoteFab.setVisibility(View.GONE);
        emoteFab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // getIdentifier returns 0 when the drawable is absent, and then the button stays without
        // an icon.
        int emoteIcon = activity.getResources().getIdentifier("ic_battle_emote", "drawable", activity.getPackageName());
        if (emoteIcon > 0) {
            emoteFab.setImageResource(emoteIcon);
        }
        emoteFab.setContentDescription("打开战场表情");
        emoteFab.setPadding(pad, pad, pad, pad);
        emoteFab.setBackground(Ui.circle(Ui.CARD_3, activity));
        emoteFab.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEmotes();
            }
        }));
        FrameLayout.LayoutParams fab = new FrameLayout.LayoutParams(Ui.dp(activity, 58), Ui.dp(activity, 58), Gravity.RIGHT | Gravity.BOTTOM);
        fab.rightMargin = Ui.dp(activity, 14);
        fab.bottomMargin = Ui.dp(activity, 126);
        host.addView(emoteFab, fab);
        endTurnFab = createBattleFab("✓", FRIENDLY, "结束回合", new View.OnClickListener() {
            public void onClick(View v) {
                // The button does nothing outside the player's own turn.
                if (isMyTurn()) showEndTurnDialog();
            }
        });
        // The bottom margins 126, 196 and 264 stack the emote, end-turn and concede buttons in one
        // column on the right edge.
        FrameLayout.LayoutParams endTurnParams = new FrameLayout.LayoutParams(Ui.dp(activity, 58), Ui.dp(activity, 58), Gravity.RIGHT | Gravity.BOTTOM);
        endTurnParams.rightMargin = Ui.dp(activity, 14);
        endTurnParams.bottomMargin = Ui.dp(activity, 196);
        host.addView(endTurnFab, endTurnParams);
        concedeFab = createBattleFab("⚑", ENEMY, "投降", new View.OnClickListener() {
            public void onClick(View v) {
                showConcedeDialog();
            }
        });
        FrameLayout.LayoutParams concedeParams = new FrameLayout.LayoutParams(Ui.dp(activity, 50), Ui.dp(activity, 50), Gravity.RIGHT | Gravity.BOTTOM);
        concedeParams.rightMargin = Ui.dp(activity, 18);
        concedeParams.bottomMargin = Ui.dp(activity, 264);
        host.addView(concedeFab, concedeParams);
    }

    private TextView createBattleFab(String text, int color, String desc, View.OnClickListener action) {
        TextView fab = label(text, 24, color);
        fab.setGravity(Gravity.CENTER);
        fab.setVisibility(View.GONE);
        fab.setContentDescription(desc);
        // The border reuses the button colour at alpha 188 of 255. A 999 radius makes the square
        // button fully round.
        fab.setBackground(Ui.bordered(Ui.CARD_3, android.graphics.Color.argb(188, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)), 999, activity));
        fab.setElevation(Ui.dp(activity, 14));
        fab.setOnClickListener(safeClick(action));
        return fab;
    }

}
