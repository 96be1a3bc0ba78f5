/*
 * Drives a native card-battle screen from JSON state. build() lays out the page with floating
 * battle buttons, sends a bootstrap request, opens a websocket client and starts a 250 ms tick.
 * HTTP replies from the io executor and socket callbacks on the main handler both pass through
 * mergeFeature, then render rebuilds the body off-screen and swaps it in. command() prefers an
 * open socket and keeps a copy to resend over HTTP, while busy, pollBusy and requestSequence limit
 * requests in flight and drop stale replies. In-match intents gather targets through pending
 * fields, choosers, drags or dialogs before gameAction sends them.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the card-battle screens: deck editor, lobby, matchmaking, friend room and the catalog
 * dialog. The draft holds one entry per card copy, so its length is the deck size, checked against
 * 38.
 * <p>
 * Builds the card-battle views from JSON card, player and unit data. Overloads without an owner
 * argument look cards up for the current userId.
 */
final class NativeCardBattlePage {
    /**
     * Number of catalog keys per editor page, drawn as four rows of three tiles; with 30 playable
     * keys the page count is (30 + 11) / 12 = 3.
     */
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
    /**
     * Set by build(); the tick and pageAlive treat a null root, or one no longer attached to a
     * window, as a closed page and stop working.
     */
    public LinearLayout root;
    /**
     * Container that every render helper appends to. render and rebuildEditorDialog point it at an
     * off-screen column while building and restore it afterwards, which is why the helpers take no
     * target parameter.
     */
    private LinearLayout body;
    private ScrollView battleScroll;
    private FrameLayout viewport;
    /**
     * Live name field of the editor; captureEditorName reads it before each rebuild because a
     * rebuild replaces it with a new field and the typed text would otherwise be lost.
     */
    private EditText editorNameInput;
    public TextView status;
    private TextView turnLabel;
    private TextView liveCountdown;
    /**
     * Countdown label inside the deck selection dialog, refreshed by updateLiveCountdown and set
     * back to null when the dialog closes.
     */
    private TextView deckSelectCountdown;
    private Dialog deckSelectDialog;
    private int deckSelectMatchId;
    /**
     * Last turn number seen by playStateFeedback; it stays 0 until the first state arrives, which
     * keeps the first load from counting as a turn change.
     */
    private int lastTurnSeen;
    /**
     * Server clock in seconds from the last payload carrying server_now; serverSyncedAtMs holds
     * the local millisecond time it arrived, and currentServerMillis combines the two.
     */
    private long serverNow;
    private long serverSyncedAtMs;
    /**
     * Consecutive failed renders; scheduleRenderRecovery stops retrying once it reaches 3, and a
     * successful render resets it to 0.
     */
    private int renderFailureCount;
    private boolean renderRetryPending;
    /**
     * True while a bootstrap HTTP request holds busy; a socket payload that completes both catalog
     * and decks releases busy early instead of waiting for that reply.
     */
    private boolean bootstrapHttpBusy;
    /**
     * Set once a non-empty catalog has been merged and not cleared anywhere in this class, so
     * later payloads without a catalog keep the old one.
     */
    private boolean catalogReady;
    private boolean decksReady;
    /**
     * Drives the bootstrap retry backoff in maybeRetryBattleBootstrap; mergeFeature resets it to 0
     * once both catalog and decks are ready.
     */
    private int bootstrapRetryCount;
    private long lastBootstrapRetryAt;
    /**
     * Key of the emote last floated on screen, id and expiry joined by a colon, so repeated
     * renders of the same server emote do not animate it again.
     */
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
    /**
     * Gate for the async paths: set in build() and cleared by stopRealtime; socket callbacks,
     * timers and HTTP replies check it before touching page state.
     */
    private boolean realtimeWanted;
    /**
     * True while a command sent over the socket awaits its reply; it is set together with busy,
     * and both are released by the reply, a failure, a disconnect or the HTTP fallback.
     */
    private boolean realtimeCommandBusy;
    /**
     * Separate in-flight flag for passive polls, so a running poll does not make request refuse a
     * user command that checks busy.
     */
    private boolean pollBusy;
    private long lastFallbackPollAt;
    /**
     * Incremented by each socket send and by clearPendingRealtimeCommand; a fallback timer
     * remembers the value it was scheduled with and does nothing once the token has moved on.
     */
    private int pendingRealtimeToken;
    /**
     * Card definitions keyed by card key; mergeFeature replaces it only when a new catalog's
     * string hash differs from catalogSignature.
     */
    private JSONObject catalog = new JSONObject();
    private Dialog catalogDialog;
    public int catalogPage;
    private int catalogSignature;
    /**
     * Page index of the catalog browser dialog; showCatalogDialog sets it back to 0 each time it
     * opens.
     */
    int browserPage;
    /**
     * Allows one user request or socket command at a time: request and command refuse new work and
     * show a banner while it is true.
     */
    public boolean busy;
    /**
     * Upper bound on chooserSelected, set when a chooser opens from the candidate count and the
     * card's own limit.
     */
    private int chooserMax;
    public String chooserCardUid = "";
    public final List<String> chooserSelected = new ArrayList<>();
    /**
     * Non-empty while a chooser is open; renderFrame then draws the chooser in place of the lobby
     * or board.
     */
    private String chooserType = "";
    /**
     * Bumped whenever catalog or decks are actually replaced, so visualFingerprint changes and the
     * next payload check triggers a render.
     */
    private int contentRevision;
    private int decksSignature;
    /**
     * Scroll offset saved when a drag starts and restored when it ends, because renders are held
     * back during the drag.
     */
    private int dragScrollY;
    /**
     * While a local drag runs, render only sets renderDeferredForDrag; finishBattleDrag then
     * performs the owed render once the drag is over.
     */
    private boolean localDragActive;
    private boolean renderDeferredForDrag;
    private boolean editorCatalogTab;
    private Dialog editorDialog;
    /**
     * Slot number of the deck open in the editor, or 0 when it is closed; render and renderFrame
     * route to the editor while it is positive.
     */
    public int editorSlot;
    public String editorName = "";
    /**
     * Set when the player taps match so the matchmaking screen shows before the server reports the
     * queue stage; mergeFeature clears it when a match or invite arrives.
     */
    private boolean matchPageOpen;
    /**
     * Rotating index into the candidate list shown while queuing; animateMatching advances it and
     * currentMatchCandidate wraps it around the list length.
     */
    private int matchingIndex;
    private FrameLayout matchingOpponentAvatar;
    private TextView matchingOpponentName;
    private int matchingTicks;
    /**
     * Incremented per HTTP request; a reply is applied only if its captured sequence still equals
     * this value, so an older reply arriving late is dropped. gameAction also folds it into the
     * request id.
     */
    public int requestSequence;
    /**
     * Set by the create-room button to show the friend room screen; cleared by back, by inviting a
     * friend, or by mergeFeature when a match or invite arrives.
     */
    public boolean roomOpen;
    /**
     * Viewer's user id from the last payload that carried user_id; used to split self from enemy,
     * to decide turn ownership and to pick per-owner card art.
     */
    private int userId;

    private JSONArray chooserItems = new JSONArray();
    /**
     * Starts as three placeholder slots with id 0; hasUsableDecks rejects arrays without a real
     * id, so only a server deck list replaces them.
     */
    private JSONArray decks = initialDeckPlaceholders();
    private JSONArray friends = new JSONArray();
    public JSONObject lobby = new JSONObject();
    /**
     * Editor working copy with one string key per card copy, so [a, a, b] is a three-card deck
     * holding two copies of a; its length is compared with 38.
     */
    public JSONArray draft = new JSONArray();
    private JSONObject profile = new JSONObject();
    /**
     * Attacker chosen for a pending attack and the zone it attacks from; empty when no attack is
     * pending, which hasPendingAction relies on.
     */
    private String pendingAttackUid = "";
    private String pendingAttackZone = "";
    /**
     * Card waiting for a target: its key, its play mode (unit, equipment or effect) and its uid in
     * hand; the uid being non-empty marks the pending card.
     */
    private String pendingCardKey = "";
    private String pendingCardMode = "";
    private String pendingCardUid = "";
    private String selectedTarget = "";
    /**
     * Prompt or chosen-target text shown in the pending banner; the placeholder value means no
     * target has been chosen yet.
     */
    private String selectedTargetLabel = "未选择";
    /**
     * Emote definitions; starts with the three built-ins and is replaced by a non-empty server
     * list.
     */
    private JSONArray emotes = builtInEmotes();
    /**
     * Last value of visualFingerprint; a reply re-renders when the newly computed fingerprint
     * differs from it.
     */
    private String lastVisualFingerprint = "";
    private String lastEmoteSeen = "";
    /**
     * Command last sent over the socket and a copy of its fields, kept so
     * fallbackPendingRealtimeCommand can resend it over HTTP when the socket path fails.
     */
    private String pendingRealtimeCommand = "";
    private Map<String, String> pendingRealtimeValues;

    /**
     * Stores collaborators only; no view exists until build() is called.
     */
    NativeCardBattlePage(Activity activity, ApiClient api, ExecutorService io, Handler main) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.main = main;
    }

    /**
     * Builds slots 1 to 3 with id 0, no cards, valid false and loading true; the zero ids make
     * openEditor refuse them and hasUsableDecks reject them, so they are shown only until real
     * decks arrive.
     */
    private static JSONArray initialDeckPlaceholders() {
        JSONArray out = new JSONArray();
        String[] names = new String[]{"卡组 Ⅰ", "卡组 Ⅱ", "卡组 Ⅲ"};
        for (int i = 1; i <= 3; i++) {
            JSONObject d = new JSONObject();
            JSONArray cards = new JSONArray();
            // JSONObject.put declares a checked JSONException, which is why the puts sit in a try
            // block.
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

    /**
     * Must run before the other entry points: it creates root, status, turnLabel, liveCountdown
     * and body that later methods write to, then wraps root in battleScroll inside the returned
     * viewport together with the overlays.
     */
    public View build() {
        root = Ui.column(activity);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(activity, 16);
        root.setPadding(pad, Ui.dp(activity, 22), pad, Ui.dp(activity, 156));
        TextView title = label("卡牌对战", 30, Ui.TEXT);
        title.setContentDescription("卡牌对战");
        root.addView(title, matchWrap());
        turnLabel = label("第 1 回合", 10, Ui.MUTED);
        turnLabel.setGravity(Gravity.RIGHT);
        turnLabel.setVisibility(View.GONE);
        status = label("", 11, Ui.MUTED);
        status.setPadding(0, 0, 0, Ui.dp(activity, 9));
        status.setVisibility(View.GONE);
        root.addView(status, matchWrap());
        liveCountdown = label("", 11, WARNING);
        liveCountdown.setGravity(Gravity.RIGHT);
        root.addView(liveCountdown, matchWrap());
        root.addView(turnLabel, matchWrap());
        body = Ui.column(activity);
        root.addView(body, matchWrap());
        // This first render runs before battleScroll and the floating buttons exist; render and
        // renderFrame check those for null, and with decks not ready the waiting block is drawn.
        render();
        battleScroll = new ScrollView(activity);
        battleScroll.setFillViewport(true);
        battleScroll.setSmoothScrollingEnabled(false);
        battleScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        battleScroll.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so root takes the scroll view's width and
        // its own content height.
        battleScroll.addView(root, new ViewGroup.LayoutParams(-1, -2));
        viewport = new FrameLayout(activity);
        viewport.setBackgroundColor(android.graphics.Color.rgb(7, 8, 13));
        viewport.addView(battleScroll, new FrameLayout.LayoutParams(-1, -1));
        // Overlays are added after the scroll view, so they draw above the scrolling page.
        createEmoteOverlay(viewport);
        createTransientOverlay(viewport);
        Map<String, String> bootstrap = new HashMap<>();
        bootstrap.put("need_catalog", "1");
        // Set before the first request because its reply is dropped when realtimeWanted is false.
        realtimeWanted = true;
        lastBootstrapRetryAt = System.currentTimeMillis();
        // Counts the request below as the first attempt, so the tick waits 1200 ms before
        // retrying; the backoff then grows with each further attempt.
        bootstrapRetryCount = 1;
        request("native_card_battle_state", bootstrap);
        // The socket is opened 140 ms later, after the bootstrap request is already on its way.
        main.postDelayed(new Runnable() {
            public void run() {
                startRealtime();
            }
        }, 140);
        // Repeating tick every 250 ms. It stops the socket and stops rescheduling once root leaves
        // the window; otherwise it polls, retries the bootstrap, refreshes countdowns, closes a
        // stale deck dialog and animates matchmaking.
        main.postDelayed(new Runnable() {
            public void run() {
                if (root == null || !root.isAttachedToWindow()) {
                    stopRealtime();
                    return;
                }
                String stage = lobby.optString("stage", "idle");
                long eventTime = System.currentTimeMillis();
                boolean realtimeOpen = realtime != null && realtime.isOpen();
                // HTTP poll fallback: only without an open socket, with no request or poll in
                // flight, in a stage the server changes on its own, and at most once per 700 ms,
                // so with 250 ms ticks roughly every third tick polls.
                if (!realtimeOpen && !busy && !pollBusy && ("match".equals(stage) || "queue".equals(stage) || "invite".equals(stage)) && eventTime - lastFallbackPollAt >= 700) {
                    lastFallbackPollAt = eventTime;
                    command("poll", new HashMap<String, String>());
                }
                maybeRetryBattleBootstrap(eventTime);
                updateLiveCountdown();
                updateDeckSelectionDialog();
                animateMatching();
                // Reposts itself; the early return above is the path that ends the loop.
                main.postDelayed(this, 250);
            }
        }, 250);
        return viewport;
    }

    /**
     * Creates at most one client; a call while one exists, after stopRealtime, or before build()
     * returns without doing anything.
     */
    private void startRealtime() {
        if (!realtimeWanted || realtime != null || root == null) {
            return;
        }
        realtime = new BattleWebSocketClient(api, new BattleWebSocketClient.Listener() {
            // Each listener callback posts its work to the main handler and rechecks pageAlive
            // there, since the page may have closed between the callback and the post running.
            public void onFeature(final JSONObject feature, final boolean commandResponse, final String message) {
                main.post(new Runnable() {
                    public void run() {
                        if (!pageAlive()) {
                            return;
                        }
                        // Looks at the raw feature's top-level keys before merging, to decide
                        // whether a render is worth checking at all.
                        boolean visualUpdate = hasVisualPayload(feature);
                        mergeFeature(feature);
                        // A socket payload that brings both catalog and decks makes a pending
                        // bootstrap HTTP request redundant, so busy is released now; the HTTP
                        // reply, when it comes, clears the same flags again.
                        if (bootstrapHttpBusy && battleDataReady()) {
                            bootstrapHttpBusy = false;
                            busy = false;
                        }
                        playStateFeedback();
                        // Payloads with no lobby, catalog, decks, profile, friends or emotes still
                        // end a pending command when they answer it, but skip rendering and only
                        // refresh the countdown.
                        if (!visualUpdate) {
                            if (realtimeCommandBusy && commandResponse) {
                                realtimeCommandBusy = false;
                                busy = false;
                                clearPendingRealtimeCommand();
                            }
                            updateLiveCountdown();
                            return;
                        }
                        String nextVisualFingerprint = visualFingerprint();
                        boolean changed = !nextVisualFingerprint.equals(lastVisualFingerprint);
                        lastVisualFingerprint = nextVisualFingerprint;
                        // Computed before the flags reset below, so the render test still knows a
                        // command was waiting and renders its result even if nothing visible
                        // changed.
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
                        // Command replies leave their message in the hidden status label rather
                        // than in a banner.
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
                        // Ignored while a request is in flight; otherwise it only hides the status
                        // label.
                        if (!pageAlive() || busy) {
                            return;
                        }
                        status.setVisibility(View.GONE);
                    }
                });
            }

            // Failure of a socket command. Send failures and transport-like messages resend the
            // stored command over HTTP; a STALE_VERSION code triggers a full refresh; any other
            // failure clears the command, shows the message and plays the error cue.
            public void onCommandFailure(final String message, final String code) {
                main.post(new Runnable() {
                    public void run() {
                        if (!pageAlive()) {
                            return;
                        }
                        // Flags are released first because the HTTP fallback goes through request,
                        // which refuses work while busy.
                        realtimeCommandBusy = false;
                        busy = false;
                        // fallbackPendingRealtimeCommand clears the stored command whether or not
                        // it resends, so when the first test finds nothing to resend the second
                        // one cannot resend either.
                        if (("SEND_FAILED".equals(code) && fallbackPendingRealtimeCommand()) || (isTransientTransportMessage(message) && fallbackPendingRealtimeCommand())) {
                            return;
                        }
                        clearPendingRealtimeCommand();
                        // A STALE_VERSION code leads to a refresh with the catalog rather than a
                        // banner.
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
                        // Blank notices are ignored; transport-like ones become a quiet refresh
                        // 420 ms later instead of a banner.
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
                        // A command cut off by the disconnect is resent over HTTP when its copy is
                        // still stored; otherwise only the status label is hidden.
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

            public boolean shouldStayConnected() {
                return realtimeWanted && root != null;
            }
        });
        realtime.start();
    }

    /**
     * True only while realtime is wanted and root is attached to a window; async callbacks return
     * early otherwise.
     */
    private boolean pageAlive() {
        return realtimeWanted && root != null && root.isAttachedToWindow();
    }

    /**
     * Clears realtimeWanted first so callbacks already queued on the main handler see a closed
     * page, then detaches the field before close() so later checks of realtime see null.
     */
    private void stopRealtime() {
        realtimeWanted = false;
        BattleWebSocketClient current = realtime;
        realtime = null;
        if (current != null) {
            current.close();
        }
    }

    /**
     * Both halves of the bootstrap must be in: an empty catalog or placeholder decks keep this
     * false and the tick retrying.
     */
    private boolean battleDataReady() {
        return catalogReady && decksReady;
    }

    /**
     * Counts decks with positive id and slot_no; one is enough. Null, empty or placeholder-only
     * arrays return false, so mergeFeature keeps the decks it already has.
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

    /**
     * Keys that can change what the screen shows; a feature carrying only server_now or user_id
     * does not lead to a render.
     */
    private static boolean hasVisualPayload(JSONObject feature) {
        return feature != null && (feature.has("lobby") || feature.has("catalog") || feature.has("decks") || feature.has("profile") || feature.has("friends") || feature.has("emotes"));
    }

    /**
     * Backoff by attempt count: below 2 waits 1200 ms, 2 to 4 waits 2600 ms, 5 and above waits
     * 9000 ms. With lastBootstrapRetryAt at 10000 and a count of 3, a tick at 12700 retries while
     * one at 12500 does not.
     */
    private void maybeRetryBattleBootstrap(long now) {
        if (battleDataReady() || busy || pollBusy || !realtimeWanted) return;
        long delay = bootstrapRetryCount < 2 ? 1200 : (bootstrapRetryCount < 5 ? 2600 : 9000);
        if (now - lastBootstrapRetryAt < delay) return;
        requestBattleBootstrap();
    }

    /**
     * Also called directly when a screen needs data that has not arrived. Over an open socket it
     * sends refresh, otherwise it posts the state endpoint; the guard repeats the tick's
     * conditions so direct callers cannot stack requests.
     */
    private void requestBattleBootstrap() {
        if (battleDataReady() || busy || pollBusy || !realtimeWanted) return;
        lastBootstrapRetryAt = System.currentTimeMillis();
        bootstrapRetryCount += 1;
        Map<String, String> values = new HashMap<>();
        values.put("need_catalog", "1");
        BattleWebSocketClient current = realtime;
        if (current != null && current.isOpen()) {
            command("refresh", values);
        } else {
            request("native_card_battle_state", values);
        }
    }

    /**
     * Bumping the token invalidates any fallback timer scheduled for the command being cleared.
     */
    private void clearPendingRealtimeCommand() {
        pendingRealtimeCommand = "";
        pendingRealtimeValues = null;
        pendingRealtimeToken += 1;
    }

    /**
     * If the socket has not answered within 1800 ms, the same command is resent over HTTP.
     * Example: a send with token 7 arms a timer; the reply clears the command and the token
     * becomes 8, so the timer finds 7 != 8 and does nothing.
     */
    private void scheduleRealtimeCommandFallback(final int token) {
        if (main != null) {
            main.postDelayed(new Runnable() {
                public void run() {
                    if (!realtimeWanted || token != pendingRealtimeToken || !realtimeCommandBusy || pendingRealtimeCommand.length() == 0) return;
                    fallbackPendingRealtimeCommand();
                }
            }, 1800);
        }
    }

    /**
     * Classifies failure text as a transport problem by lowercase substring, in Chinese and
     * English. Null and blank text count as transient, so an empty failure is retried quietly
     * instead of shown; temporar matches both temporary and temporarily.
     */
    private static boolean isTransientTransportMessage(String message) {
        String value = message == null ? "" : message.trim().toLowerCase();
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

    /**
     * Quiet recovery: a refresh with the catalog 420 ms later, skipped if the page closed or a
     * request or poll is already in flight at that moment.
     */
    private void scheduleSilentRefresh() {
        if (main == null) return;
        main.postDelayed(new Runnable() {
            public void run() {
                if (!pageAlive() || busy || pollBusy) return;
                Map<String, String> values = new HashMap<>();
                values.put("need_catalog", "1");
                command("refresh", values);
            }
        }, 420);
    }

    /**
     * Resends the stored socket command through the HTTP action endpoint and returns true. Returns
     * false, clearing state, when nothing is stored or the page is closing. State is cleared and
     * busy released before request, which refuses work while busy.
     */
    private boolean fallbackPendingRealtimeCommand() {
        if (pendingRealtimeCommand.length() == 0 || pendingRealtimeValues == null || !realtimeWanted) {
            clearPendingRealtimeCommand();
            return false;
        }
        String command = pendingRealtimeCommand;
        // Copied before the clear, which drops the stored map.
        Map<String, String> values = new HashMap<>(pendingRealtimeValues);
        clearPendingRealtimeCommand();
        realtimeCommandBusy = false;
        busy = false;
        // The HTTP endpoint takes the command name as a field, whereas the socket send takes it as
        // an argument.
        values.put("command", command);
        request("native_card_battle_action", values);
        return true;
    }

    /**
     * Builds the floating controls, hidden until renderFrame sees a live match. From the bottom
     * right: emote button at 126 dp, end-turn at 196 dp, concede at 264 dp. The emote tray sits at
     * the emote button's height, 84 dp from the right edge, clearing the 58 dp button and its 14
     * dp margin.
     */
    private void createEmoteOverlay(FrameLayout host) {
        emoteTray = row();
        emoteTray.setGravity(Gravity.CENTER);
        emoteTray.setVisibility(View.GONE);
        emoteTray.setBackground(Ui.bordered(Ui.CARD_3, Ui.LINE, 24, activity));
        int pad = Ui.dp(activity, 8);
        emoteTray.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams trayParams = new FrameLayout.LayoutParams(-2, Ui.dp(activity, 72), Gravity.RIGHT | Gravity.BOTTOM);
        trayParams.rightMargin = Ui.dp(activity, 84);
        trayParams.bottomMargin = Ui.dp(activity, 126);
        host.addView(emoteTray, trayParams);
        emoteFab = new ImageView(activity);
        emoteFab.setVisibility(View.GONE);
        emoteFab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // getIdentifier returns 0 when no drawable by that name is packaged, and the button is
        // then left without an image.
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
        // The click re-checks whose turn it is, because the button stays visible through the
        // opponent's turn and the state can change after the last render.
        endTurnFab = createBattleFab("✓", FRIENDLY, "结束回合", new View.OnClickListener() {
            public void onClick(View v) {
                if (isMyTurn()) showEndTurnDialog();
            }
        });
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

    /**
     * Text button for the battle overlay; its border uses the given color at alpha 188 of 255. It
     * starts hidden, and its action is wrapped in safeClick for debouncing and failure handling.
     */
    private TextView createBattleFab(String text, int color, String desc, View.OnClickListener action) {
        TextView fab = label(text, 24, color);
        fab.setGravity(Gravity.CENTER);
        fab.setVisibility(View.GONE);
        fab.setContentDescription(desc);
        fab.setBackground(Ui.bordered(Ui.CARD_3, android.graphics.Color.argb(188, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)), 999, activity));
        fab.setElevation(Ui.dp(activity, 14));
        fab.setOnClickListener(safeClick(action));
        return fab;
    }

    private void bindEmbeddedOrRemote(NativeViews.RemoteImageView imageView, String path, int dp) {
        if (imageView == null) return;
        String value = path == null ? "" : path.trim();
        if (value.startsWith("asset://")) {
            NativeViews.bindAsset(imageView, value.substring("asset://".length()));
        } else {
            imageView.bind(value, dp);
        }
    }

    /**
     * The three built-in ids use their packaged files whatever image the server sends; other ids
     * fall back to the emote's image field.
     */
    private void bindBattleEmote(NativeViews.RemoteImageView imageView, JSONObject emote, int dp) {
        if (imageView == null) return;
        String id = emote == null ? "" : emote.optString("id", "");
        String asset = "";
        if ("emote_1".equals(id)) asset = "battle-emotes/battle-emote-1.png";
        if ("emote_2".equals(id)) asset = "battle-emotes/battle-emote-2.jpg";
        if ("emote_3".equals(id)) asset = "battle-emotes/battle-emote-3.jpg";
        if (asset.length() > 0) NativeViews.bindAsset(imageView, asset);
        else bindEmbeddedOrRemote(imageView, emote == null ? "" : emote.optString("image", ""), dp);
    }

    private static JSONArray builtInEmotes() {
        JSONArray emotes = new JSONArray();
        String[][] rows = new String[][] {{"emote_1", "开什么玩笑", "asset://battle-emotes/battle-emote-1.png"}, {"emote_2", "叶某无敌", "asset://battle-emotes/battle-emote-2.jpg"}, {"emote_3", "胜负已分", "asset://battle-emotes/battle-emote-3.jpg"}};
        for (String[] row : rows) {
            JSONObject emote = new JSONObject();
            try {
                emote.put("id", row[0]);
                emote.put("label", row[1]);
                emote.put("image", row[2]);
                emotes.put(emote);
            } catch (Throwable ignored) {}
        }
        return emotes;
    }

    /**
     * Opening rebuilds the tray from the current emotes, capped at three, so a changed server list
     * shows up on the next open. Tapping one sends an emote game action and closes the tray.
     */
    public void toggleEmotes() {
        emoteOpen = !emoteOpen;
        emoteTray.setVisibility(emoteOpen ? View.VISIBLE : View.GONE);
        if (emoteOpen) {
            emoteTray.removeAllViews();
            for (int i = 0; i < Math.min(3, emotes.length()); i++) {
                final JSONObject emote = emotes.optJSONObject(i);
                if (emote == null) continue;
                NativeViews.RemoteImageView image = new NativeViews.RemoteImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setBackgroundColor(Color.TRANSPARENT);
                image.setContentDescription(emote.optString("label", "表情"));
                bindBattleEmote(image, emote, 240);
                image.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
                    JSONObject choice = new JSONObject();
                    // A missing id falls back to emote_1.
                    try {choice.put("id", emote.optString("id", "emote_1"));} catch (Exception ignored) {}
                    gameAction("emote", choice);
                    emoteOpen = false;
                    emoteTray.setVisibility(View.GONE);
                }});
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, 52), Ui.dp(activity, 52));
                params.leftMargin = Ui.dp(activity, 4);
                params.rightMargin = Ui.dp(activity, 4);
                emoteTray.addView(image, params);
            }
        }
    }

    /**
     * Estimates server time in milliseconds. serverNow is in seconds, so with serverNow 1000
     * synced 500 ms ago the result is 1000500. A local clock that moved backwards counts as zero
     * elapsed, and before the first sync local time is used.
     */
    private long currentServerMillis() {
        return serverNow > 0 && serverSyncedAtMs > 0
            ? serverNow * 1000L + Math.max(0L, System.currentTimeMillis() - serverSyncedAtMs)
            : System.currentTimeMillis();
    }

    public void updateLiveCountdown() {
        if (liveCountdown == null) return;
        JSONObject match = lobby.optJSONObject("match");
        if (match == null) return;
        String status = match.optString("status", "");
        // Picks the deadline by match status: the confirm deadline, the deck selection deadline,
        // otherwise the state's turn deadline; all are in seconds.
        long deadline = "confirm".equals(status) ? match.optLong("confirm_deadline", 0)
            : "deck_select".equals(status) ? match.optLong("deck_select_deadline", 0)
            : (match.optJSONObject("state") == null ? 0 : match.optJSONObject("state").optLong("turn_deadline", 0));
        // Without a positive deadline the label keeps its previous text.
        if (deadline <= 0) return;
        // Integer division truncates: a deadline of 1060 and a server time of 1000.8 s give 1060 -
        // 1000 = 60 seconds; a passed deadline shows 0.
        long remaining = Math.max(0, deadline - currentServerMillis() / 1000L);
        liveCountdown.setText("剩余 " + remaining + " 秒");
        if (deckSelectCountdown != null && "deck_select".equals(status)) deckSelectCountdown.setText("剩余 " + remaining + " 秒");
    }
    public void updateDeckSelectionDialog() {
        JSONObject match = lobby.optJSONObject("match");
        // Run on each tick so the dialog closes as soon as the server leaves deck selection,
        // without waiting for a render.
        if (match == null || !"deck_select".equals(match.optString("status", ""))) closeDeckSelectionDialog();
    }
    private void closeDeckSelectionDialog() {
        if (deckSelectDialog != null) try {deckSelectDialog.dismiss();} catch (Throwable ignored) {}
        // Nulling deckSelectCountdown stops updateLiveCountdown from writing to a dismissed
        // dialog.
        deckSelectDialog = null; deckSelectCountdown = null; deckSelectMatchId = 0;
    }

    /**
     * Keeps the turn service in step with the match: it is stopped unless the match is active and
     * not finished, otherwise started with the update action, the deadline, turn number, match id
     * and whether the viewer holds the turn.
     */
    public void syncTurnNotification() {
        JSONObject match = lobby.optJSONObject("match");
        JSONObject state = match == null ? null : match.optJSONObject("state");
        Intent service = new Intent(activity, BattleTurnService.class);
        if (match == null || state == null || !"active".equals(match.optString("status", ""))
            || "finished".equals(state.optString("phase", ""))) {
            try {activity.stopService(service);} catch (Throwable ignored) {}
            return;
        }
        service.setAction(BattleTurnService.ACTION_UPDATE);
        service.putExtra("deadline", state.optLong("turn_deadline", 0));
        service.putExtra("turn", state.optInt("turn", 1));
        service.putExtra("own_turn", state.optInt("turn_user_id", 0) == userId);
        service.putExtra("match_id", match.optInt("id", 0));
        try {
            // From API 26 the service is started as a foreground service; start and stop errors
            // are swallowed so state handling continues.
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(service);
            else activity.startService(service);
        } catch (Throwable ignored) {}
    }

    /**
     * Plays cues for state changes: a turn number different from the last one seen, and an emote
     * whose id and expiry pair differs from the last one seen.
     */
    public void playStateFeedback() {
        JSONObject match = lobby.optJSONObject("match");
        JSONObject state = match == null ? null : match.optJSONObject("state");
        if (state == null) return;
        int turn = state.optInt("turn", 0);
        // lastTurnSeen starts at 0, so the first state only records the turn; a later move from
        // turn 3 to 4 plays the cue.
        if (turn > 0 && lastTurnSeen > 0 && turn != lastTurnSeen)
            YgzAudio.play(activity, "sfx_gain");
        if (turn > 0) lastTurnSeen = turn;
        JSONObject emote = state.optJSONObject("emote");
        if (emote != null) {
            // An emote's identity is its id plus expiry, so the same emote sent again with a new
            // expiry counts as new.
            String seen = emote.optString("id", "") + ":" + emote.optLong("expires_at_ms", 0);
            if (seen.length() > 1 && !seen.equals(lastEmoteSeen)) YgzAudio.play(activity, "sfx_button");
            lastEmoteSeen = seen;
        }
    }

    /**
     * Posts one HTTP call on the io executor and applies its reply on the main handler. Passive
     * polls use pollBusy and are dropped quietly while one runs; other calls use busy and show a
     * banner instead. Bootstrap calls, the state endpoint or a refresh, also set
     * bootstrapHttpBusy.
     */
    private void request(final String endpoint, final Map<String, String> fields) {
        final boolean passivePoll = "native_card_battle_action".equals(endpoint)
            && "poll".equals(fields.get("command"));
        final boolean bootstrapRequest = "native_card_battle_state".equals(endpoint)
            || ("native_card_battle_action".equals(endpoint) && "refresh".equals(fields.get("command")));
        if (passivePoll) {
            if (pollBusy) return;
            pollBusy = true;
        } else {
            if (busy) {
                showTransient("上一项操作正在提交，请稍候");
                return;
            }
            busy = true;
            if (bootstrapRequest) bootstrapHttpBusy = true;
            status.setVisibility(View.GONE);
        }
        // Captured so the reply can tell whether a newer request started meanwhile.
        final int sequence = ++requestSequence;
        executeBattleTask(new Runnable() {@Override public void run() {
            ApiClient.Result result = null;
            // Two attempts at most: the first at once, the second 120 ms later and only after a
            // transport-like failure. An interrupt during the wait ends the loop and keeps the
            // thread's interrupt status.
            long[] retryDelays = new long[] {0L, 120L};
            for (int attempt = 0; attempt < retryDelays.length; attempt++) {
                if (retryDelays[attempt] > 0 ) {
                    try {Thread.sleep(retryDelays[attempt]);}
                    catch (InterruptedException interrupted) {Thread.currentThread().interrupt();break;}
                }
                try {result = api.nativeFeature(endpoint, fields);}
                catch (Throwable apiFailure) {result = null;}
                String message = result == null || result.message == null ? "" : result.message;
                // Success means ok with a JSONObject body; anything else counts as a failure.
                if (result != null && result.ok && result.data instanceof JSONObject) break;
                // A failure whose message is not transport-like is not retried.
                if (!isTransientTransportMessage(message)) break;
            }
            final ApiClient.Result response = result;
            main.post(new Runnable() {@Override public void run() {
                // Flags are released before the staleness check, so even a dropped reply frees the
                // next request.
                if (passivePoll) pollBusy = false;
                else {busy = false;if (bootstrapRequest) bootstrapHttpBusy = false;}
                // Drops replies for superseded requests and for a closed page.
                if (sequence != requestSequence || !realtimeWanted || root == null) return;
                if (response != null && response.ok && response.data instanceof JSONObject) {
                    JSONObject payload = (JSONObject)response.data;
                    mergeFeature(payload);
                    playStateFeedback();
                    // The server message goes to the hidden status label; passive polls leave the
                    // label alone.
                    if (!passivePoll) {status.setText(payload.optString("message","已同步"));status.setVisibility(View.GONE);}
                    // Only game actions carry a game_action field, so this cue follows a
                    // successful card play sent over HTTP.
                    if ("play".equals(fields.get("game_action"))) YgzAudio.play(activity, "sfx_card_appear");
                    String fingerprint = visualFingerprint();
                    boolean changed = !fingerprint.equals(lastVisualFingerprint);
                    lastVisualFingerprint = fingerprint;
                    // Passive polls only re-render when something visible changed.
                    if (!passivePoll || changed) render();
                    updateLiveCountdown(); syncTurnNotification();
                } else {
                    // Failed polls stay silent, and so do failed bootstrap calls until data is
                    // ready, since the tick retries those. Transport failures become a quiet
                    // refresh; other failures show their message or a reconnecting notice and play
                    // the error cue.
                    if (!passivePoll && (!bootstrapRequest || battleDataReady())) {
                        String failureMessage = response == null || response.message == null ? "" : response.message.trim();
                        if (isTransientTransportMessage(failureMessage)) scheduleSilentRefresh();
                        else {
                            String show = failureMessage.length() <= 0 ? "操作暂未同步，正在自动恢复连接" : failureMessage;
                            status.setVisibility(View.GONE);showTransient(show);YgzAudio.play(activity,"sfx_error");
                        }
                    }
                }
            }});
        }});
    }

    // Ignores repeated clicks within 320 ms and routes failures to the page.
    private static final class GuardedClick implements View.OnClickListener {
        /**
         * Page whose handleUiFailure runs when the wrapped listener throws.
         */
        private final NativeCardBattlePage page;
        private final View.OnClickListener delegate;
        /**
         * Time of the last accepted click for this listener only; separate buttons debounce
         * independently.
         */
        private long lastClickAt;

        GuardedClick(NativeCardBattlePage page, View.OnClickListener delegate) {
            this.page = page;
            this.delegate = delegate;
        }

        public void onClick(View view) {
            long now = System.currentTimeMillis();
            // Example: clicks at 1000, 1200 and 1400 ms; the 1200 click is dropped (200 < 320) and
            // the 1400 click runs, because the gap is measured from the last accepted click at
            // 1000.
            if (now - lastClickAt < 320L) return;
            lastClickAt = now;
            try {
                // A listener exception is caught here and turned into a reset of busy state and a
                // banner.
                if (delegate != null) delegate.onClick(view);
            } catch (Throwable ignored) {
                page.handleUiFailure();
            }
        }
    }

    /**
     * execute throws when the executor refuses the task; the HTTP in-flight flags are then reset,
     * since no reply will clear them, and a quiet refresh is scheduled if the page is built.
     */
    private void executeBattleTask(Runnable task) {
        try {io.execute(task);}
        catch (Throwable rejected) {
            busy=false;pollBusy=false;bootstrapHttpBusy=false;
            if(status!=null){status.setVisibility(View.GONE);scheduleSilentRefresh();}
        }
    }

    /**
     * Each listener gets its own GuardedClick and therefore its own debounce clock.
     */
    private View.OnClickListener safeClick(View.OnClickListener delegate) {
        return new GuardedClick(this, delegate);
    }

    /**
     * Recovery after a UI exception: frees busy and any socket command, drops its stored copy and
     * tells the user the action stopped.
     */
    private void handleUiFailure() {
        busy=false;realtimeCommandBusy=false;clearPendingRealtimeCommand();
        try {if(status!=null){status.setVisibility(View.GONE);showTransient("操作已安全停止，请稍后重试");}}catch(Throwable ignored){}
    }

    /**
     * Creates the shared banner once; later calls return early.
     */
    private void createTransientOverlay(FrameLayout parent) {
        if (parent == null || transientBanner != null) return;
        TextView banner = label("", 13, Ui.TEXT);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 15), Ui.dp(activity, 20), Ui.dp(activity, 15));
        banner.setBackground(Ui.bordered(Color.argb(244, 20, 22, 30), Color.argb(92, 225, 230, 244), 18, activity));
        banner.setVisibility(View.GONE);
        banner.setElevation(Ui.dp(activity, 28));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        params.leftMargin = params.rightMargin = Ui.dp(activity, 18);
        parent.addView(banner, params);
        transientBanner = banner;
    }
    private void dismissTransient() {
        // Cancels the pending hide as well, so an old timer cannot hide a later message.
        if (transientDismiss != null) {main.removeCallbacks(transientDismiss);transientDismiss = null;}
        if (transientBanner != null) {transientBanner.animate().cancel();transientBanner.setVisibility(View.GONE);}
    }
    private void showTransient(String message) {
        // Blank messages and a finishing activity are ignored.
        if (message == null || message.trim().length() == 0 || activity == null || activity.isFinishing()) return;
        try {
            // Creates the banner lazily if build() has not yet added it.
            if (transientBanner == null && viewport != null) createTransientOverlay(viewport);
            if (transientBanner == null) return;
            // A new message replaces the current one and restarts the 2200 ms hide timer.
            if (transientDismiss != null) main.removeCallbacks(transientDismiss);
            transientBanner.animate().cancel();
            transientBanner.setText(message.trim());transientBanner.setAlpha(1f);transientBanner.setTranslationX(0f);
            transientBanner.setTranslationY(0f);transientBanner.setVisibility(View.VISIBLE);
            transientDismiss = new Runnable() {@Override public void run() {
                if(transientBanner!=null)transientBanner.setVisibility(View.GONE);transientDismiss=null;
            }};
            main.postDelayed(transientDismiss, 2200);
        } catch (Throwable ignored) {}
    }
    /**
     * Short signature of what a render would show: content revision, catalog and deck counts,
     * stage, invite id and role, match id, status and version, and the current emote id and
     * expiry. A value like 3:120:3:match:0::42:active:17::0; changes inside the state register
     * only through the match version or the emote.
     */
    private String visualFingerprint() {
        JSONObject match = lobby.optJSONObject("match");
        JSONObject invite = lobby.optJSONObject("invite");
        JSONObject state = match == null ? null : match.optJSONObject("state");
        JSONObject emote = state == null ? null : state.optJSONObject("emote");
        return contentRevision + ":"
                + catalog.length() + ":" + decks.length() + ":"
                + lobby.optString("stage", "idle") + ":"
                + (invite == null ? 0 : invite.optInt("id", 0)) + ":"
                + (invite == null ? "" : invite.optString("role", "")) + ":"
                + (match == null ? 0 : match.optInt("id", 0)) + ":"
                + (match == null ? "" : match.optString("status", "")) + ":"
                + (match == null ? 0 : match.optInt("version", 0)) + ":"
                + (emote == null ? "" : emote.optString("id", "")) + ":"
                + (emote == null ? 0 : emote.optLong("expires_at_ms", 0));
    }
    /**
     * Sends a lobby or game command, preferring the socket; poll does not use the socket. On the
     * socket path the command and a copy of its fields are stored under a new token and a fallback
     * timer is armed; if sendCommand returns false the state is undone and the command continues
     * over HTTP.
     */
    public void command(String command, Map<String,String> fields) {
        try {
            if (fields == null) fields = new HashMap<>();
            // Background commands poll and refresh make no button cue.
            if (!"poll".equals(command) && !"refresh".equals(command))
                YgzAudio.play(activity, "sfx_button");
            BattleWebSocketClient connection = realtime;
            // This busy check covers socket sends; HTTP sends are checked inside request.
            if (!"poll".equals(command) && connection != null && connection.isOpen()) {
                if (busy) {
                    showTransient("上一项操作正在提交，请稍候");
                    return;
                }
                busy = true; realtimeCommandBusy = true;
                pendingRealtimeCommand = command; pendingRealtimeValues = new HashMap<>(fields);
                final int token = ++pendingRealtimeToken;
                status.setVisibility(View.GONE);
                if (connection.sendCommand(command, fields)) {
                    scheduleRealtimeCommandFallback(token);
                    return;
                }
                // Undone before the HTTP path, whose request call would otherwise see busy and
                // refuse.
                busy = false; realtimeCommandBusy = false; clearPendingRealtimeCommand();
            }
            // Without an open socket, or when sending fails, the command goes over HTTP.
            fields.put("command", command);
            // The command name was added to the caller's own map just above, so the map passed in
            // is changed by this call.
            request("native_card_battle_action", fields);
        }
        catch (Throwable failure) {handleUiFailure();}
    }

    /**
     * Folds one server payload into page state. A payload wrapped in a feature object is unwrapped
     * unless its top level already carries lobby, catalog or decks. Values absent from the payload
     * keep their current state, but friends is replaced whenever present, even by an empty array.
     */
    public void mergeFeature(JSONObject payload) {
        if (payload == null) return;
        JSONObject object = payload.optJSONObject("feature");
        if (object != null && !payload.has("lobby") && !payload.has("catalog")
            && !payload.has("decks")) payload = object;
        // user_id and server_now change only when present; a positive server_now also restamps the
        // local sync time.
        userId = payload.optInt("user_id", userId);
        long payloadServerNow = payload.optLong("server_now", 0);
        if (payloadServerNow > 0) { serverNow = payloadServerNow; serverSyncedAtMs = System.currentTimeMillis(); }
        JSONObject newCatalog = payload.optJSONObject("catalog");
        JSONObject newProfile = payload.optJSONObject("profile");
        JSONArray newDecks = payload.optJSONArray("decks");
        JSONArray newFriends = payload.optJSONArray("friends");
        JSONArray newEmotes = payload.optJSONArray("emotes");
        JSONObject newLobby = payload.optJSONObject("lobby");
        // Empty catalogs are ignored. The first catalog is taken; after that an identical one, by
        // string hash, is kept without bumping contentRevision, so it causes no render.
        if (newCatalog != null && newCatalog.length() > 0) {
            int signature = newCatalog.toString().hashCode();
            if (!catalogReady || signature != catalogSignature) { catalog = newCatalog; ++contentRevision; }
            catalogSignature = signature;
            catalogReady = true;
        }
        if (newProfile != null) profile = newProfile;
        // Decks follow the same hash rule as the catalog, but only arrays passing hasUsableDecks
        // are considered.
        if (hasUsableDecks(newDecks)) {
            int signature = newDecks.toString().hashCode();
            if (!decksReady || signature != decksSignature) { decks = newDecks; ++contentRevision; }
            decksSignature = signature;
            decksReady = true;
        }
        if (newFriends != null) friends = newFriends;
        // An empty emote list keeps the current one, built-ins included.
        if (newEmotes != null && newEmotes.length() > 0) emotes = newEmotes;
        // acceptLobby rejects an older version of the same match. Entering a match or invite
        // closes the local matchmaking and room screens so the lobby view can show it.
        if (newLobby != null && acceptLobby(newLobby)) {
            lobby = newLobby;
            String stage = newLobby.optString("stage","idle");
            if ("match".equals(stage) || "invite".equals(stage)) {
                matchPageOpen = false;
                roomOpen = false;
            }
        }
        // Once both parts are ready, the bootstrap backoff starts over from zero.
        if (battleDataReady()) bootstrapRetryCount = 0;
    }

    /**
     * Accepts a lobby unless both hold a match with the same positive id and the incoming version
     * is lower. Example: current match 42 at version 17; incoming 42 at version 16 is rejected, 42
     * at 17 and 43 at 1 are accepted.
     */
    private boolean acceptLobby(JSONObject newLobby) {
        if (newLobby == null) return false;
        JSONObject current = lobby == null ? null : lobby.optJSONObject("match");
        JSONObject incoming = newLobby.optJSONObject("match");
        // A lobby without a match, or replacing one without a match, is taken as is.
        if (current == null || incoming == null) return true;
        int currentId = current.optInt("id", 0);
        int incomingId = incoming.optInt("id", 0);
        if (currentId <= 0 || currentId != incomingId) return true;
        // Same match: never go back to an older version.
        return incoming.optInt("version", 0) >= current.optInt("version", 0);
    }

    /**
     * Rebuilds the visible screen. During a drag it only marks the render as owed. With the editor
     * dialog open it rebuilds the dialog instead. Otherwise renderFrame builds into a new column
     * while body points at it, and only a complete frame replaces the old one.
     */
    public void render() {
        if (body == null) return;
        if (localDragActive) {
            renderDeferredForDrag = true;
            return;
        }
        // An editor failure retries through scheduleRenderRecovery and leaves the dialog showing
        // its old content.
        if (editorSlot > 0 && editorDialog != null && editorDialog.isShowing()) {
            try {
                rebuildEditorDialog();
                renderFailureCount = 0;
            } catch (Throwable e) {
                renderFailureCount++;
                scheduleRenderRecovery();
            }
            return;
        }
        // The next frame is built off-screen so a failed render keeps the visible frame.
        LinearLayout visibleBody = body;
        LinearLayout nextFrame = Ui.column(activity);
        body = nextFrame;
        boolean rendered;
        try {
            renderFrame();
            rendered = true;
        } catch (Throwable e) {
            rendered = false;
        }
        // body is restored before anything else so later helpers, including the fallback screen
        // below, write to the visible column.
        body = visibleBody;
        if (rendered) {
            renderFailureCount = 0;
            int scrollY = 0;
            try {
                if (battleScroll != null) scrollY = battleScroll.getScrollY();
                int height = visibleBody.getHeight();
                // Pinning the current height keeps the scroll range while the new frame is
                // inserted and the old one removed, so the scrollTo below is not cut short by a
                // momentarily shorter page.
                if (height > 0) visibleBody.setMinimumHeight(height);
                // The new frame goes in at index 0; the loop below then removes every later child,
                // the old frame among them.
                visibleBody.addView(nextFrame, 0, matchWrap());
                while (visibleBody.getChildCount() > 1) {
                    visibleBody.removeViewAt(visibleBody.getChildCount() - 1);
                }
                if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, scrollY));
                final int retainedScrollY = scrollY;
                // After layout, the pinned height is released and the saved scroll position
                // applied again against the real height.
                visibleBody.post(() -> {
                    visibleBody.setMinimumHeight(0);
                    if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, retainedScrollY));
                });
            } catch (Throwable e) {
                // If the swap failed and left the body empty, a waiting message fills it.
                if (visibleBody.getChildCount() == 0) {
                    TextView waiting = label("正在同步实时对局…", 13f, Ui.MUTED);
                    waiting.setGravity(Gravity.CENTER);
                    visibleBody.addView(waiting, matchWrap());
                }
            }
        } else {
            // A failed build is discarded; the fallback screen replaces the body and a retry is
            // scheduled.
            renderFailureCount++;
            try {
                renderEssentialLobbyFallback(visibleBody);
                scheduleRenderRecovery();
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Minimal screen after a failed render: the confirm and deck-selection steps keep their
     * buttons, a live match shows a summary, anything else offers a resync. render has already
     * restored body to this layout, so helpers that write to body land here.
     */
    private void renderEssentialLobbyFallback(LinearLayout layout) {
        if (layout == null) return;
        layout.removeAllViews();
        JSONObject match = lobby == null ? null : lobby.optJSONObject("match");
        String stage = lobby == null ? "idle" : lobby.optString("stage", "idle");
        String status = match == null ? "" : match.optString("status", "");
        if ("match".equals(stage) && "confirm".equals(status)) {
            layout.addView(label("确认对战", 20f, Ui.TEXT), matchWrap());
            layout.addView(safeLobbyPair(match.optJSONObject("player_one"), match.optJSONObject("player_two"), false), matchWrap());
            if (!match.optBoolean("viewer_confirmed", false)) {
                addBodyButton("确认对战", true, v -> {
                    JSONObject current = lobby.optJSONObject("match");
                    if (current != null) {
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("match_id", String.valueOf(current.optInt("id", 0)));
                        command("confirm_match", fields);
                    }
                });
            } else {
                layout.addView(label("已确认，等待对方确认…", 13f, FRIENDLY), matchWrap());
            }
        } else if ("match".equals(stage) && "deck_select".equals(status)) {
            layout.addView(label("选择本局卡组", 20f, Ui.TEXT), matchWrap());
            layout.addView(safeLobbyPair(match.optJSONObject("player_one"), match.optJSONObject("player_two"), false), matchWrap());
            renderInlineDeckChoices(match);
        } else if ("match".equals(stage) && match != null) {
            renderMinimalLiveMatch(layout, match, match.optJSONObject("state"));
        } else {
            TextView refreshing = label("实时数据正在刷新…", 13f, Ui.MUTED);
            refreshing.setGravity(Gravity.CENTER);
            refreshing.setPadding(0, Ui.dp(activity, 30), 0, Ui.dp(activity, 16));
            layout.addView(refreshing, matchWrap());
            addBodyButton("重新同步", true, v -> {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("need_catalog", "1");
                command("refresh", fields);
            });
        }
    }

    private void scheduleRenderRecovery() {
        // At most one retry is pending, none after 3 consecutive failures, and each runs 180 ms
        // later if the page is still wanted.
        if (renderRetryPending || renderFailureCount >= 3 || main == null) return;
        renderRetryPending = true;
        main.postDelayed(() -> {
            renderRetryPending = false;
            if (realtimeWanted && root != null) render();
        }, 180L);
    }

    private void renderFrame() {
        JSONObject state = currentState();
        if (turnLabel != null) {
            turnLabel.setText("第 " + (state == null ? 1 : state.optInt("turn", 1)) + " 回合");
        }
        // Priority order: an open chooser, then the editor slot, then the lobby stage.
        if (chooserType.length() > 0) {
            renderChooser();
            return;
        }
        if (editorSlot > 0) {
            renderEditor();
            return;
        }
        String stage = lobby.optString("stage", "idle");
        JSONObject match = lobby.optJSONObject("match");
        // Live means a match stage with a state object; the turn label and battle buttons show
        // only then.
        boolean live = "match".equals(stage) && match != null && match.optJSONObject("state") != null;
        turnLabel.setVisibility(live ? View.VISIBLE : View.GONE);
        if (emoteFab != null) emoteFab.setVisibility(live ? View.VISIBLE : View.GONE);
        if (endTurnFab != null) {
            // The end-turn button stays visible in a live match but is dimmed and disabled outside
            // the viewer's turn or while a request runs.
            boolean canEndTurn = live && isMyTurn() && !busy;
            endTurnFab.setVisibility(live ? View.VISIBLE : View.GONE);
            endTurnFab.setEnabled(canEndTurn);
            endTurnFab.setAlpha(canEndTurn ? 1f : 0.36f);
            endTurnFab.setContentDescription(canEndTurn ? "结束回合" : "等待对方回合");
        }
        if (concedeFab != null) concedeFab.setVisibility(live ? View.VISIBLE : View.GONE);
        // Leaving a live match also closes an open emote tray.
        if (!live && emoteTray != null) {
            emoteOpen = false;
            emoteTray.setVisibility(View.GONE);
        }
        if (!"match".equals(stage) || match == null || !"deck_select".equals(match.optString("status", ""))) {
            closeDeckSelectionDialog();
        }
        // Deck tiles show on the idle home screen only, above the lobby buttons drawn next.
        if ("idle".equals(stage) && !roomOpen && !matchPageOpen) {
            renderDeckGrid();
        }
        renderLobby();
    }

    /**
     * Draws up to three deck tiles, the deck manager button and repair buttons for invalid slots.
     * Until decks arrive it shows a waiting block with a resync button; a missing catalog only
     * adds a notice, since deck tiles can be drawn without it.
     */
    private void renderDeckGrid() {
        if (!decksReady) {
            LinearLayout waiting = Ui.column(activity);
            waiting.setGravity(Gravity.CENTER);
            waiting.setPadding(0, Ui.dp(activity, 34), 0, Ui.dp(activity, 34));
            TextView title = label("正在同步卡牌与卡组…", 14f, Ui.TEXT);
            title.setGravity(Gravity.CENTER);
            waiting.addView(title, matchWrap());
            TextView hint = label("实时连接会自动补全卡牌，不会生成占位卡组。", 11f, Ui.MUTED);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, Ui.dp(activity, 8), 0, 0);
            waiting.addView(hint, matchWrap());
            body.addView(waiting, matchWrap());
            addBodyButton("重新同步", true, v -> {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("need_catalog", "1");
                command("refresh", fields);
            });
            return;
        }
        if (!catalogReady) {
            TextView notice = label("卡牌图鉴仍在后台同步；已有卡组与匹配功能可正常使用。", 11f, WARNING);
            notice.setPadding(0, 0, 0, Ui.dp(activity, 10));
            body.addView(notice, matchWrap());
        }
        LinearLayout grid = row();
        grid.setGravity(Gravity.TOP);
        LinearLayout repairRow = row();
        boolean hasInvalidDeck = false;
        // The grid has room for three tiles; further decks are not drawn here.
        int count = Math.min(3, decks.length());
        for (int i = 0; i < count; i++) {
            JSONObject deck = decks.optJSONObject(i);
            if (deck == null) continue;
            // slot_no defaults to the 1-based position in the array.
            int slotNo = deck.optInt("slot_no", i + 1);
            int deckId = deck.optInt("id", 0);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            boolean valid = deck.optBoolean("valid", false);
            String name = deck.optString("name", "卡组 " + slotNo);
            LinearLayout tile = Ui.column(activity);
            tile.setGravity(Gravity.LEFT);
            tile.setBackground(Ui.bordered(valid ? Ui.CARD : ACCENT_SOFT, valid ? Ui.LINE : WARNING, 22, activity));
            int pad = Ui.dp(activity, 12);
            tile.setPadding(pad, pad, pad, pad);
            tile.addView(label("卡组 " + slotNo, 11f, Ui.MUTED), matchWrap());
            TextView nameText = label(cleanDeckName(name, slotNo), 14f, valid ? Ui.TEXT : WARNING);
            nameText.setPadding(0, Ui.dp(activity, 13), 0, Ui.dp(activity, 4));
            tile.addView(nameText, matchWrap());
            tile.addView(label(cardCount + " / 38", 12f, Ui.MUTED), matchWrap());
            tile.addView(deckBars(cardCount), matchWrap());
            JSONObject match = lobby.optJSONObject("match");
            // During deck selection a tap on a valid tile chooses that deck for the match;
            // otherwise a tap opens the editor for the slot.
            if (valid && "match".equals(lobby.optString("stage")) && match != null
                    && "deck_select".equals(match.optString("status"))) {
                tile.setOnClickListener(safeClick(v -> {
                    JSONObject current = lobby.optJSONObject("match");
                    if (current != null) {
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("match_id", String.valueOf(current.optInt("id")));
                        fields.put("deck_id", String.valueOf(deckId));
                        command("select_deck", fields);
                    }
                }));
            } else {
                tile.setOnClickListener(safeClick(v -> openEditor(deck, slotNo)));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(activity, 138), 1f);
            params.leftMargin = Ui.dp(activity, 4);
            params.rightMargin = Ui.dp(activity, 4);
            grid.addView(tile, params);
            // Each invalid slot gets a repair button in a row shown under the grid.
            if (!valid) {
                hasInvalidDeck = true;
                addButton(repairRow, "修复卡组 " + slotNo, false, v -> {
                    HashMap<String, String> fields = new HashMap<>();
                    fields.put("slot", String.valueOf(slotNo));
                    command("repair_deck", fields);
                });
            }
        }
        body.addView(grid, matchWrap());
        // The deck manager's click handler receives the current decks array.
        addBodyButton("卡组管理", true, new NativeDeckManagerDialog.OpenClick(this, activity, decks));
        if (hasInvalidDeck) body.addView(repairRow, matchWrap());
    }

    /**
     * Text list of decks with edit and auto-repair buttons, plus a select button for valid decks
     * during deck selection; the summary line shows name, count out of 38 and whether the deck is
     * valid.
     */
    private void renderDecks() {
        section("我的卡组");
        for (int i = 0; i < decks.length(); i++) {
            JSONObject deck = decks.optJSONObject(i);
            if (deck == null) continue;
            int slotNo = deck.optInt("slot_no", i + 1);
            int deckId = deck.optInt("id", 0);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            boolean valid = deck.optBoolean("valid", false);
            String summary = deck.optString("name", "卡组" + slotNo) + " · " + cardCount + "/38"
                    + (valid ? " · 可匹配" : " · 需调整");
            body.addView(label(summary, 15f, valid ? Ui.TEXT : Color.rgb(244, 171, 76)), matchWrap());
            String message = deck.optString("message", "");
            if (!valid && message.length() > 0) {
                body.addView(label(message, 11f, Ui.MUTED), matchWrap());
            }
            LinearLayout actions = row();
            addButton(actions, "编辑", false, v -> openEditor(deck, slotNo));
            addButton(actions, "自动修复", false, v -> {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("slot", String.valueOf(slotNo));
                command("repair_deck", fields);
            });
            JSONObject match = lobby.optJSONObject("match");
            if ("match".equals(lobby.optString("stage")) && match != null
                    && "deck_select".equals(match.optString("status")) && valid) {
                addButton(actions, "选择上阵", true, v -> {
                    JSONObject current = lobby.optJSONObject("match");
                    if (current != null) {
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("match_id", String.valueOf(current.optInt("id")));
                        fields.put("deck_id", String.valueOf(deckId));
                        command("select_deck", fields);
                    }
                });
            }
            body.addView(actions, matchWrap());
            spacer(6);
        }
    }

    /**
     * Opens the full-screen editor for one slot. It refuses until catalog and decks are ready and
     * the deck has a server id, asking for the data instead. The draft is a filtered copy of the
     * deck's cards, so edits stay local until saved.
     */
    public void openEditor(JSONObject deck, int slot) {
        if (!battleDataReady() || deck == null || deck.optInt("id", 0) <= 0) {
            showTransient("卡牌与卡组正在实时同步，请稍候");
            requestBattleBootstrap();
            return;
        }
        editorSlot = slot;
        editorName = deck.optString("name", "卡组" + slot);
        editorNameInput = null;
        catalogPage = 0;
        editorCatalogTab = false;
        // cloneArray drops empty and underscore entries, so they do not count toward the draft's
        // 38.
        draft = cloneArray(deck.optJSONArray("cards"));
        editorDialog = Ui.dialog(activity);
        editorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editorDialog.setCanceledOnTouchOutside(false);
        // Captured so the cancel handler acts only for the dialog it was attached to; an editor
        // opened later is not closed by this one's cancel.
        final Dialog openedEditor = editorDialog;
        editorDialog.setOnCancelListener(d -> {
            if (editorDialog != openedEditor) return;
            editorNameInput = null;
            editorSlot = 0;
            editorDialog = null;
            render();
        });
        Window dialogWindow = editorDialog.getWindow();
        if (dialogWindow != null) dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Content is built before show(), and the window is made opaque and full-screen
        // afterwards.
        rebuildEditorDialog();
        editorDialog.show();
        Window window = editorDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Ui.BG));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(1f);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Replaces the editor dialog content with a freshly built page. The typed name is saved first,
     * since the field is rebuilt; body is swapped to the page and restored in finally, so a throw
     * inside renderEditor leaves the main body intact and the dialog showing its old content.
     */
    public void rebuildEditorDialog() {
        if (editorDialog == null) return;
        captureEditorName();
        LinearLayout savedBody = body;
        LinearLayout page = Ui.column(activity);
        page.setBackgroundColor(Ui.BG);
        page.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 20), Ui.dp(activity, 14), Ui.dp(activity, 40));
        // The page and its scroll view are at least one screen tall so the editor covers the
        // screen.
        page.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels);
        body = page;
        try {
            renderEditor();
        } finally {
            body = savedBody;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Ui.BG);
        scroll.setFillViewport(true);
        scroll.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels);
        scroll.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editorDialog.setContentView(scroll);
    }

    private void captureEditorName() {
        if (editorNameInput == null) return;
        try {
            // A blank field keeps the previous name.
            String value = editorNameInput.getText().toString().trim();
            if (value.length() > 0) editorName = value;
        } catch (Throwable ignored) { }
    }

    /**
     * Builds the editor: a toolbar with back and save, the name field, the deck count, a tab
     * switcher, and either the selected list or the catalog. It reads and changes draft,
     * editorSlot and catalogPage.
     */
    private void renderEditor() {
        LinearLayout toolbar = row();
        // Back leaves without saving: editorSlot returns to 0, the dialog closes and the main
        // screen renders again.
        addButton(toolbar, "返回", false, new View.OnClickListener() {
            public void onClick(View view) {
                editorNameInput = null;
                editorSlot = 0;
                if (editorDialog != null) {
                    editorDialog.dismiss();
                    editorDialog = null;
                }
                if (editorDialog != null) {
                    rebuildEditorDialog();
                } else {
                    render();
                }
            }
        });
        // Save sends the slot, the name and the draft as a JSON array string such as
        // ["a","a","b"]; the editor closes before the command so the reply renders the home
        // screen.
        addButton(toolbar, "保存卡组", true, new View.OnClickListener() {
            public void onClick(View view) {
                captureEditorName();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("slot", String.valueOf(editorSlot));
                fields.put("name", editorName);
                fields.put("cards_json", draft.toString());
                editorSlot = 0;
                if (editorDialog != null) {
                    editorDialog.dismiss();
                    editorDialog = null;
                }
                editorNameInput = null;
                command("save_deck", fields);
            }
        });
        body.addView(toolbar, matchWrap());

        section("卡组编辑 · " + cleanDeckName(editorName, editorSlot));
        body.addView(label("卡组昵称", 10.5f, Ui.MUTED), matchWrap());
        // A new field on every build; its text is seeded from editorName, which captureEditorName
        // keeps current.
        editorNameInput = Ui.input(activity, "输入卡组昵称", false);
        editorNameInput.setText(editorName);
        editorNameInput.setSingleLine(true);
        editorNameInput.setContentDescription("卡组昵称");
        LinearLayout.LayoutParams nameParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 52));
        nameParams.topMargin = Ui.dp(activity, 7);
        nameParams.bottomMargin = Ui.dp(activity, 10);
        body.addView(editorNameInput, nameParams);

        // Deck size status; highlighted once the deck holds exactly 38 cards.
        body.addView(label("当前 " + draft.length() + "/38 张 · 点击卡面查看完整效果", 12.0f,
                draft.length() == 38 ? FRIENDLY : WARNING), matchWrap());

        LinearLayout tabs = row();
        tabs.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 18, activity));
        int inset = Ui.dp(activity, 4);
        tabs.setPadding(inset, inset, inset, inset);
        // Switching tabs resets to the first page because both tabs share catalogPage.
        addButton(tabs, "已选卡牌 " + draft.length(), !editorCatalogTab, new View.OnClickListener() {
            public void onClick(View view) {
                editorCatalogTab = false;
                catalogPage = 0;
                rebuildEditorDialog();
            }
        });
        addButton(tabs, "加入卡牌", editorCatalogTab, new View.OnClickListener() {
            public void onClick(View view) {
                editorCatalogTab = true;
                catalogPage = 0;
                rebuildEditorDialog();
            }
        });
        LinearLayout.LayoutParams tabParams = matchWrap();
        tabParams.topMargin = Ui.dp(activity, 14);
        tabParams.bottomMargin = Ui.dp(activity, 12);
        body.addView(tabs, tabParams);

        if (editorCatalogTab) {
            renderEditorCatalog();
        } else {
            renderEditorSelected();
        }
    }

    /**
     * Lists each distinct key in the draft once with its copy count, 12 per page in rows of three.
     * Tapping a tile opens the card with a remove action.
     */
    private void renderEditorSelected() {
        final List<String> keys = uniqueSortedKeys(draft);
        if (keys.isEmpty()) {
            TextView empty = label("还没有选择卡牌，点击上方“加入卡牌”开始。", 13.0f, Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(activity, 36), 0, Ui.dp(activity, 36));
            body.addView(empty, matchWrap());
            return;
        }
        final int selectedPageSize = 12;
        // Ceiling division: 13 distinct keys give (13 + 11) / 12 = 2 pages, the second holding key
        // 12 alone.
        final int pageCount = Math.max(1, (keys.size() + selectedPageSize - 1) / selectedPageSize);
        // Clamped because removing cards can leave the page past the end.
        catalogPage = Math.max(0, Math.min(catalogPage, pageCount - 1));
        if (pageCount > 1) {
            LinearLayout nav = row();
            addButton(nav, "上一页", false, new View.OnClickListener() {
                public void onClick(View view) {
                    catalogPage = Math.max(0, catalogPage - 1);
                    rebuildEditorDialog();
                }
            }).setEnabled(catalogPage > 0);
            TextView pageLabel = label((catalogPage + 1) + " / " + pageCount, 12.0f, Ui.MUTED);
            pageLabel.setGravity(Gravity.CENTER);
            nav.addView(pageLabel, weightedWrap(0.72f));
            addButton(nav, "下一页", false, new View.OnClickListener() {
                public void onClick(View view) {
                    catalogPage = Math.min(pageCount - 1, catalogPage + 1);
                    rebuildEditorDialog();
                }
            }).setEnabled(catalogPage + 1 < pageCount);
            body.addView(nav, matchWrap());
        }
        int start = catalogPage * selectedPageSize;
        int end = Math.min(keys.size(), start + selectedPageSize);
        LinearLayout selectedGrid = null;
        for (int i = start; i < end; i++) {
            final String key = keys.get(i);
            int count = countKey(draft, key);
            // A new row starts at tiles 0, 3, 6 and 9 of the page.
            if ((i - start) % 3 == 0) {
                selectedGrid = row();
                selectedGrid.setGravity(Gravity.TOP);
                body.addView(selectedGrid, matchWrap());
            }
            LinearLayout tile = cardTile(key, "已选 ×" + count, true);
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    showEditorCardDialog(key, true, true);
                }
            }));
            addGridTile(selectedGrid, tile);
        }
    }

    private void renderEditorCatalog() {
        // An empty list means no playable keys have arrived yet, so a bootstrap is requested while
        // the notice shows.
        final List<String> keys = playableCatalogKeys();
        if (keys.isEmpty()) {
            TextView empty = label("卡牌目录正在通过实时连接同步…", 13.0f, Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(activity, 36), 0, Ui.dp(activity, 36));
            body.addView(empty, matchWrap());
            requestBattleBootstrap();
            return;
        }
        final int pages = Math.max(1, (keys.size() + CATALOG_PAGE_SIZE - 1) / CATALOG_PAGE_SIZE);
        catalogPage = Math.max(0, Math.min(catalogPage, pages - 1));
        LinearLayout nav = row();
        addButton(nav, "上一页", false, new View.OnClickListener() {
            public void onClick(View view) {
                catalogPage = Math.max(0, catalogPage - 1);
                if (editorDialog != null) rebuildEditorDialog(); else render();
            }
        }).setEnabled(catalogPage > 0);
        TextView pageText = label((catalogPage + 1) + " / " + pages, 12.0f, Ui.MUTED);
        pageText.setGravity(Gravity.CENTER);
        nav.addView(pageText, weightedWrap(0.72f));
        addButton(nav, "下一页", false, new View.OnClickListener() {
            public void onClick(View view) {
                // The next-page bound is recomputed from keys; it gives the same last index as
                // pages.
                catalogPage = Math.min(Math.max(0, (keys.size() + CATALOG_PAGE_SIZE - 1) / CATALOG_PAGE_SIZE - 1), catalogPage + 1);
                if (editorDialog != null) rebuildEditorDialog(); else render();
            }
        }).setEnabled(catalogPage + 1 < pages);
        body.addView(nav, matchWrap());

        int start = catalogPage * CATALOG_PAGE_SIZE;
        int end = Math.min(keys.size(), start + CATALOG_PAGE_SIZE);
        LinearLayout pageGrid = null;
        for (int i = start; i < end; i++) {
            final String key = keys.get(i);
            JSONObject definition = cardDefinition(key);
            if (definition == null) continue;
            int owned = definition.optInt("owned_quantity", 0);
            int limit = definition.optInt("copy_limit", 0);
            int selectedCount = countKey(draft, key);
            // A key can be added up to the smaller of owned copies and copy limit. Example: owned
            // 5, limit 3, selected 3 reads 3/3 and the tile is disabled; every tile is disabled
            // once the draft holds 38 cards.
            int maxAllowed = Math.min(owned, limit);
            final boolean enabled = draft.length() < 38 && selectedCount < maxAllowed;
            if ((i - start) % 3 == 0) {
                pageGrid = row();
                pageGrid.setGravity(Gravity.TOP);
                body.addView(pageGrid, matchWrap());
            }
            LinearLayout tile = cardTile(key, definition.optInt("cost", 0) + "费 · " + selectedCount + "/" + maxAllowed, enabled);
            tile.setAlpha(enabled ? 1.0f : 0.58f);
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    // Disabled tiles still open the card dialog, where enabled decides whether the
                    // add button works.
                    showEditorCardDialog(key, false, enabled);
                }
            }));
            addGridTile(pageGrid, tile);
        }
    }

    /**
     * Chooses the lobby view in order: room screen, invite, match, matchmaking, nothing while
     * decks load, otherwise the match, create-room and catalog buttons.
     */
    private void renderLobby() {
        String stage = lobby.optString("stage", "idle");
        if (roomOpen) {
            renderRoomScreen();
        } else if ("invite".equals(stage)) {
            renderInvite();
        } else if ("match".equals(stage)) {
            renderMatch(lobby.optJSONObject("match"));
        } else if ("queue".equals(stage) || matchPageOpen) {
            renderMatchmakingScreen("queue".equals(stage));
        } else if (!decksReady) {
        } else {
            LinearLayout battleActions = row();
            Button match = Ui.button(activity, "匹配", true);
            match.setTextSize(15.0f);
            // matchPageOpen makes the matchmaking screen show at once, before the server answers
            // queue_join.
            match.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    matchPageOpen = true;
                    render();
                    command("queue_join", new HashMap<String, String>());
                }
            }));
            Button room = Ui.button(activity, "创建房间", false);
            room.setTextSize(15.0f);
            room.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    roomOpen = true;
                    render();
                }
            }));
            battleActions.addView(match, weightedHeight(1.0f, 56));
            battleActions.addView(room, weightedHeight(1.0f, 56));
            body.addView(battleActions, matchWrap());
            addBodyButton("查看卡牌", false, new View.OnClickListener() {
                public void onClick(View view) {
                    showCatalogDialog();
                }
            });
        }
    }

    /**
     * matching is true when the server reports the queue stage. Leaving then sends queue_leave;
     * before the queue is joined it only closes the local screen.
     */
    private void renderMatchmakingScreen(final boolean matching) {
        LinearLayout header = row();
        Button back = Ui.button(activity, "返回", false);
        back.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View view) {
                matchPageOpen = false;
                if (matching) {
                    command("queue_leave", new HashMap<String, String>());
                } else {
                    render();
                }
            }
        }));
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 92), Ui.dp(activity, 46)));
        TextView title = label("实时匹配", 21.0f, Ui.TEXT);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.addView(title, weightedWrap(1.0f));
        body.addView(header, matchWrap());

        spacer(18);
        body.addView(matchingPair(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 178)));
        TextView state = label(matching ? "正在匹配" : "正在进入匹配", 14.0f, FRIENDLY);
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, Ui.dp(activity, 18), 0, Ui.dp(activity, 18));
        body.addView(state, matchWrap());
        addBodyButton(matching ? "取消匹配" : "返回", false, new View.OnClickListener() {
            public void onClick(View view) {
                matchPageOpen = false;
                if (matching) {
                    command("queue_leave", new HashMap<String, String>());
                } else {
                    render();
                }
            }
        });
    }

    public void showCatalogDialog() {
        showCatalogDialog(browserPage);
    }

    /**
     * Shows every playable card in a single 430 dp scrolling grid; an open catalog dialog is
     * dismissed first so only one exists.
     */
    private void showCatalogDialog(int requestedPage) {
        if (catalogDialog != null) {
            try { catalogDialog.dismiss(); } catch (Throwable ignored) {}
            catalogDialog = null;
        }

        List<String> keys = playableCatalogKeys();
        int pages = Math.max(1, (keys.size() + CATALOG_PAGE_SIZE - 1) / CATALOG_PAGE_SIZE);
        browserPage = Math.max(0, Math.min(requestedPage, pages - 1));
        // The catalog lists every card in one vertically scrolling grid, always from the top.
        browserPage = 0;
        LinearLayout dialog = dialogShell("卡牌图鉴 · 下滑查看全部");

        LinearLayout listBody = Ui.column(activity);
        int start = 0;
        int end = keys.size();
        LinearLayout row = null;
        for (int i = start; i < end; i++) {
            final String key = keys.get(i);
            if ((i - start) % 3 == 0) {
                row = row();
                row.setGravity(Gravity.TOP);
                listBody.addView(row, matchWrap());
            }
            // Tapping opens the detail dialog with inDeck and canInsert false, so its add button
            // is disabled.
            LinearLayout tile = cardTile(key, "点击查看能力", true);
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    showEditorCardDialog(key, false, false);
                }
            }));
            addDialogGridTile(row, tile);
        }
        // start is 0, so this branch means there were no playable keys.
        if (start >= end) {
            TextView emptyText = label("暂无可用卡牌", 13.0f, Ui.MUTED);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(0, Ui.dp(activity, 36), 0, Ui.dp(activity, 36));
            listBody.addView(emptyText, matchWrap());
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(listBody, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 430)));

        final Dialog modal = createDialog(dialog);
        catalogDialog = modal;
        LinearLayout footer = row();
        addCloseButton(footer, modal);
        dialog.addView(footer, matchWrap());
        showDialog(modal, dialog);
    }

    /**
     * Matchmaking header: the viewer's profile against the current candidate. The opponent avatar
     * and name views are kept in fields for animateMatching, and the avatar stays invisible until
     * a candidate has one.
     */
    private LinearLayout matchingPair() {
        LinearLayout contest = row();
        contest.setGravity(Gravity.CENTER);
        contest.setBackgroundColor(Color.TRANSPARENT);
        contest.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
        contest.addView(avatarSeat(profile, "我方", false), weightedWrap(1.0f));
        TextView vs = label("对战", 18.0f, WARNING);
        vs.setGravity(Gravity.CENTER);
        contest.addView(vs, new LinearLayout.LayoutParams(Ui.dp(activity, 62), ViewGroup.LayoutParams.WRAP_CONTENT));
        JSONObject firstCandidate = currentMatchCandidate();
        LinearLayout opponent = Ui.column(activity);
        opponent.setGravity(Gravity.CENTER);
        matchingOpponentAvatar = exactAvatar(firstCandidate);
        if (firstCandidate.optString("avatar", "").trim().length() == 0) matchingOpponentAvatar.setVisibility(View.INVISIBLE);
        opponent.addView(matchingOpponentAvatar, new LinearLayout.LayoutParams(Ui.dp(activity, 70),
                Ui.dp(activity, 70)));
        matchingOpponentName = label(firstCandidate.optString("name", "等待正在匹配的玩家"), 12.0f, Ui.TEXT);
        matchingOpponentName.setGravity(Gravity.CENTER);
        opponent.addView(matchingOpponentName, matchWrap());
        contest.addView(opponent, weightedWrap(1.0f));
        return contest;
    }

    /**
     * Candidate at matchingIndex, wrapping around the list: with 3 candidates, index 7 picks 7 % 3
     * = 1. Falls back to matchmaking_candidates and returns an empty object when neither list has
     * entries.
     */
    private JSONObject currentMatchCandidate() {
        JSONArray source = lobby.optJSONArray("candidates");
        if (source == null || source.length() == 0) source = lobby.optJSONArray("matchmaking_candidates");
        if (source == null || source.length() == 0) return new JSONObject();
        return source.optJSONObject(Math.max(0, matchingIndex % source.length())) == null
                ? new JSONObject() : source.optJSONObject(Math.max(0, matchingIndex % source.length()));
    }

    /**
     * Runs on each 250 ms tick while queuing. matchingIndex advances on even ticks, so the shown
     * candidate changes every 500 ms; without a candidate name the label cycles one to three dots.
     */
    public void animateMatching() {
        if (!"queue".equals(lobby.optString("stage", ""))) return;
        matchingTicks++;
        // Advance to the next candidate every second tick.
        if ((matchingTicks & 1) == 0) matchingIndex++;
        JSONObject candidate = currentMatchCandidate();
        String avatar = candidate.optString("avatar", "").trim();
        if (matchingOpponentAvatar != null) {
            // Only an AvatarView can be rebound; otherwise the avatar is hidden.
            if (avatar.length() > 0 && matchingOpponentAvatar instanceof NativeViews.AvatarView) {
                NativeViews.AvatarView avatarView = (NativeViews.AvatarView) matchingOpponentAvatar;
                avatarView.bind(avatar, candidate.optString("avatar_frame", ""));
                avatarView.setContentDescription(candidate.optString("name", "正在匹配") + "的头像");
                avatarView.setVisibility(View.VISIBLE);
            } else {
                matchingOpponentAvatar.setVisibility(View.INVISIBLE);
            }
        }
        if (matchingOpponentName != null) {
            String name = candidate.optString("name", "").trim();
            if (name.length() > 0) {
                matchingOpponentName.setText(name);
            } else {
                // (ticks / 2) % 3 + 1: ticks 6 and 7 give phase 1, 8 and 9 give phase 2, 10 and 11
                // give phase 3.
                int phase = (matchingTicks / 2) % 3 + 1;
                String dots = phase == 1 ? "·" : phase == 2 ? "··" : "···";
                matchingOpponentName.setText("等待正在匹配的玩家" + dots);
            }
        }
    }

    /**
     * Friend room: the viewer against an empty seat and a button that opens the friend picker;
     * back only closes the local screen.
     */
    private void renderRoomScreen() {
        LinearLayout header = row();
        Button back = Ui.button(activity, "返回", false);
        back.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View view) {
                roomOpen = false;
                render();
            }
        }));
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 92), Ui.dp(activity, 46)));
        TextView title = label("好友房间", 21.0f, Ui.TEXT);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.addView(title, weightedWrap(1.0f));
        body.addView(header, matchWrap());
        spacer(18);
        body.addView(lobbyPair(profile, null, true), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 190)));
        spacer(14);
        addBodyButton("选择好友", true, new View.OnClickListener() {
            public void onClick(View view) {
                showFriendPickerDialog();
            }
        });
    }

    /**
     * Invite screen for both sides: the invitee gets accept and decline, the inviter gets cancel,
     * each sending the invite token.
     */
    private void renderInvite() {
        section("好友房邀请");
        JSONObject invite = lobby.optJSONObject("invite");
        if (invite == null) return;
        JSONObject inviter = invite.optJSONObject("inviter");
        JSONObject invitee = invite.optJSONObject("invitee");
        String inviterName = inviter == null ? "玩家" : inviter.optString("name", "玩家");
        String inviteeName = invitee == null ? "玩家" : invitee.optString("name", "玩家");
        body.addView(lobbyPair(inviter, invitee, false), matchWrap());
        body.addView(label(inviterName + " 邀请 " + inviteeName, 13, Ui.MUTED), matchWrap());
        final String token = invite.optString("token", "");
        if ("invitee".equals(invite.optString("role"))) {
            LinearLayout actions = row();
            addButton(actions, "接受", true, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("token", token);
                    command("invite_accept", data);
                }
            });
            addButton(actions, "拒绝", false, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("token", token);
                    command("invite_decline", data);
                }
            });
            body.addView(actions, matchWrap());
        } else {
            addBodyButton("取消邀请", false, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("token", token);
                    command("invite_cancel", data);
                }
            });
        }
    }

    /**
     * Modal deck chooser for the match. Each render during deck selection closes and recreates it,
     * so it shows the latest selection state. Without decks it asks for them and adds a notice to
     * body instead.
     */
    private void showDeckSelectionDialog(JSONObject match) {
        final int matchId = match == null ? 0 : match.optInt("id", 0);
        if (matchId <= 0) return;
        if (!decksReady) {
            requestBattleBootstrap();
            body.addView(label("正在实时同步可上阵卡组…", 12, WARNING), matchWrap());
            return;
        }
        closeDeckSelectionDialog();
        LinearLayout shell = dialogShell("选择本局卡组");
        long now = currentServerMillis() / 1000L;
        // A missing deadline defaults to now, showing 0 seconds.
        long remaining = Math.max(0, match.optLong("deck_select_deadline", now) - now);
        deckSelectCountdown = label("剩余 " + remaining + " 秒", 12, WARNING);
        deckSelectCountdown.setGravity(Gravity.CENTER);
        shell.addView(deckSelectCountdown, matchWrap());
        shell.addView(label("点击一套合法的 38 张卡组；双方都选好后才会开始对战。",
                12, Ui.MUTED), matchWrap());
        LinearLayout tiles = row();
        tiles.setGravity(Gravity.TOP);
        JSONObject player = match.optJSONObject("player_one");
        // The viewer is player_one when its id matches, otherwise player_two is taken.
        if (player == null || player.optInt("id", 0) != userId) {
            player = match.optJSONObject("player_two");
        }
        final boolean selected = player != null && player.optBoolean("selected", false);
        // Shows up to three decks, like the home grid.
        int availableTiles = Math.min(3, decks.length());
        for (int index = 0; index < availableTiles; index++) {
            JSONObject deck = decks.optJSONObject(index);
            if (deck == null) continue;
            LinearLayout tile = deckSelectionTile(deck, matchId, selected);
            tiles.addView(tile, new LinearLayout.LayoutParams(0, Ui.dp(activity, 178), 1));
        }
        if (availableTiles == 0) {
            shell.addView(label("卡组尚未载入，请返回后刷新。", 12, WARNING), matchWrap());
        } else {
            shell.addView(tiles, matchWrap());
        }
        deckSelectDialog = createDialog(shell);
        deckSelectDialog.setCanceledOnTouchOutside(false);
        this.deckSelectMatchId = matchId;
        showDialog(deckSelectDialog, shell);
    }

    private LinearLayout deckSelectionTile(final JSONObject deck, final int matchId, final boolean selected) {
        final boolean valid = deck.optBoolean("valid", false);
        final int deckId = deck.optInt("id", 0);
        int slotNo = deck.optInt("slot_no", 0);
        int count = deck.optJSONArray("cards") == null ? 0 : deck.optJSONArray("cards").length();
        LinearLayout tile = Ui.column(activity);
        tile.setGravity(Gravity.TOP);
        tile.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8),
                Ui.dp(activity, 8), Ui.dp(activity, 8));
        tile.setBackground(Ui.bordered(valid ? Ui.CARD : ACCENT_SOFT,
                valid ? Ui.LINE : WARNING, 18, activity));
        tile.addView(label("卡组 " + slotNo, 10, Ui.MUTED), matchWrap());
        tile.addView(label(cleanDeckName(deck.optString("name", "卡组 " + slotNo), slotNo),
                12, valid ? Ui.TEXT : WARNING), matchWrap());
        tile.addView(label(count + " / 38 张", 11, Ui.MUTED), matchWrap());
        if (selected) tile.addView(label("✓ 已选择", 10, FRIENDLY), matchWrap());
        tile.addView(deckBars(count), matchWrap());
        // Invalid decks and a finished selection are dimmed, and their clicks play the error cue
        // instead of sending.
        tile.setAlpha(valid && !selected ? 1f : 0.48f);
        tile.setOnClickListener(safeClick(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (selected || !valid || deckId <= 0 || busy) {
                    YgzAudio.play(activity, "sfx_error");
                    return;
                }
                HashMap<String, String> data = new HashMap<>();
                data.put("match_id", String.valueOf(matchId));
                data.put("deck_id", String.valueOf(deckId));
                command("select_deck", data);
            }
        }));
        return tile;
    }

    /**
     * Match view by status: confirm, deck selection, or the live board; a throw while drawing the
     * board falls back to the minimal live summary.
     */
    private void renderMatch(JSONObject match) {
        if (match == null) {
            closeDeckSelectionDialog();
            body.addView(label("对局数据暂不可用，请下拉刷新。", 13, Ui.MUTED), matchWrap());
            return;
        }
        String status = match.optString("status", "");
        if ("confirm".equals(status)) {
            closeDeckSelectionDialog();
            section("确认对战");
            body.addView(safeLobbyPair(match.optJSONObject("player_one"),
                    match.optJSONObject("player_two"), false), matchWrap());
            long now = currentServerMillis() / 1000L;
            long remaining = Math.max(0, match.optLong("confirm_deadline", now) - now);
            body.addView(label("双方需在 " + remaining + " 秒内确认；未确认仅返回匹配大厅，不会禁赛。",
                    12, WARNING), matchWrap());
            JSONObject one = match.optJSONObject("player_one");
            JSONObject two = match.optJSONObject("player_two");
            body.addView(label((one != null && one.optBoolean("confirmed") ? "✓ " : "○ ")
                    + (one == null ? "我方" : one.optString("name", "我方")) + "　"
                    + (two != null && two.optBoolean("confirmed") ? "✓ " : "○ ")
                    + (two == null ? "对方" : two.optString("name", "对方")),
                    12, Ui.MUTED), matchWrap());
            // The confirm button shows until the server reports that the viewer confirmed.
            if (!match.optBoolean("viewer_confirmed", false)) {
                addBodyButton("确认对战", true, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        JSONObject current = lobby.optJSONObject("match");
                        if (current == null) return;
                        HashMap<String, String> data = new HashMap<>();
                        data.put("match_id", String.valueOf(current.optInt("id", 0)));
                        command("confirm_match", data);
                    }
                });
            } else {
                body.addView(label("已确认，等待对方确认…", 13, FRIENDLY), matchWrap());
            }
        } else if ("deck_select".equals(status)) {
            section("选择本局卡组");
            body.addView(safeLobbyPair(match.optJSONObject("player_one"),
                    match.optJSONObject("player_two"), false), matchWrap());
            body.addView(label("请选择本局使用的卡组；下方按钮与中央弹窗均可操作。",
                    13, Ui.TEXT), matchWrap());
            renderInlineDeckChoices(match);
            // Shown on top of the inline buttons above.
            try {
                showDeckSelectionDialog(match);
            } catch (Throwable ignored) {
                // The inline deck choices above stay usable if the dialog fails.
            }
        } else {
            closeDeckSelectionDialog();
            JSONObject state = match.optJSONObject("state");
            if (state == null) {
                body.addView(label("等待双方进入战场…", 13, Ui.MUTED), matchWrap());
                return;
            }
            try {
                renderBattleState(match, state);
            } catch (Throwable ignored) {
                renderMinimalLiveMatch(body, match, state);
            }
        }
    }

    /**
     * Summary used when the full board cannot be drawn: players, turn number with whose move it
     * is, and a refresh button; the turn shown is at least 1.
     */
    private void renderMinimalLiveMatch(LinearLayout target, JSONObject match, JSONObject state) {
        if (target == null || match == null) return;
        target.addView(label("实时对局", 20, Ui.TEXT), matchWrap());
        target.addView(safeLobbyPair(match.optJSONObject("player_one"),
                match.optJSONObject("player_two"), false), matchWrap());
        int turn = state == null ? 1 : Math.max(1, state.optInt("turn", 1));
        int activeId = state == null ? 0 : state.optInt("turn_user_id", 0);
        boolean mine = activeId == userId;
        TextView active = label("第 " + turn + " 回合 · "
                + (mine ? "我方行动" : "对方行动"), 13, mine ? FRIENDLY : Ui.MUTED);
        active.setGravity(Gravity.CENTER);
        active.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
        target.addView(active, matchWrap());
        addBodyButton("刷新战场", true, new View.OnClickListener() {
            @Override public void onClick(View view) {
                HashMap<String, String> data = new HashMap<>();
                data.put("need_catalog", "1");
                command("refresh", data);
            }
        });
    }

    /**
     * Inline deck buttons for deck selection. Unlike the dialog it lists every deck with a
     * positive id. Buttons are disabled for invalid decks, after the viewer has chosen, or while a
     * request runs; the click reads the match id at click time.
     */
    private void renderInlineDeckChoices(JSONObject match) {
        if (match == null) return;
        if (!decksReady) {
            body.addView(label("正在同步可上阵卡组…", 12, WARNING), matchWrap());
            addBodyButton("重新同步卡组", true, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("need_catalog", "1");
                    command("refresh", data);
                }
            });
            return;
        }
        JSONObject viewer = match.optJSONObject("player_one");
        if (viewer == null || viewer.optInt("id", 0) != userId) {
            viewer = match.optJSONObject("player_two");
        }
        final boolean selected = viewer != null && viewer.optBoolean("selected", false);
        int rendered = 0;
        for (int index = 0; index < decks.length(); index++) {
            JSONObject deck = decks.optJSONObject(index);
            if (deck == null || deck.optInt("id", 0) <= 0) continue;
            final int deckId = deck.optInt("id", 0);
            int slot = deck.optInt("slot_no", index + 1);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            boolean valid = deck.optBoolean("valid", false);
            String name = cleanDeckName(deck.optString("name", "卡组 " + slot), slot);
            Button button = Ui.button(activity, (selected ? "已选择 · " : "选择 · ")
                    + name + " · " + cardCount + "/38",
                    valid && !selected);
            button.setEnabled(valid && !selected && !busy);
            button.setAlpha(valid ? (selected ? 0.56f : 1f) : 0.46f);
            button.setOnClickListener(safeClick(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (selected || busy) return;
                    JSONObject current = lobby.optJSONObject("match");
                    if (current == null) return;
                    HashMap<String, String> data = new HashMap<>();
                    data.put("match_id", String.valueOf(current.optInt("id", 0)));
                    data.put("deck_id", String.valueOf(deckId));
                    command("select_deck", data);
                }
            }));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    -1, Ui.dp(activity, 48));
            params.topMargin = Ui.dp(activity, 8);
            body.addView(button, params);
            rendered++;
        }
        if (rendered == 0) {
            body.addView(label("没有可用卡组，请重新同步后再试。", 12, WARNING), matchWrap());
        }
    }

    /**
     * Draws the live board: header, emote, pending-action banner, the enemy's headquarters and
     * support, the shared frontline, the viewer's support, headquarters and hand, the last three
     * log lines and, when finished, the result.
     */
    private void renderBattleState(JSONObject match, JSONObject state) {
        boolean active = state.optInt("turn_user_id") == userId;
        long now = currentServerMillis() / 1000L;
        // Seconds left in the turn; a missing deadline reads as 0.
        long turnSeconds = Math.max(0, state.optLong("turn_deadline", now) - now);
        String phase = state.optString("phase", "active");
        JSONObject self = null;
        JSONObject enemy = null;
        JSONArray players = state.optJSONArray("players");
        // The player whose user_id matches is self; with more than two players the last other one
        // becomes enemy.
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                if (player == null) continue;
                if (player.optInt("user_id") == userId) self = player;
                else enemy = player;
            }
        }
        renderBattleHeader(self, enemy, state, active, turnSeconds);
        renderBattleEmote(state.optJSONObject("emote"));
        int battleHorizontal = Ui.dp(activity, 12);
        // While an attack or targeted card waits for a target, a banner shows the prompt or chosen
        // label with a cancel button.
        if (hasPendingAction()) {
            LinearLayout pending = row();
            pending.setBackground(Ui.bordered(ACCENT_SOFT, WARNING, 16, activity));
            pending.setPadding(battleHorizontal, Ui.dp(activity, 6),
                    battleHorizontal, Ui.dp(activity, 6));
            String prompt = pendingAttackUid.length() > 0
                    ? "请选择攻击目标"
                    : "请为“" + cardName(pendingCardKey) + "”选择目标";
            String targetText = selectedTargetLabel == null
                    || "未选择".equals(selectedTargetLabel)
                    || selectedTargetLabel.trim().length() <= 0
                    ? prompt : selectedTargetLabel;
            pending.addView(label(targetText, 12, WARNING),
                    weightedWrap(1));
            Button cancel = Ui.button(activity, "取消", false);
            cancel.setTextSize(11);
            cancel.setOnClickListener(safeClick(new View.OnClickListener() {
                @Override public void onClick(View view) { cancelPending(); }
            }));
            pending.addView(cancel, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 76), Ui.dp(activity, 40)));
            body.addView(pending, matchWrap());
        }
        if (enemy != null) renderPlayer(enemy);
        section("共享前线");
        renderUnits(state.optJSONArray("frontline"), "front");
        if (self != null) {
            renderPlayer(self);
            renderHand(self.optJSONArray("hand"));
        }
        section("最近战况");
        JSONArray log = state.optJSONArray("log");
        if (log != null) {
            // Last three entries: a log of 10 shows indices 7, 8 and 9; shorter logs start at 0.
            for (int i = Math.max(0, log.length() - 3); i < log.length(); i++) {
                JSONObject item = log.optJSONObject(i);
                if (item != null) body.addView(label("· " + item.optString("text", ""), 11,
                        Ui.MUTED), matchWrap());
            }
        }
        if ("finished".equals(phase)) {
            int winner = state.optInt("winner_user_id");
            body.addView(label(winner == userId ? "本局胜利" : "本局结束", 20,
                    winner == userId ? WARNING : Ui.TEXT), matchWrap());
        }
    }

    /**
     * Header row: both seats and, between them, whose move it is and the seconds left.
     */
    private void renderBattleHeader(JSONObject self, JSONObject enemy, JSONObject state,
                                    boolean active, long turnSeconds) {
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER);
        header.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, activity));
        int padding = Ui.dp(activity, 10);
        header.setPadding(padding, padding, padding, padding);
        header.addView(battleSeat(self, true), weightedWrap(1));
        LinearLayout center = Ui.column(activity);
        center.setGravity(Gravity.CENTER);
        TextView versus = label("VS", 20, WARNING);
        versus.setGravity(Gravity.CENTER);
        center.addView(versus, matchWrap());
        TextView turn = label((active ? "我方行动" : "对方行动") + " · "
                + turnSeconds + " 秒", 9, active ? FRIENDLY : Ui.MUTED);
        turn.setGravity(Gravity.CENTER);
        center.addView(turn, matchWrap());
        header.addView(center, new LinearLayout.LayoutParams(Ui.dp(activity, 88), -2));
        header.addView(battleSeat(enemy, false), weightedWrap(1));
        body.addView(header, matchWrap());
    }

    /**
     * Local state for a drag. kind is hand or unit; for hand cards mode is the card kind used to
     * play it; sourceZone is hand, support or front.
     */
    private static final class DragPayload {
        final String kind, uid, key, mode, sourceZone;
        DragPayload(String kind, String uid, String key, String mode, String sourceZone) {
            this.kind = kind; this.uid = uid; this.key = key; this.mode = mode; this.sourceZone = sourceZone;
        }
    }

    /**
     * Floats the current emote once over the viewport. Skips missing ids, expired ones and the key
     * already shown; looks the id up in the emote list, then the built-ins, and uses the raw image
     * otherwise. Fades in over 180 ms and out after 1320 ms.
     */
    private void renderBattleEmote(JSONObject fx) {
        if (fx == null || viewport == null) return;
        long expires = fx.optLong("expires_at_ms", 0);
        String id = fx.optString("id", "");
        String key = id + ":" + expires;
        // expires_at_ms is compared with the estimated server time, not the local clock.
        if (id.length() == 0 || expires < currentServerMillis() || key.equals(lastEmoteShown)) return;
        String image = "", label = "战场表情"; JSONObject item = null;
        for (int i = 0; i < emotes.length(); i++) {
            item = emotes.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", ""))) {
                image = item.optString("image", "");
                label = item.optString("label", label);
                break;
            }
            // Reset so a loop that ends without a match leaves item null.
            item = null;
        }
        if (item == null) {
            JSONArray builtins = builtInEmotes();
            for (int i = 0; i < builtins.length(); i++) {
                JSONObject builtin = builtins.optJSONObject(i);
                if (builtin != null && id.equals(builtin.optString("id", ""))) {
                    item = builtin;
                    image = item.optString("image", "");
                    label = item.optString("label", label);
                    break;
                }
            }
        }
        // Recorded before drawing, so later renders with the same emote skip it.
        lastEmoteShown = key;
        // One floating emote at a time: the previous one is removed.
        if (emoteFloat != null && emoteFloat.getParent() == viewport) viewport.removeView(emoteFloat);
        final NativeViews.RemoteImageView floatView = new NativeViews.RemoteImageView(activity);
        emoteFloat = floatView;
        floatView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        floatView.setContentDescription(label);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setBackgroundColor(Color.TRANSPARENT);
        if (item != null) {
            bindBattleEmote(floatView, item, 480);
        } else {
            bindEmbeddedOrRemote(floatView, image, 480);
        }
        int size = Ui.dp(activity, 148);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        viewport.addView(floatView, params);
        floatView.setAlpha(0f);
        floatView.setScaleX(.82f);
        floatView.setScaleY(.82f);
        floatView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        // The fade-out checks the parent, so a view already removed by a newer emote is left
        // alone.
        main.postDelayed(new Runnable() { public void run() {
            if (floatView.getParent() != viewport) return;
            floatView.animate().alpha(0f).scaleX(.9f).scaleY(.9f).setDuration(180).withEndAction(new Runnable() {
                public void run() { if (floatView.getParent() == viewport) viewport.removeView(floatView); }
            }).start();
        }}, 1320);
    }

    /**
     * Header seat: avatar, name colored by side, and the player's deck_count.
     */
    private LinearLayout battleSeat(JSONObject player, boolean mine) {
        final LinearLayout seat = Ui.column(activity);
        seat.setGravity(Gravity.CENTER);
        JSONObject source = player == null ? new JSONObject() : player;
        seat.addView(exactAvatar(source), new LinearLayout.LayoutParams(Ui.dp(activity, 62), Ui.dp(activity, 62)));
        TextView nameLabel = label(source.optString("name", mine ? "我方" : "对手"), 11, mine ? FRIENDLY : ENEMY);
        nameLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = matchWrap();
        nameParams.topMargin = Ui.dp(activity, 3);
        seat.addView(nameLabel, nameParams);
        TextView deck = label("牌堆\n" + source.optInt("deck_count", 0), 9, Ui.MUTED);
        deck.setGravity(Gravity.CENTER);
        deck.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 12, activity));
        LinearLayout.LayoutParams deckParams = new LinearLayout.LayoutParams(Ui.dp(activity, 58), Ui.dp(activity, 35));
        deckParams.topMargin = Ui.dp(activity, 5);
        seat.addView(deck, deckParams);
        return seat;
    }

    /**
     * Mirrors the board: the enemy's headquarters sits above its support row, the viewer's below.
     */
    private void renderPlayer(JSONObject player) {
        boolean mine = player.optInt("user_id") == userId;
        if (!mine) renderHeadquarters(player, false);
        section(mine ? "我方支援" : "对方支援");
        renderUnits(player.optJSONArray("support"), "support");
        if (mine) renderHeadquarters(player, true);
    }

    /**
     * Headquarters block with hp and, when positive, defense. Its target key is hq: plus the
     * owner's user id, used both for tap targeting and as a drop target; the enemy icon is rotated
     * 180 degrees.
     */
    private void renderHeadquarters(final JSONObject player, final boolean friendly) {
        final int ownerId = player.optInt("user_id");
        JSONObject headquarters = player.optJSONObject("hq");
        int health = headquarters == null ? 0 : headquarters.optInt("hp");
        int defense = headquarters == null ? 0 : headquarters.optInt("defense");
        final String headquartersKey = "hq:" + ownerId;
        LinearLayout block = Ui.column(activity);
        block.setGravity(Gravity.CENTER);
        block.setPadding(0, Ui.dp(activity,14), 0, Ui.dp(activity,18));
        final ImageView headquartersIcon = new ImageView(activity);
        headquartersIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (!friendly) headquartersIcon.setRotation(180f);
        int iconId = activity.getResources().getIdentifier("ic_battle_hq_premium", "drawable", activity.getPackageName());
        if (iconId > 0) headquartersIcon.setImageResource(iconId);
        int iconPadding = Ui.dp(activity, 17);
        headquartersIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        headquartersIcon.setBackground(Ui.bordered(Ui.CARD_2, friendly ? FRIENDLY : ENEMY, 999, activity));
        headquartersIcon.setElevation(Ui.dp(activity, 9));
        headquartersIcon.setContentDescription(friendly ? "我方总部" : "对方总部");
        block.addView(headquartersIcon, new LinearLayout.LayoutParams(Ui.dp(activity,76), Ui.dp(activity,76)));
        TextView hpLabel = label(String.valueOf(health), 19, Ui.TEXT);
        hpLabel.setGravity(Gravity.CENTER);
        hpLabel.setContentDescription("总部血量 " + health);
        LinearLayout.LayoutParams hpParams = matchWrap();
        hpParams.topMargin = Ui.dp(activity,6);
        block.addView(hpLabel, hpParams);
        if (defense > 0) {
            TextView defenseLabel = label("防御 " + defense, 10, Ui.MUTED);
            defenseLabel.setGravity(Gravity.CENTER);
            block.addView(defenseLabel, matchWrap());
        }
        // A tap does something only when a pending action accepts this headquarters.
        block.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View view) {
                if (hasPendingAction() && targetAllowedForPending(headquartersKey)) {
                    submitPendingTarget(headquartersKey, "总部");
                }
            }
        }));
        installDropTarget(block,"hq",headquartersKey,"");
        body.addView(block,matchWrap());
    }

    /**
     * Draws a zone as rows of five, padding with empty slots up to five. Each row is a drop target
     * for the zone; units are also targets, open details or take a pending target on tap, and the
     * viewer's own units can be dragged.
     */
    private void renderUnits(final JSONArray units, String zone) {
        LinearLayout currentRow = null;
        // 7 units give 7 slots in rows of 5 and 2; an empty or missing list gives 5 empty slots.
        int slots = Math.max(5, units == null ? 0 : units.length());
        for (int i = 0; i < slots; i++) {
            if (i % 5 == 0) { currentRow = row(); currentRow.setGravity(Gravity.TOP); installDropTarget(currentRow,zone,"",zone); body.addView(currentRow,matchWrap()); }
            final JSONObject unit = units == null ? null : units.optJSONObject(i);
            if (unit == null) addBoardTile(currentRow, emptyBoardTile());
            else {
                final String uid = unit.optString("uid", ""); final String unitName = cardName(unit.optString("key", ""));
                // Computed at render time; a change of pending state shows on the next render.
                final boolean targetable = hasPendingAction() && targetAllowedForPending(uid);
                LinearLayout tile = unitTile(unit, targetable);
                installDropTarget(tile,"unit",uid,zone);
                // Long-press drag only for units the viewer controls.
                if (unitController(unit) == userId) tile.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return startBattleDrag(v, new DragPayload("unit", uid, unit.optString("key",""), "", zone)); }});
                tile.setOnClickListener(safeClick(new View.OnClickListener() { public void onClick(View v) {
                    if (targetable) submitPendingTarget(uid,unitName); else showUnitDialog(unit,zone);
                }}));
                addBoardTile(currentRow, tile);
            }
        }
    }

    /**
     * Hand row: count out of 38 and the revive counter, then cards five per row. Cost comes from
     * the owner's definition unless the card carries a non-null cost_override.
     */
    private void renderHand(JSONArray hand) {
        JSONObject me = myPlayer(); LinearLayout title = row(); title.setGravity(Gravity.CENTER_VERTICAL); title.setPadding(0, Ui.dp(activity,19), 0, Ui.dp(activity,9));
        title.addView(label("我的手牌 · " + (hand == null ? 0 : hand.length()) + "/38", 18, Ui.TEXT), weightedWrap(1));
        TextView revive = label("复苏 " + (me == null ? "0/0" : me.optInt("revive", 0) + "/" + me.optInt("revive_cap", 0)), 13, FRIENDLY); revive.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); title.addView(revive, new LinearLayout.LayoutParams(Ui.dp(activity,92), -2)); body.addView(title, matchWrap());
        if (hand == null || hand.length() == 0) { body.addView(label("手牌为空", 11, Ui.MUTED), matchWrap()); return; }
        LinearLayout currentRow = null;
        for (int i = 0; i < hand.length(); i++) {
            final JSONObject card = hand.optJSONObject(i); if (card == null) continue;
            final String uid = card.optString("uid", ""), key = card.optString("key", ""); final int cardOwnerId = card.optInt("owner_id", userId);
            JSONObject definition = cardDefinition(key, cardOwnerId); int cost = definition == null ? 0 : definition.optInt("cost");
            // Example: definition cost 4 with cost_override 2 shows 2; a null cost_override keeps
            // 4.
            if (card.has("cost_override") && !card.isNull("cost_override")) cost = card.optInt("cost_override", cost);
            if (i % 5 == 0) { currentRow = row(); currentRow.setGravity(Gravity.TOP); body.addView(currentRow, matchWrap()); }
            // When the pending card is the effect that targets another hand card, the other hand
            // cards become tap targets.
            final boolean clickable = pendingCardUid.length() > 0 && "gao_zhiqiang".equals(pendingCardKey) && "effect".equals(pendingCardMode) && !pendingCardUid.equals(uid);
            // While another action is pending, hand cards are drawn muted and taps do nothing.
            LinearLayout tile = handCardTile(key, cost + "费", !hasPendingAction() || clickable, cardOwnerId);
            if (clickable) tile.setBackground(Ui.bordered(ACCENT_SOFT, WARNING, 16, activity));
            // Drag mode is the card's kind, unit when the definition is not found.
            tile.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                JSONObject item = cardDefinition(key, cardOwnerId); String kind = item == null ? "unit" : item.optString("kind", "unit");
                return startBattleDrag(v, new DragPayload("hand", uid, key, kind, "hand")); }});
            tile.setOnClickListener(safeClick(new View.OnClickListener() { public void onClick(View v) {
                if (clickable) submitPendingTarget(uid,cardName(key)); else if (!hasPendingAction()) showHandCardDialog(card);
            }})); addHandGridTile(currentRow, tile);
        }
    }

    /**
     * phase defaults to active, so a state without a phase does not block the viewer's turn.
     */
    private boolean isMyTurn() {
        JSONObject state = currentState();
        return state != null && "active".equals(state.optString("phase", "active")) && state.optInt("turn_user_id", 0) == userId;
    }

    /**
     * Starts a drag only on the viewer's turn with nothing pending or in flight. Saves scroll,
     * holds back renders while dragging, and uses startDragAndDrop from API 24; a refused drag
     * ends at once.
     */
    private boolean startBattleDrag(View view, DragPayload payload) {
        if (view == null || payload == null || busy || hasPendingAction() || !isMyTurn()) {
            showTransient("请在我方回合长按并拖动卡牌");
            return false;
        }
        try {
            dragScrollY = battleScroll == null ? 0 : battleScroll.getScrollY();
            localDragActive = true; renderDeferredForDrag = false;
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            ClipData clip = ClipData.newPlainText("meldavio-battle", payload.uid);
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
            boolean started = Build.VERSION.SDK_INT >= 24 ? view.startDragAndDrop(clip, shadow, payload, 0) : view.startDrag(clip, shadow, payload, 0);
            if (!started) finishBattleDrag();
            return started;
        } catch (Throwable err) { finishBattleDrag(); handleUiFailure(); return false; }
    }

    /**
     * Runs once per drag, guarded by localDragActive, since ACTION_DRAG_ENDED reaches each
     * listener that accepted the drag. Restores the saved scroll and performs the owed render, or
     * re-applies scroll after layout.
     */
    private void finishBattleDrag() {
        if (!localDragActive) return;
        localDragActive = false;
        if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, dragScrollY));
        boolean needsRender = renderDeferredForDrag; renderDeferredForDrag = false;
        if (needsRender) render();
        else if (battleScroll != null) battleScroll.post(new Runnable() { public void run() {
            if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, dragScrollY));
        }});
    }

    /**
     * Accepts only drags carrying a DragPayload. Returning true on ACTION_DRAG_STARTED keeps the
     * view receiving events; it dims while hovered, ends the local drag on ACTION_DRAG_ENDED and
     * hands drops to handleBattleDrop.
     */
    private void installDropTarget(final View target, final String targetKind, final String targetUid, final String zone) {
        if (target == null) return;
        target.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View view, DragEvent event) {
                Object local = event.getLocalState();
                if (!(local instanceof DragPayload)) return false;
                int action = event.getAction();
                if (action == DragEvent.ACTION_DRAG_STARTED) return true;
                if (action == DragEvent.ACTION_DRAG_ENTERED) { view.setAlpha(.84f); return true; }
                if (action == DragEvent.ACTION_DRAG_EXITED || action == DragEvent.ACTION_DRAG_ENDED) {
                    view.setAlpha(1f); if (action == DragEvent.ACTION_DRAG_ENDED) finishBattleDrag(); return true;
                }
                if (action == DragEvent.ACTION_DROP) {
                    view.setAlpha(1f);
                    try { return handleBattleDrop((DragPayload) local, targetKind, targetUid, zone); }
                    catch (Throwable err) { handleUiFailure(); return false; }
                }
                return true;
            }
        });
    }

    /**
     * Turns a drop into an action. Hand cards: chooser cards open their chooser, untargeted cards
     * play at once, a drop on empty space starts target selection, a drop on a unit or
     * headquarters is submitted if allowed. Units: a drop on a unit or headquarters attacks it; a
     * support unit dropped on the frontline moves.
     */
    private boolean handleBattleDrop(DragPayload payload, String targetKind, String targetUid, String zone) {
        if (!isMyTurn() || busy) return false;
        if ("hand".equals(payload.kind)) {
            // Only unit and headquarters drops name a target; a drop on a row leaves uid empty.
            String uid = "unit".equals(targetKind) || "hq".equals(targetKind) ? targetUid : "";
            if (("ghost_child".equals(payload.key) || "zhao_kaiming".equals(payload.key)) && "unit".equals(payload.mode)) {
                beginCardAction(payload.uid, payload.key, payload.mode);
            } else if (!targetNeeded(payload.key, payload.mode)) {
                playCard(payload.uid, payload.mode, "");
            } else if (uid.length() == 0) {
                beginCardAction(payload.uid, payload.key, payload.mode);
            } else {
                prepareCardTarget(payload.uid, payload.key, payload.mode);
                if (targetAllowedForPending(uid)) submitPendingTarget(uid, "拖放目标");
                else render();
            }
            return true;
        }
        if ("unit".equals(payload.kind)) {
            if (("unit".equals(targetKind) || "hq".equals(targetKind)) && targetUid.length() > 0) {
                // prepareAttackTarget refuses units that cannot attack and shows why.
                if (!prepareAttackTarget(payload.uid, payload.sourceZone, cardName(payload.key))) return false;
                if (targetAllowedForPending(targetUid)) submitPendingTarget(targetUid, "拖放目标");
                else render();
                return true;
            }
            if (("front".equals(targetKind) || "front".equals(zone)) && "support".equals(payload.sourceZone)) {
                JSONObject move = new JSONObject(); try { move.put("unit_uid", payload.uid); } catch (Exception ignored) {}
                gameAction("move", move); return true;
            }
        }
        return false;
    }

    /**
     * Finds a definition by exact key, then by scanning the catalog. The scan matches the key
     * without a collection_ prefix against numeric id or card_id, or its normalized form against
     * key, stored key, name or aliases; collection_12 finds a card with id 12. Returns null when
     * nothing matches.
     */
    private JSONObject cardDefinition(String key) {
        String name = key == null ? "" : key.trim(); JSONObject card = catalog.optJSONObject(name);
        if (card != null) return card;
        String oldKey = name.startsWith("collection_") ? name.substring("collection_".length()) : name; String target = normalizeCardAlias(name);
        Iterator<String> keys = catalog.keys();
        while (keys.hasNext()) {
            String itemKey = keys.next(); card = catalog.optJSONObject(itemKey);
            if (card == null) continue;
            if (oldKey.length() > 0 && (oldKey.equals(String.valueOf(card.optInt("id", -1))) || oldKey.equals(String.valueOf(card.optInt("card_id", -1))))) return card;
            if (target.equals(normalizeCardAlias(itemKey)) || target.equals(normalizeCardAlias(card.optString("key", ""))) || target.equals(normalizeCardAlias(card.optString("name", "")))) return card;
            JSONArray aliases = card.optJSONArray("aliases");
            if (aliases != null) for (int i = 0; i < aliases.length(); i++) if (target.equals(normalizeCardAlias(aliases.optString(i, "")))) return card;
        }
        return null;
    }

    /**
     * Definition as drawn for an owner: a copy of the base card, reset to plain fallback art for
     * another player's card, with fields from the state's visual_catalogs entry for that owner
     * laid over it. ownerId 0 is treated like the viewer.
     */
    private JSONObject cardDefinition(String key, int ownerId) {
        JSONObject base = cardDefinition(key);
        JSONObject state = currentState();
        JSONObject catalogs = state == null ? null : state.optJSONObject("visual_catalogs");
        JSONObject ownerCatalog = catalogs == null ? null : catalogs.optJSONObject(String.valueOf(ownerId));
        JSONObject override = ownerCatalog == null ? null : ownerCatalog.optJSONObject(key == null ? "" : key.trim());
        // The override can be keyed by the requested key or by the base card's own key.
        if (override == null && ownerCatalog != null && base != null) override = ownerCatalog.optJSONObject(base.optString("key", ""));
        if (base == null && override == null) return null;
        // Copied through toString so the changes below leave catalog untouched.
        JSONObject merged; try { merged = base == null ? new JSONObject() : new JSONObject(base.toString()); }
        catch (Throwable err) { merged = base == null ? new JSONObject() : base; }
        try {
            // Other players' cards fall back to plain art without the local skin.
            if (ownerId != 0 && ownerId != userId) {
                String fallback = merged.optString("fallback_image", "assets/cards/default.svg");
                merged.put("image", fallback.length() == 0 ? "assets/cards/default.svg" : fallback);
                merged.put("media_type", "image");
                merged.put("animated", false);
                merged.put("card_media_animated", false);
                merged.put("equipped_skin_id", 0);
                merged.put("equipped_skin_name", "");
                merged.put("equipped_skin_grade", "");
            }
            // Override fields win over base and fallback values.
            if (override != null) {
                Iterator<String> fields = override.keys();
                while (fields != null && fields.hasNext()) { String field = fields.next(); merged.put(field, override.opt(field)); }
            }
        } catch (Throwable ignored) {}
        return merged;
    }

    /**
     * Lowercases and strips collection_, full- and half-width parentheses, the middle dot,
     * hyphens, underscores and spaces; Red_Candle (Light) becomes redcandlelight.
     */
    private static String normalizeCardAlias(String value) {
        return value == null ? "" : value.trim().toLowerCase()
                .replace("collection_", "")
                .replace("（", "").replace("）", "")
                .replace("(", "").replace(")", "")
                .replace("·", "").replace("-", "")
                .replace("_", "").replace(" ", "");
    }

    private String cardMediaSource(String key) {
        return cardMediaSource(key, userId);
    }

    /**
     * Image path for the owner's view of the card, or the default card art when the definition or
     * its image is absent.
     */
    private String cardMediaSource(String key, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        if (card == null) {
            return "assets/cards/default.svg";
        }
        String source = card.optString("image", "").trim();
        if (source.length() == 0) {
            source = "assets/cards/default.svg";
        }
        return source;
    }

    private String cardMediaType(String key) {
        return cardMediaType(key, userId);
    }

    private String cardMediaType(String key, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        return card == null ? "image" : card.optString("media_type", "image");
    }

    private boolean cardMediaAnimated(String key) {
        return cardMediaAnimated(key, userId);
    }

    /**
     * Animated when flagged, when the image path contains .gif, .apng or .webp, or when the media
     * type is video; .webp counts even for a still image.
     */
    private boolean cardMediaAnimated(String key, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        if (card == null) {
            return false;
        }
        String source = card.optString("image", "").toLowerCase();
        return card.optBoolean("animated", false)
                || card.optBoolean("card_media_animated", false)
                || source.contains(".gif")
                || source.contains(".apng")
                || source.contains(".webp")
                || "video".equals(cardMediaType(key, ownerId));
    }

    private String cardFrameRarity(String key) {
        return cardFrameRarity(key, userId);
    }

    /**
     * Frame rarity, falling back from frame_rarity to collection_rarity to rarity and finally C;
     * five named tiers map to S+, A, B, C and B, and other values pass through.
     */
    private String cardFrameRarity(String key, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        if (card == null) return "C";
        String rarity = card.optString("frame_rarity", "").trim();
        if (rarity.length() == 0) {
            rarity = card.optString("collection_rarity", "").trim();
        }
        if (rarity.length() == 0) {
            rarity = card.optString("rarity", "C").trim();
        }
        // Map named rarity tiers onto frame letters
        if ("阎王".equals(rarity)) return "S+";
        if ("煞鬼".equals(rarity)) return "A";
        if ("厉鬼".equals(rarity)) return "B";
        if ("游魂".equals(rarity)) return "C";
        if ("道具".equals(rarity)) return "B";
        return rarity.length() == 0 ? "C" : rarity;
    }

    private View cardFace(String key, String caption, int color, boolean animate) {
        return cardFace(key, caption, color, animate, userId);
    }

    /**
     * Card face: rarity frame with the media 3 dp inside it, bundled art added by R15Features, the
     * name across the top and the caption across the bottom.
     */
    private View cardFace(String key, String caption, int color, boolean animate, int ownerId) {
        NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(activity);
        frame.setRarity(cardFrameRarity(key, ownerId));
        frame.setClipChildren(false);
        NativeViews.CardMediaView media = new NativeViews.CardMediaView(activity, 10);
        media.bind(cardMediaSource(key, ownerId), cardMediaType(key, ownerId),
                cardMediaAnimated(key, ownerId), 520, animate);
        int inset = Ui.dp(activity, 3);
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        artParams.setMargins(inset, inset, inset, inset);
        frame.addView(media, artParams);
        R15Features.addBundledCardArt(frame, key);

        TextView name = label(cardName(key), 8, Ui.TEXT);
        name.setSingleLine(true);
        name.setGravity(Gravity.CENTER);
        int pad = Ui.dp(activity, 4);
        name.setPadding(pad, pad, pad, pad);
        name.setBackground(Ui.bordered(Color.argb(224, 11, 12, 18), Color.TRANSPARENT, 7, activity));
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        nameParams.setMargins(inset, inset, inset, 0);
        frame.addView(name, nameParams);

        TextView info = label(caption == null ? "" : caption, 6.2F, color);
        info.setSingleLine(true);
        info.setGravity(Gravity.CENTER);
        info.setPadding(pad, pad, pad, pad);
        info.setBackground(Ui.bordered(Color.argb(224, 11, 12, 18), Color.TRANSPARENT, 7, activity));
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        infoParams.setMargins(inset, 0, inset, inset);
        frame.addView(info, infoParams);
        return frame;
    }

    private LinearLayout handCardTile(String key, String caption, boolean animate) {
        return handCardTile(key, caption, animate, userId);
    }

    /**
     * Unit cards prefix the caption with attack and defense: attack 3, defense 4 and caption 2费
     * read 攻3·血4·2费.
     */
    private LinearLayout handCardTile(String key, String caption, boolean animate, int ownerId) {
        LinearLayout tile = Ui.column(activity);
        tile.setBackgroundColor(Color.TRANSPARENT);
        JSONObject card = cardDefinition(key, ownerId);
        String displayCaption = card != null && "unit".equals(card.optString("kind", ""))
                ? "攻"
                + card.optInt("attack", 0) + "·血" + card.optInt("defense", 0)
                + "·" + caption
                : caption;
        tile.addView(cardFace(key, displayCaption, animate ? Ui.TEXT : Ui.MUTED, true, ownerId),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return tile;
    }

    private void addHandGridTile(LinearLayout grid, LinearLayout tile) {
        if (grid == null || tile == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fiveCardWidth(), fiveCardHeight());
        params.leftMargin = Ui.dp(activity, 2);
        params.rightMargin = Ui.dp(activity, 2);
        params.topMargin = Ui.dp(activity, 3);
        params.bottomMargin = Ui.dp(activity, 3);
        grid.addView(tile, params);
    }

    /**
     * Player data with an avatar is returned as is; otherwise the viewer's profile when local,
     * else the given or an empty object.
     */
    private JSONObject playerAppearance(JSONObject value, boolean local) {
        if (value != null && value.optString("avatar", "").trim().length() > 0) return value;
        if (local && profile != null) return profile;
        return value == null ? new JSONObject() : value;
    }

    /**
     * Two seats around a versus label; with empty set the right seat is a plus placeholder.
     */
    private LinearLayout lobbyPair(JSONObject player, JSONObject opponent, boolean empty) {
        LinearLayout pair = row();
        pair.setGravity(Gravity.CENTER);
        pair.setBackgroundColor(Color.TRANSPARENT);
        pair.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 10));
        pair.addView(avatarSeat(player, "玩家", false), weightedWrap(1));
        TextView versus = label("对战", 13, Ui.MUTED);
        versus.setGravity(Gravity.CENTER);
        pair.addView(versus, new LinearLayout.LayoutParams(Ui.dp(activity, 58), LinearLayout.LayoutParams.WRAP_CONTENT));
        pair.addView(avatarSeat(opponent, empty ? "待邀请" : "对手", empty), weightedWrap(1));
        return pair;
    }

    /**
     * Falls back to simpler seats if building the normal pair throws.
     */
    private LinearLayout safeLobbyPair(JSONObject player, JSONObject opponent, boolean empty) {
        try {
            return lobbyPair(player, opponent, empty);
        } catch (Throwable ignored) {
            LinearLayout pair = row();
            pair.setGravity(Gravity.CENTER);
            pair.setBackgroundColor(Color.TRANSPARENT);
            pair.addView(minimalAvatarSeat(player, "玩家"), weightedWrap(1));
            TextView versus = label("对战", 13, Ui.MUTED);
            versus.setGravity(Gravity.CENTER);
            pair.addView(versus, new LinearLayout.LayoutParams(Ui.dp(activity, 58), LinearLayout.LayoutParams.WRAP_CONTENT));
            pair.addView(minimalAvatarSeat(opponent, empty ? "待邀请" : "对手"), weightedWrap(1));
            return pair;
        }
    }

    private LinearLayout avatarSeat(JSONObject player, String fallbackName, boolean empty) {
        LinearLayout seat = Ui.column(activity);
        seat.setGravity(Gravity.CENTER);
        if (empty) {
            TextView plus = label("＋", 30, Ui.TEXT);
            plus.setGravity(Gravity.CENTER);
            plus.setBackground(Ui.circle(Ui.CARD_3, activity));
            seat.addView(plus, new LinearLayout.LayoutParams(Ui.dp(activity, 70), Ui.dp(activity, 70)));
        } else {
            JSONObject source = player == null ? new JSONObject() : player;
            seat.addView(exactAvatar(source), new LinearLayout.LayoutParams(Ui.dp(activity, 70), Ui.dp(activity, 70)));
        }
        TextView name = label(player == null ? fallbackName : player.optString("name", fallbackName), 12, Ui.TEXT);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, Ui.dp(activity, 7), 0, 0);
        seat.addView(name, matchWrap());
        return seat;
    }

    /**
     * Seat that survives a failing avatar view by using a circle image bound to the avatar path or
     * assets/default-avatar.png.
     */
    private LinearLayout minimalAvatarSeat(JSONObject player, String fallbackName) {
        LinearLayout seat = Ui.column(activity);
        seat.setGravity(Gravity.CENTER);
        JSONObject source = player == null ? new JSONObject() : player;
        try {
            seat.addView(exactAvatar(source), new LinearLayout.LayoutParams(Ui.dp(activity, 70), Ui.dp(activity, 70)));
        } catch (Throwable ignored) {
            NativeViews.CircleImageView image = new NativeViews.CircleImageView(activity);
            try { image.bind(source.optString("avatar", "assets/default-avatar.png"), 320); }
            catch (Throwable also) { }
            seat.addView(image, new LinearLayout.LayoutParams(Ui.dp(activity, 70), Ui.dp(activity, 70)));
        }
        TextView name = label(source.optString("name", fallbackName), 12, Ui.TEXT);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, Ui.dp(activity, 7), 0, 0);
        seat.addView(name, matchWrap());
        return seat;
    }

    /**
     * Avatar view bound to avatar and avatar_frame, defaulting to assets/default-avatar.png.
     */
    private FrameLayout exactAvatar(JSONObject player) {
        JSONObject source = player == null ? new JSONObject() : player;
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(activity);
        avatar.bind(source.optString("avatar", "assets/default-avatar.png"), source.optString("avatar_frame", ""));
        avatar.setContentDescription(source.optString("name", "玩家") + "的头像");
        return avatar;
    }

    /**
     * Rebinds an avatar with padding and background cleared and clipping disabled, so content can
     * draw past the view's bounds.
     */
    private void styleRoundAvatar(NativeViews.AvatarView avatar, JSONObject player, int size) {
        if (avatar == null) return;
        JSONObject source = player == null ? new JSONObject() : player;
        avatar.setPadding(0, 0, 0, 0);
        avatar.setBackgroundColor(Color.TRANSPARENT);
        avatar.setClipChildren(false);
        avatar.setClipToPadding(false);
        avatar.setClipToOutline(false);
        avatar.bind(
                source.optString("avatar", "assets/default-avatar.png"),
                source.optString("avatar_frame", ""));
        avatar.setContentDescription(source.optString("name", "玩家") + "的圆形头像");
    }

    /**
     * For non-image media such as video, fallback_image is used when present.
     */
    private String cardImage(String key) {
        JSONObject card = cardDefinition(key);
        if (card == null) return "assets/cards/default.svg";
        String image = card.optString("image", "").trim();
        if (!"image".equals(card.optString("media_type", "image"))) {
            image = card.optString("fallback_image", image);
        }
        return image.length() == 0 ? "assets/cards/default.svg" : image;
    }

    private NativeViews.RemoteImageView cardArtView() {
        NativeViews.RemoteImageView image = new NativeViews.RemoteImageView(activity) {
            // Keeps a 2:3 card aspect ratio unless the parent fixes the height
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width falls back to the current width, then 48 dp, when the spec gives none.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                if (width <= 0) width = getWidth();
                if (width <= 0) width = Ui.dp(NativeCardBattlePage.this.activity, 48);
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                // Example: width 100 gives height 150; an AT_MOST height of 120 caps it at 120,
                // and an EXACTLY height replaces it.
                int height = Math.max(1, Math.round(width * 1.5F));
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                        && MeasureSpec.getSize(heightMeasureSpec) > 0) {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                setMeasuredDimension(width, height);
            }
        };
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(Ui.bordered(Ui.CARD_3, Ui.LINE, 12, activity));
        image.setClipToOutline(true);
        return image;
    }

    private LinearLayout cardTile(String key, String caption, boolean animate) {
        return cardTile(key, caption, animate, userId);
    }

    /**
     * Catalog-style tile: the caption is prefixed with rarity, such as R · 2费 · 1/3, and drawn
     * muted when animate is false.
     */
    private LinearLayout cardTile(String key, String caption, boolean animate, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        LinearLayout column = Ui.column(activity);
        column.setBackgroundColor(Color.TRANSPARENT);
        column.addView(cardFace(key, (card == null ? "普通" : card.optString("rarity", "普通"))
                        + (caption.length() > 0 ? " · " + caption : ""),
                animate ? Ui.TEXT : Ui.MUTED, true, ownerId),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return column;
    }

    /**
     * Board unit tile: the caption shows current attack and defense, colored as a selectable
     * target, the viewer's unit or an enemy unit. Art follows owner_id, or the controller when
     * owner_id is absent.
     */
    private LinearLayout unitTile(JSONObject unit, boolean selected) {
        String key = unit.optString("key", "");
        LinearLayout column = Ui.column(activity);
        boolean own = unitController(unit) == userId;
        column.setBackgroundColor(Color.TRANSPARENT);
        String fact = "攻 " + unit.optInt("attack") + " · 血 " + unit.optInt("defense")
                + (selected ? " · 可选择" : "");
        int unitOwner = unit.optInt("owner_id", unitController(unit));
        column.addView(cardFace(key, fact, selected ? WARNING : (own ? FRIENDLY : ENEMY), true, unitOwner),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return column;
    }

    private LinearLayout emptyBoardTile() {
        LinearLayout tile = Ui.column(activity);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(Ui.bordered(Ui.CARD_2, Ui.DIM, 12, activity));
        TextView dot = label("·", 22, Ui.MUTED);
        dot.setGravity(Gravity.CENTER);
        tile.addView(dot, matchWrap());
        return tile;
    }

    /**
     * Three-per-row tile sized from the screen width.
     */
    private void addGridTile(LinearLayout grid, LinearLayout tile) {
        if (grid == null || tile == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(threeCardWidth(), threeCardHeight());
        params.leftMargin = Ui.dp(activity, 3);
        params.rightMargin = Ui.dp(activity, 3);
        params.topMargin = Ui.dp(activity, 5);
        params.bottomMargin = Ui.dp(activity, 5);
        grid.addView(tile, params);
    }

    /**
     * Tile for the catalog dialog, sized from the dialog width: min(screen - 24 dp, 430 dp) minus
     * 54 dp of padding, split in three with a 72 dp floor. On a 400 dp screen at density 1 that is
     * 376 - 54 = 322, width 107, height 161.
     */
    private void addDialogGridTile(LinearLayout grid, LinearLayout tile) {
        if (grid == null || tile == null) return;
        int dialogWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 24), Ui.dp(activity, 430));
        int content = dialogWidth - Ui.dp(activity, 36) - Ui.dp(activity, 18);
        int width = Math.max(Ui.dp(activity, 72), content / 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, Math.max(1, Math.round(width * 1.5F)));
        params.leftMargin = Ui.dp(activity, 3);
        params.rightMargin = Ui.dp(activity, 3);
        params.topMargin = Ui.dp(activity, 5);
        params.bottomMargin = Ui.dp(activity, 5);
        grid.addView(tile, params);
    }

    private void addBoardTile(LinearLayout grid, LinearLayout tile) {
        if (grid == null || tile == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fiveCardWidth(), fiveCardHeight());
        params.leftMargin = Ui.dp(activity, 2);
        params.rightMargin = Ui.dp(activity, 2);
        params.topMargin = Ui.dp(activity, 3);
        params.bottomMargin = Ui.dp(activity, 3);
        grid.addView(tile, params);
    }

    /**
     * Five-per-row width from the screen minus 52 dp: 1080 px at density 3 gives (1080 - 156) / 5
     * = 184 px, and fiveCardHeight makes that 276 px.
     */
    private int fiveCardWidth() {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        int content = screen - Ui.dp(activity, 52);
        return Math.max(1, content / 5);
    }

    private int fiveCardHeight() {
        int width = fiveCardWidth();
        return Math.max(1, Math.round(width * 1.5F));
    }

    /**
     * Three per row with a 56 dp margin: 1080 px at density 3 gives (1080 - 168) / 3 = 304 px wide
     * and 456 px high.
     */
    private int threeCardWidth() {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        int content = screen - Ui.dp(activity, 56);
        return Math.max(1, content / 3);
    }

    private int threeCardHeight() {
        int width = threeCardWidth();
        return Math.max(1, Math.round(width * 1.5F));
    }

    /**
     * Eight-segment fill meter for a deck count: 38 cards give (38 + 3) / 4 = 10, capped at 8; 9
     * cards light 3; 0 cards still light 1.
     */
    private LinearLayout deckBars(int count) {
        LinearLayout bars = row();
        bars.setPadding(0, Ui.dp(activity, 11), 0, 0);
        // One lit bar per four cards, between 1 and 8
        int active = Math.max(1, Math.min(8, (count + 3) / 4));
        for (int index = 0; index < 8; index++) {
            View bar = new View(activity);
            bar.setBackground(Ui.bordered(index < active ? Ui.TEXT : Ui.DIM, Color.TRANSPARENT, 3, activity));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(activity, 4), 1);
            params.leftMargin = Ui.dp(activity, 1);
            params.rightMargin = Ui.dp(activity, 1);
            bars.addView(bar, params);
        }
        return bars;
    }

    /**
     * Blank names become the slot label with its index.
     */
    private static String cleanDeckName(String value, int index) {
        String name = value == null ? "" : value.trim();
        return name.length() == 0 ? "卡组 " + index : name;
    }

    /**
     * Card detail with one action: remove one copy when the card is in the deck, add one
     * otherwise. Adding is limited by the button state taken from canInsert. The editor is rebuilt
     * afterwards, or the page if no editor is open.
     */
    public void showEditorCardDialog(final String key, final boolean inDeck, final boolean canInsert) {
        final LinearLayout card = dialogCard(key);
        final Dialog dialog = createDialog(card);
        LinearLayout actions = row();
        Button action = Ui.button(activity, inDeck ? "移除一张" : "加入卡组", true);
        action.setEnabled(inDeck || canInsert);
        action.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View ignored) {
                if (inDeck) removeOne(draft, key);
                else draft.put(key);
                dialog.dismiss();
                if (editorDialog != null) rebuildEditorDialog();
                else render();
            }
        }));
        actions.addView(action, weightedWrap(1));
        addCloseButton(actions, dialog);
        card.addView(actions, matchWrap());
        showDialog(dialog, card);
    }

    /**
     * Hand card detail listing allowed play modes: deploy for unit kind or a unit_mode entry,
     * equip for equipment kind, and an effect button for effect kind, a positive effect_cost or
     * allow_zero_effect. Each button closes the dialog and starts the action.
     */
    public void showHandCardDialog(final JSONObject card) {
        final String uid = card.optString("uid", "");
        final String key = card.optString("key", "");
        JSONObject definition = cardDefinition(key, card.optInt("owner_id", userId));
        final LinearLayout content = dialogCard(key, card.optInt("owner_id", userId));
        final Dialog dialog = createDialog(content);
        String kind = definition == null ? "" : definition.optString("kind");
        LinearLayout actions = row();
        if ("unit".equals(kind) || (definition != null && definition.optJSONObject("unit_mode") != null)) {
            addActionButton(actions, dialog, "部署", true, new Runnable() {
                public void run() {
                    beginCardAction(uid, key, "unit");
                }
            });
        }
        if ("equipment".equals(kind)) {
            addActionButton(actions, dialog, "装备", true, new Runnable() {
                public void run() {
                    beginCardAction(uid, key, "equipment");
                }
            });
        }
        boolean effectAvailable = "effect".equals(kind)
                || (definition != null
                && (definition.optInt("effect_cost", -1) > 0
                || definition.optBoolean("allow_zero_effect", false)));
        if (effectAvailable) {
            addActionButton(actions, dialog, "发动效果", false, new Runnable() {
                public void run() {
                    beginCardAction(uid, key, "effect");
                }
            });
        }
        content.addView(actions, matchWrap());
        LinearLayout bottom = row();
        addCloseButton(bottom, dialog);
        content.addView(bottom, matchWrap());
        showDialog(dialog, content);
    }

    // Caps the dialog height so it never exceeds the screen.
    private final class BoundedDialogScrollView extends ScrollView {
        BoundedDialogScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height ceiling is the screen minus 132 dp, at least 240 dp; on an 800 dp screen that
            // is 668 dp. A request of 0 uses the ceiling, and the result is passed down as AT_MOST
            // so short content stays short.
            int ceiling = Math.max(Ui.dp(activity, 240), activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 132));
            int requested = MeasureSpec.getSize(heightMeasureSpec);
            int height = requested > 0 ? Math.min(ceiling, requested) : ceiling;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    /**
     * Unit detail with current stats, attachment count and up to two status labels. Move appears
     * for the viewer's support unit when canMoveUnit allows it; attack appears when canUnitAttack
     * allows it and starts target selection.
     */
    public void showUnitDialog(JSONObject unit, String zone) {
        String uid = unit.optString("uid", "");
        String key = unit.optString("key", "");
        LinearLayout panel = dialogCard(key, unit.optInt("owner_id", unitController(unit)));
        String summary = statusSummary(unit);
        int props = attachmentCount(unit);
        TextView status = label("当前攻 " + unit.optInt("attack") + " · 当前血 " + unit.optInt("defense")
                + (props > 0 ? " · 道具 " + props : "") + summary, 12, Ui.MUTED);
        panel.addView(status, matchWrap());
        Dialog dialog = createDialog(panel);
        LinearLayout row = row();
        if (unitController(unit) == userId && "support".equals(zone) && canMoveUnit(unit)) {
            addActionButton(row, dialog, "推进前线", false, new Runnable() {
                @Override public void run() {
                    JSONObject data = new JSONObject();
                    try { data.put("unit_uid", uid); } catch (Exception ignored) {}
                    gameAction("move", data);
                }
            });
        }
        if (unitController(unit) == userId && canUnitAttack(unit)) {
            addActionButton(row, dialog, "选择攻击目标", true, new Runnable() {
                @Override public void run() { beginAttack(uid, zone, cardName(key)); }
            });
        }
        addCloseButton(row, dialog);
        panel.addView(row, matchWrap());
        showDialog(dialog, panel);
    }

    /**
     * Concede confirmation; confirming sends concede with empty data.
     */
    public void showConcedeDialog() {
        LinearLayout panel = dialogShell("确认投降");
        panel.addView(label("投降后本局立即结束，对手获得胜利。", 13, Ui.MUTED), matchWrap());
        Dialog dialog = createDialog(panel);
        LinearLayout actions = row();
        addCloseButton(actions, dialog);
        addActionButton(actions, dialog, "确认投降", true, new Runnable() {
            @Override public void run() { gameAction("concede", new JSONObject()); }
        });
        panel.addView(actions, matchWrap());
        showDialog(dialog, panel);
    }

    /**
     * End-turn confirmation; confirming sends end_turn with empty data.
     */
    public void showEndTurnDialog() {
        LinearLayout panel = dialogShell("确认结束回合");
        panel.addView(label("结束后将立即交给对方行动，本回合尚未使用的操作不会保留。", 13, Ui.MUTED), matchWrap());
        Dialog dialog = createDialog(panel);
        LinearLayout actions = row();
        addCloseButton(actions, dialog);
        addActionButton(actions, dialog, "确认结束", true, new Runnable() {
            @Override public void run() { gameAction("end_turn", new JSONObject()); }
        });
        panel.addView(actions, matchWrap());
        showDialog(dialog, panel);
    }

    /**
     * Friend picker with up to 30 friends that have a positive id; an empty list offers a friends
     * command to resync. Inviting closes the room screen and sends room_invite with the friend's
     * id.
     */
    public void showFriendPickerDialog() {
        LinearLayout panel = dialogShell("选择好友");
        Dialog dialog = createDialog(panel);
        LinearLayout list = Ui.column(activity);
        if (friends.length() == 0) {
            list.addView(label("暂无可邀请的互关好友", 13, Ui.MUTED), matchWrap());
            Button refresh = Ui.button(activity, "重新同步好友", false);
            refresh.setOnClickListener(safeClick(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try { dialog.dismiss(); } catch (Throwable ignored) {}
                    command("friends", new HashMap<>());
                }
            }));
            LinearLayout.LayoutParams refreshParams = matchWrap();
            refreshParams.topMargin = Ui.dp(activity, 10);
            list.addView(refresh, refreshParams);
        }
        int limit = Math.min(30, friends.length());
        for (int index = 0; index < limit; index++) {
            JSONObject friend = friends.optJSONObject(index);
            if (friend == null) continue;
            int friendId = friend.optInt("id", 0);
            String name = friend.optString("name", "好友").trim();
            if (friendId <= 0) continue;
            LinearLayout item = row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            int padding = Ui.dp(activity, 7);
            item.setPadding(padding, padding, padding, padding);
            item.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 16, activity));
            FrameLayout avatarRing = exactAvatar(friend);
            item.addView(avatarRing, new LinearLayout.LayoutParams(Ui.dp(activity, 42), Ui.dp(activity, 42)));
            TextView nameLabel = label(name.isEmpty() ? "好友" : name, 13, Ui.TEXT);
            nameLabel.setPadding(Ui.dp(activity, 12), 0, 0, 0);
            item.addView(nameLabel, weightedWrap(1));
            Button invite = Ui.button(activity, "邀请", false);
            invite.setOnClickListener(safeClick(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try { dialog.dismiss(); } catch (Throwable ignored) {}
                    roomOpen = false;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("friend_id", String.valueOf(friendId));
                    command("room_invite", params);
                }
            }));
            item.addView(invite, new LinearLayout.LayoutParams(Ui.dp(activity, 82), Ui.dp(activity, 44)));
            LinearLayout.LayoutParams params = matchWrap();
            params.bottomMargin = Ui.dp(activity, 8);
            list.addView(item, params);
        }
        panel.addView(list, matchWrap());
        LinearLayout actions = row();
        addCloseButton(actions, dialog);
        panel.addView(actions, matchWrap());
        showDialog(dialog, panel);
    }

    private LinearLayout dialogCard(String key) {
        return dialogCard(key, userId);
    }

    /**
     * Detail panel: large face, rarity, type and cost line, unit stats, and description. Equipment
     * shows effect_text or else summary; other kinds show summary and effect text separately, the
     * latter with its effect_cost.
     */
    private LinearLayout dialogCard(String key, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        LinearLayout panel = dialogShell(cardName(key));
        int width = Ui.dp(activity, 210);
        int height = Ui.dp(activity, 315);
        // A card without a definition is treated as an effect card.
        String kind = card == null ? "effect" : card.optString("kind", "effect");
        String sub = "unit".equals(kind) ? "攻 " + card.optInt("attack") + " · 血 " + card.optInt("defense")
                : (card == null ? 0 : card.optInt("cost", 0)) + "费";
        LinearLayout.LayoutParams faceParams = new LinearLayout.LayoutParams(width, height);
        faceParams.gravity = Gravity.CENTER_HORIZONTAL;
        faceParams.bottomMargin = Ui.dp(activity, 12);
        panel.addView(cardFace(key, sub, Ui.TEXT, true, ownerId), faceParams);

        String rarity = card == null ? "普通" : card.optString("rarity", "普通");
        String typeName = "unit".equals(kind) ? "主牌" : "equipment".equals(kind) ? "装备牌" : "效果牌";
        TextView meta = label(rarity + " · " + typeName + " · " + (card == null ? 0 : card.optInt("cost", 0)) + "费", 11, WARNING);
        int pad = Ui.dp(activity, 9);
        meta.setPadding(pad, pad, pad, pad);
        meta.setBackground(Ui.bordered(Ui.CARD_3, Color.argb(90, 244, 194, 82), 12, activity));
        panel.addView(meta, matchWrap());
        if (card != null && "unit".equals(kind)) {
            TextView stats = label("主牌属性  ·  攻击 " + card.optInt("attack") + "  ·  血量 " + card.optInt("defense"), 12, Ui.TEXT);
            stats.setPadding(pad, pad, pad, pad);
            stats.setBackground(Ui.bordered(Color.argb(110, 25, 46, 38), Color.argb(90, 111, 225, 160), 12, activity));
            panel.addView(stats, matchWrap());
        }
        String summary = card == null ? "" : card.optString("summary", "").trim();
        String effect = card == null ? "" : card.optString("effect_text", "").trim();
        if ("equipment".equals(kind)) {
            String equipText = effect.length() > 0 ? effect : summary;
            if (equipText.length() > 0) {
                TextView equip = label("装备牌效果\n" + equipText, 13, Ui.TEXT);
                int equipPad = Ui.dp(activity, 11);
                equip.setPadding(equipPad, equipPad, equipPad, equipPad);
                equip.setBackground(Ui.bordered(Color.argb(130, 24, 26, 35), Color.argb(100, 244, 194, 82), 14, activity));
                panel.addView(equip, matchWrap());
            }
        } else {
            if (summary.length() > 0) {
                TextView summaryLabel = label(("unit".equals(kind) ? "主牌说明\n" : "效果牌说明\n") + summary, 13, Ui.TEXT);
                int summaryPad = Ui.dp(activity, 11);
                summaryLabel.setPadding(summaryPad, summaryPad, summaryPad, summaryPad);
                summaryLabel.setBackground(Ui.bordered(Color.argb(130, 24, 26, 35), Ui.LINE, 14, activity));
                panel.addView(summaryLabel, matchWrap());
            }
            if (effect.length() > 0) {
                String effectTitle = "unit".equals(kind) ? "作为效果牌" : "效果牌效果";
                TextView effectLabel = label(effectTitle + "（" + (card != null ? card.optInt("effect_cost", 0) : 0) + "费）\n" + effect, 11, FRIENDLY);
                effectLabel.setPadding(pad, pad, pad, pad);
                effectLabel.setBackground(Ui.bordered(Color.argb(105, 20, 42, 34), Color.argb(86, 111, 225, 160), 12, activity));
                panel.addView(effectLabel, matchWrap());
            }
        }
        return panel;
    }

    /**
     * Panel with a title; dialogs add their rows below it.
     */
    private LinearLayout dialogShell(String title) {
        LinearLayout panel = Ui.column(activity);
        panel.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 24, activity));
        int padding = Ui.dp(activity, 18);
        panel.setPadding(padding, padding, padding, padding);
        TextView titleView = label(title, 20, Ui.TEXT);
        titleView.setPadding(0, 0, 0, Ui.dp(activity, 12));
        panel.addView(titleView, matchWrap());
        return panel;
    }

    /**
     * Dialog without a title, with a transparent window and full dim behind, dismissable by
     * touching outside; callers change that where needed.
     */
    private Dialog createDialog(LinearLayout content) {
        Dialog dialog = Ui.dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(1f);
        }
        return dialog;
    }

    /**
     * Wraps content in a height-bounded scroll view, shows the dialog, then sets its width to
     * min(screen - 24 dp, 430 dp), centered.
     */
    private void showDialog(Dialog dialog, LinearLayout content) {
        ScrollView scroll = new BoundedDialogScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 24);
            int width = Math.min(maxWidth, Ui.dp(activity, 430));
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(1f);
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Ui.dialogEnter(content);
    }

    /**
     * Dialog button that dismisses first and then runs the action, so an action that renders or
     * opens another dialog does so with this one gone.
     */
    private void addActionButton(LinearLayout row, Dialog dialog, String text, boolean primary, final Runnable action) {
        Button button = Ui.button(activity, text, primary);
        button.setTextSize(13);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(safeClick(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                dialog.dismiss();
                action.run();
            }
        }));
        row.addView(button, weightedHeight(1, 48));
    }

    /**
     * Close is an action button whose action does nothing beyond the dismiss.
     */
    private void addCloseButton(LinearLayout row, final Dialog dialog) {
        addActionButton(row, dialog, "关闭", false, new Runnable() {
            @Override public void run() { }
        });
    }

    /**
     * Plays a card in the given mode; target is a unit uid, an hq: key, a hand uid, comma-joined
     * chooser uids, or empty.
     */
    public void playCard(String uid, String mode, String target) {
        JSONObject data = new JSONObject();
        try {
            data.put("card_uid", uid);
            data.put("mode", mode);
            data.put("target", target == null ? "" : target);
        } catch (Exception ignored) {}
        YgzAudio.play(activity, "sfx_card_flip");
        gameAction("play", data);
    }

    /**
     * Wraps a game action in a command with match id, match version, action name and data as JSON.
     * Needs a match in lobby. A _request_id from the time and requestSequence is added to data,
     * and pending targeting and the banner are cleared first.
     */
    public void gameAction(String action, JSONObject data) {
        JSONObject match = lobby.optJSONObject("match");
        if (match == null) {
            showTransient("对局尚未就绪");
            return;
        }
        try {
            data.put("_request_id", "android-" + System.currentTimeMillis() + "-" + requestSequence);
        } catch (Exception ignored) {}
        HashMap<String, String> params = new HashMap<>();
        params.put("match_id", String.valueOf(match.optInt("id")));
        // Sends the version the client last accepted; onCommandFailure answers a STALE_VERSION
        // code with a refresh.
        params.put("version", String.valueOf(match.optInt("version")));
        params.put("game_action", action);
        params.put("data_json", data.toString());
        dismissTransient();
        clearPendingAction();
        command("game_action", params);
    }

    /**
     * Entry point for playing a hand card: ignored while busy; chooser cards in unit mode open
     * their chooser, untargeted cards play now, others enter target selection and re-render.
     */
    public void beginCardAction(String uid, String key, String mode) {
        if (busy) return;
        if ("ghost_child".equals(key) && "unit".equals(mode)) openGhostChildChooser(uid);
        else if ("zhao_kaiming".equals(key) && "unit".equals(mode)) openZhaoKaimingChooser(uid);
        else if (!targetNeeded(key, mode)) playCard(uid, mode, "");
        else { prepareCardTarget(uid, key, mode); render(); }
    }

    /**
     * Replaces any pending action with this card; for equipment the prompt asks for a friendly
     * unit.
     */
    private void prepareCardTarget(String uid, String key, String mode) {
        clearPendingAction();
        pendingCardUid = uid == null ? "" : uid;
        pendingCardKey = key == null ? "" : key;
        pendingCardMode = mode == null ? "" : mode;
        selectedTargetLabel = "equipment".equals(pendingCardMode)
            ? "请为“" + cardName(pendingCardKey) + "”选择我方单位"
            : "请为“" + cardName(pendingCardKey) + "”选择目标";
    }

    public void beginAttack(String unitUid, String zone, String unitLabel) {
        if (prepareAttackTarget(unitUid, zone, unitLabel)) render();
    }

    /**
     * Fails with a banner and error cue if the unit is not found or cannot attack; otherwise
     * replaces any pending action with the attack.
     */
    private boolean prepareAttackTarget(String unitUid, String zone, String unitLabel) {
        JSONObject unit = findUnit(unitUid);
        if (unit == null || !canUnitAttack(unit)) {
            showTransient("该单位当前不能攻击");
            YgzAudio.play(activity, "sfx_error");
            return false;
        }
        clearPendingAction();
        pendingAttackUid = unitUid;
        pendingAttackZone = zone;
        selectedTargetLabel = "请为“" + unitLabel + "”选择精准攻击目标";
        return true;
    }

    /**
     * Pending means a card or an attacker is waiting for a target.
     */
    public boolean hasPendingAction() {
        return pendingCardUid.length() > 0 || pendingAttackUid.length() > 0;
    }

    /**
     * Re-checks the target, then sends an attack for a pending attacker, else plays the pending
     * card at it; gameAction clears the pending fields.
     */
    public void submitPendingTarget(String target, String label) {
        if (!hasPendingAction()) return;
        if (!targetAllowedForPending(target)) {
            showTransient(pendingAttackUid.length() > 0 ? "该目标当前不可攻击" : "请选择正确目标");
            YgzAudio.play(activity, "sfx_error");
            return;
        }
        selectedTargetLabel = label;
        dismissTransient();
        if (pendingAttackUid.length() > 0) {
            String attacker = pendingAttackUid;
            JSONObject attack = new JSONObject();
            try {
                attack.put("unit_uid", attacker);
                attack.put("target", target);
            } catch (Exception ignored) {}
            gameAction("attack", attack);
        } else playCard(pendingCardUid, pendingCardMode, target);
    }

    /**
     * Clears both pending targeting and any chooser, then re-renders if the page is built.
     */
    public void cancelPending() {
        clearPendingAction();
        clearChooser();
        showTransient("已取消选择");
        if (body != null) render();
    }

    /**
     * Also resets the turn label text from the current state.
     */
    private void clearPendingAction() {
        pendingCardUid = "";
        pendingCardKey = "";
        pendingCardMode = "";
        pendingAttackUid = "";
        pendingAttackZone = "";
        selectedTarget = "";
        selectedTargetLabel = "未选择";
        if (turnLabel != null) {
            JSONObject state = currentState();
            turnLabel.setText("第 " + (state == null ? 1 : state.optInt("turn", 1)) + " 回合");
        }
    }

    /**
     * Chooser for ghost_child: other hand cards of unit kind that are not tokens, up to 2; with no
     * candidates the card is played without a target.
     */
    private void openGhostChildChooser(String uid) {
        JSONObject player = myPlayer();
        JSONArray hand = player == null ? null : player.optJSONArray("hand");
        JSONArray candidates = new JSONArray();
        if (hand != null) for (int index = 0; index < hand.length(); index++) {
            JSONObject card = hand.optJSONObject(index);
            if (card == null || uid.equals(card.optString("uid", ""))) continue;
            JSONObject definition = cardDefinition(card.optString("key", ""));
            if (definition != null && "unit".equals(definition.optString("kind")) && !definition.optBoolean("token", false)) candidates.put(card);
        }
        if (candidates.length() == 0) playCard(uid, "unit", "");
        else { chooserType = "ghost_child"; chooserCardUid = uid; chooserMax = Math.min(2, candidates.length()); chooserItems = candidates; chooserSelected.clear(); render(); }
    }

    /**
     * Discard chooser: unit cards in the viewer's discard, limited by the state's max_select
     * capped at 3 and by the candidate count. If the state entry is absent or not ready, max is
     * below 1, or no candidates exist, the card is played without a target.
     */
    private void openZhaoKaimingChooser(String uid) {
        JSONObject state = currentState();
        JSONObject zhao = state == null ? null : state.optJSONObject("zhao_kaiming");
        JSONObject player = myPlayer();
        JSONArray discard = player == null ? null : player.optJSONArray("discard");
        JSONArray candidates = new JSONArray();
        if (discard != null) for (int index = 0; index < discard.length(); index++) {
            JSONObject card = discard.optJSONObject(index);
            if (card == null) continue;
            JSONObject definition = cardDefinition(card.optString("key", ""));
            if (definition != null && "unit".equals(definition.optString("kind"))) candidates.put(card);
        }
        // Example: max_select 5 with 2 candidates gives min(3, 5) = 3, then chooserMax min(3, 2) =
        // 2.
        int max = zhao == null ? 0 : Math.min(3, zhao.optInt("max_select", 0));
        if (zhao == null || !zhao.optBoolean("ready", false) || max < 1 || candidates.length() == 0) playCard(uid, "unit", "");
        else { chooserType = "zhao_kaiming"; chooserCardUid = uid; chooserMax = Math.min(max, candidates.length()); chooserItems = candidates; chooserSelected.clear(); render(); }
    }
    /**
     * Chooser screen: tiles three per row; selected tiles are highlighted and unselected ones dim
     * once the limit is reached. The play button sends the chosen uids comma-joined as target,
     * such as u1,u4, or plays directly when none are chosen.
     */
    private void renderChooser() {
        boolean ghost = "ghost_child".equals(chooserType);
        section(ghost ? "鬼童 · 选择吞噬单位" : "赵开明 · 选择弃牌单位");
        TextView text = label(ghost ? ("最多选择 " + chooserMax + " 张单位牌；不选择也可直接部署。") : ("最多选择 " + chooserMax + " 张弃牌单位；不选择也可直接部署。"), 12, Ui.MUTED);
        body.addView(text, matchWrap());
        LinearLayout current = null;
        for (int index = 0; index < chooserItems.length(); index++) {
            JSONObject item = chooserItems.optJSONObject(index);
            if (item == null) continue;
            final String uid = item.optString("uid", "");
            final String key = item.optString("key", "");
            final int selectedOwner = item.optInt("owner_id", userId);
            JSONObject card = cardDefinition(key, selectedOwner);
            final int cost = card == null ? 0 : card.optInt("cost", 0);
            boolean selected = chooserSelected.contains(uid);
            boolean allowed = selected || chooserSelected.size() < chooserMax;
            if (index % 3 == 0) {
                current = row();
                current.setGravity(Gravity.TOP);
                body.addView(current, matchWrap());
            }
            LinearLayout tile = cardTile(key, selected ? "已选择" : (cost + "费"), allowed, selectedOwner);
            if (selected) tile.setBackground(Ui.bordered(ACCENT_SOFT, WARNING, 16, activity));
            tile.setAlpha(allowed ? 1F : 0.5F);
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    if (allowed) toggleChooserSelection(uid);
                }
            }));
            addGridTile(current, tile);
        }
        String play = chooserSelected.size() == 0 ? "直接部署" : (ghost ? "吞噬并部署" : "复活并部署");
        addBodyButton(play, true, new View.OnClickListener() {
            public void onClick(View view) {
                // Values are read before clearChooser empties them.
                String card = chooserCardUid;
                String csv = join(chooserSelected);
                clearChooser();
                playCard(card, "unit", csv);
            }
        });
        addBodyButton("取消", false, new View.OnClickListener() {
            public void onClick(View view) {
                clearChooser();
                render();
            }
        });
    }

    /**
     * Adds or removes a uid; adding past chooserMax is ignored.
     */
    public void toggleChooserSelection(String uid) {
        if (chooserSelected.contains(uid)) chooserSelected.remove(uid);
        else if (chooserSelected.size() < chooserMax) chooserSelected.add(uid);
        render();
    }

    public void clearChooser() {
        chooserType = "";
        chooserCardUid = "";
        chooserMax = 0;
        chooserItems = new JSONArray();
        chooserSelected.clear();
    }

    /**
     * Target rules. Attacks: a headquarters only if it is the enemy's, the attacker is on the
     * frontline and the enemy has no frontline units and no guards; a unit only if
     * enemy-controlled, and only guards while the enemy has any. Cards: the hand-targeting effect
     * takes another hand card, equipment an own unit, others any unit or hq: key.
     */
    private boolean targetAllowedForPending(String targetUid) {
        JSONObject state = currentState();
        if (state == null || targetUid == null || targetUid.length() == 0) return false;
        if (pendingAttackUid.length() > 0) {
            JSONObject attacker = findUnit(pendingAttackUid);
            if (attacker == null || !canUnitAttack(attacker)) return false;
            int enemyId = enemyUserId();
            if (targetUid.startsWith("hq:")) {
                return targetUid.equals("hq:" + enemyId)
                        && "front".equals(pendingAttackZone)
                        && enemyFrontCount(enemyId) == 0
                        && enemyGuardCount(enemyId) == 0;
            }
            JSONObject target = findUnit(targetUid);
            if (target == null || unitController(target) != enemyId) return false;
            return enemyGuardCount(enemyId) == 0 || unitHasStatus(target, "guard");
        }
        if (pendingCardUid.length() == 0) return false;
        if ("gao_zhiqiang".equals(pendingCardKey) && "effect".equals(pendingCardMode)) {
            return findHandCard(targetUid) != null && !pendingCardUid.equals(targetUid);
        }
        if ("equipment".equals(pendingCardMode)) {
            JSONObject target = findUnit(targetUid);
            return target != null && unitController(target) == userId;
        }
        return targetUid.startsWith("hq:") || findUnit(targetUid) != null;
    }

    private JSONObject currentState() {
        JSONObject match = lobby.optJSONObject("match");
        return match == null ? null : match.optJSONObject("state");
    }

    /**
     * Player entry whose user_id matches the viewer, or null.
     */
    private JSONObject myPlayer() {
        JSONObject state = currentState();
        JSONArray players = state == null ? null : state.optJSONArray("players");
        if (players == null) return null;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && player.optInt("user_id") == userId) return player;
        }
        return null;
    }

    /**
     * First player whose id differs from the viewer's, or 0 when there is none.
     */
    private int enemyUserId() {
        JSONObject state = currentState();
        JSONArray players = state == null ? null : state.optJSONArray("players");
        if (players == null) return 0;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && player.optInt("user_id") != userId) return player.optInt("user_id");
        }
        return 0;
    }

    private JSONObject findHandCard(String uid) {
        JSONObject me = myPlayer();
        JSONArray hand = me == null ? null : me.optJSONArray("hand");
        if (hand == null) return null;
        for (int index = 0; index < hand.length(); index++) {
            JSONObject card = hand.optJSONObject(index);
            if (card != null && uid.equals(card.optString("uid", ""))) return card;
        }
        return null;
    }

    /**
     * Searches each player's support row, then the shared frontline.
     */
    private JSONObject findUnit(String uid) {
        JSONObject state = currentState();
        if (state == null) return null;
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                JSONObject found = findUnitInArray(player == null ? null : player.optJSONArray("support"), uid);
                if (found != null) return found;
            }
        }
        return findUnitInArray(state.optJSONArray("frontline"), uid);
    }

    private static JSONObject findUnitInArray(JSONArray units, String uid) {
        if (units == null) return null;
        for (int index = 0; index < units.length(); index++) {
            JSONObject unit = units.optJSONObject(index);
            if (unit != null && uid.equals(unit.optString("uid", ""))) return unit;
        }
        return null;
    }

    /**
     * Frontline units the enemy controls.
     */
    private int enemyFrontCount(int enemyId) {
        JSONObject state = currentState();
        JSONArray front = state == null ? null : state.optJSONArray("frontline");
        int count = 0;
        if (front == null) return count;
        for (int index = 0; index < front.length(); index++) {
            JSONObject unit = front.optJSONObject(index);
            if (unit != null && unitController(unit) == enemyId) count++;
        }
        return count;
    }

    /**
     * Guards the enemy has: frontline units it controls with guard, plus guard units in its
     * support row.
     */
    private int enemyGuardCount(int enemyId) {
        JSONObject state = currentState();
        int count = 0;
        if (state == null) return count;
        JSONArray front = state.optJSONArray("frontline");
        if (front != null) {
            for (int index = 0; index < front.length(); index++) {
                JSONObject unit = front.optJSONObject(index);
                if (unit != null && unitController(unit) == enemyId && unitHasStatus(unit, "guard")) count++;
            }
        }
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                if (player == null || player.optInt("user_id") != enemyId) continue;
                JSONArray support = player.optJSONArray("support");
                if (support == null) continue;
                for (int unitIndex = 0; unitIndex < support.length(); unitIndex++) {
                    JSONObject unit = support.optJSONObject(unitIndex);
                    if (unit != null && unitHasStatus(unit, "guard")) count++;
                }
            }
        }
        return count;
    }

    /**
     * Movable when ready, on the viewer's turn, with world_lock_until before this turn, controlled
     * by the viewer, not moved this turn and with no attacks made yet.
     */
    private boolean canMoveUnit(JSONObject unit) {
        JSONObject state = currentState();
        if (!unitReady(unit) || state == null) return false;
        int turn = state.optInt("turn");
        return state.optInt("turn_user_id") == userId
                && state.optInt("world_lock_until", 0) < turn
                && unitController(unit) == userId
                && unit.optInt("moved_turn", 0) != turn
                && unit.optInt("attacks_this_turn", 0) == 0;
    }

    /**
     * Attack allowed when ready, on the viewer's turn, with no world lock, controlled by the
     * viewer, with attacks below attack_limit, and not moved this turn unless it has
     * mobile_assault. Example: limit 2 with 1 attack made allows one more; a limit of 0 counts as
     * 1.
     */
    private boolean canUnitAttack(JSONObject unit) {
        JSONObject state = currentState();
        if (!unitReady(unit) || state == null) return false;
        int turn = state.optInt("turn");
        JSONObject card = cardDefinition(unit.optString("key", ""));
        int limit = Math.max(1, card == null ? 1 : card.optInt("attack_limit", 1));
        boolean movedThisTurn = unit.optInt("moved_turn", 0) == turn;
        return state.optInt("turn_user_id") == userId
                && state.optInt("world_lock_until", 0) < turn
                && unitController(unit) == userId
                && unit.optInt("attacks_this_turn", 0) < limit
                && (!movedThisTurn || unitHasStatus(unit, "mobile_assault"));
    }

    /**
     * Ready unless suppressed, when it entered before this turn, has flash_granted or its card has
     * the flash tag. entered_turn defaults to the current turn, so a unit without it is not ready
     * unless it has flash.
     */
    private boolean unitReady(JSONObject unit) {
        JSONObject state = currentState();
        if (state == null || unit == null || unitHasStatus(unit, "suppressed")) return false;
        int turn = state.optInt("turn");
        int enteredTurn = unit.optInt("entered_turn", turn);
        return enteredTurn < turn || unitHasStatus(unit, "flash_granted") || cardHasTag(unit.optString("key", ""), "flash");
    }

    /**
     * controller_id, else owner_id, else 0.
     */
    private static int unitController(JSONObject unit) {
        return unit.optInt("controller_id", unit.optInt("owner_id"));
    }

    private boolean cardHasTag(String key, String tag) {
        JSONObject card = cardDefinition(key);
        JSONArray tags = card == null ? null : card.optJSONArray("tags");
        if (tags == null) return false;
        for (int index = 0; index < tags.length(); index++) if (tag.equals(tags.optString(index, ""))) return true;
        return false;
    }

    private static boolean unitHasStatus(JSONObject unit, String type) {
        JSONArray statuses = unit == null ? null : unit.optJSONArray("statuses");
        if (statuses == null) return false;
        for (int index = 0; index < statuses.length(); index++) {
            JSONObject status = statuses.optJSONObject(index);
            if (status != null && type.equals(status.optString("type", ""))) return true;
        }
        return false;
    }

    private static int attachmentCount(JSONObject unit) {
        JSONArray attachments = unit == null ? null : unit.optJSONArray("attachments");
        return attachments == null ? 0 : attachments.length();
    }

    /**
     * Up to two labels, each with a separator in front: statuses A, B and C give · A · B; blank
     * labels use a generic text.
     */
    private static String statusSummary(JSONObject unit) {
        JSONArray statuses = unit == null ? null : unit.optJSONArray("statuses");
        if (statuses == null || statuses.length() == 0) return "";
        StringBuilder summary = new StringBuilder();
        // At most two status labels are shown.
        int shown = 0;
        for (int index = 0; index < statuses.length() && shown < 2; index++) {
            JSONObject status = statuses.optJSONObject(index);
            if (status == null) continue;
            String label = status.optString("label", "状态效果");
            if (label.length() == 0) label = "状态效果";
            summary.append(" · ").append(label);
            shown++;
        }
        return summary.toString();
    }

    /**
     * Display name from the definition; for unknown keys the key without collection_ is shown, a
     * numeric rest as a numbered card, and a blank key as a generic name.
     */
    public String cardName(String key) {
        JSONObject card = cardDefinition(key);
        if (card == null) {
            String value = key == null ? "" : key.trim();
            if (value.startsWith("collection_")) value = value.substring("collection_".length());
            if (value.length() == 0) return "卡牌";
            if (value.matches("[0-9]+")) return "卡牌 #" + value;
            return value;
        }
        String name = card.optString("name", "").trim();
        return name.length() == 0 ? "卡牌" : name;
    }

    /**
     * Comma-joined without spaces; an empty list gives an empty string.
     */
    public static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Keys for the editor and catalog: playable (defaulting to true), not tokens, not the
     * fourth_avenue card by key or name, with copy_limit above 0, sorted by key.
     */
    private List<String> playableCatalogKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = catalog.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject card = catalog.optJSONObject(key);
            if (card != null && card.optBoolean("playable", true)
                    && !card.optBoolean("token", false)
                    && !"fourth_avenue".equals(key)
                    && !"第四大道".equals(card.optString("name", ""))
                    && card.optInt("copy_limit", 0) > 0) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        // This card is always listed last.
        if (keys.remove("imitation_coffin_nail")) keys.add("imitation_coffin_nail");
        return keys;
    }

    /**
     * Distinct non-empty keys, skipping underscore entries, sorted.
     */
    private static List<String> uniqueSortedKeys(JSONArray source) {
        ArrayList<String> keys = new ArrayList<String>();
        if (source == null) return keys;
        for (int index = 0; index < source.length(); index++) {
            String key = source.optString(index, "");
            if (key.length() > 0 && !"_".equals(key) && !keys.contains(key)) keys.add(key);
        }
        Collections.sort(keys);
        return keys;
    }

    /**
     * String copy skipping empty and underscore entries.
     */
    private static JSONArray cloneArray(JSONArray source) {
        JSONArray clone = new JSONArray();
        if (source == null) return clone;
        for (int index = 0; index < source.length(); index++) {
            String value = source.optString(index, "");
            if (value.length() > 0 && !"_".equals(value)) clone.put(value);
        }
        return clone;
    }

    private static int countKey(JSONArray source, String key) {
        int count = 0;
        if (source == null) return count;
        for (int index = 0; index < source.length(); index++) if (key.equals(source.optString(index, ""))) count++;
        return count;
    }

    /**
     * Removes the last copy of the key, so earlier entries keep their order; no match leaves the
     * array unchanged.
     */
    public static void removeOne(JSONArray source, String key) {
        if (source == null) return;
        for (int index = source.length() - 1; index >= 0; index--) {
            if (key.equals(source.optString(index, ""))) {
                source.remove(index);
                return;
            }
        }
    }

    /**
     * Whether playing needs a target: equipment mode always, unit mode for listed keys, effect
     * mode for its own list, other modes never.
     */
    private static boolean targetNeeded(String key, String mode) {
        if ("equipment".equals(mode)) return true;
        String[] unitTargets = {"li_qingzhi", "seller", "zhangdong", "yang_xiaotian", "luo_qian", "lin_bei", "jiang_shangbai", "li_yang", "sun_rui", "huang_ziya", "zhao_xiaoya", "yan_li", "wenzhong", "missionary", "painter", "newspaper_ghost"};
        if ("unit".equals(mode)) return contains(unitTargets, key);
        if (!"effect".equals(mode)) return false;
        String[] targets = {"hungry_ghost", "he_yiner", "li_qingzhi", "seller", "zhangdong", "lileping", "jingqiaoqiao", "captain", "ghost_child", "tongqian", "goods", "red_candle_light", "white_candle_light", "yang_xiaotian", "luo_qian", "liu_qi", "zhang_lei", "a_hong", "lin_bei", "jiang_shangbai", "sun_rui", "huang_ziya", "li_yang", "zhang_han", "zhao_lei", "zhao_xiaoya", "yan_li", "wenzhong", "painter", "newspaper_ghost", "yang_yuanyuan", "cao_yang", "gao_zhiqiang"};
        return contains(targets, key);
    }

    private static boolean contains(String[] values, String key) {
        if (key == null) return false;
        for (String value : values) if (key.equals(value)) return true;
        return false;
    }

    /**
     * Section header with an accent bar, written to body.
     */
    private void section(String title) {
        spacer(9);
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        View accent = new View(activity);
        accent.setBackground(Ui.bordered(WARNING, WARNING, 999, activity));
        line.addView(accent, new LinearLayout.LayoutParams(Ui.dp(activity, 4), Ui.dp(activity, 18)));
        TextView text = label(title, 16, Ui.TEXT);
        text.setPadding(Ui.dp(activity, 9), 0, 0, 0);
        line.addView(text, weightedWrap(1));
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = Ui.dp(activity, 4);
        params.bottomMargin = Ui.dp(activity, 7);
        body.addView(line, params);
    }

    private void spacer(int height) {
        body.addView(new View(activity), new LinearLayout.LayoutParams(-1, Ui.dp(activity, height)));
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView label(String value, float size, int color) {
        TextView label = new TextView(activity);
        label.setText(value == null ? "" : value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setLineSpacing(0, 1.12F);
        return label;
    }

    /**
     * Full-width 50 dp button on body, wrapped in safeClick.
     */
    private Button addBodyButton(String text, boolean primary, View.OnClickListener listener) {
        Button button = Ui.button(activity, text, primary);
        button.setOnClickListener(safeClick(listener));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50));
        params.topMargin = Ui.dp(activity, 8);
        params.bottomMargin = Ui.dp(activity, 3);
        body.addView(button, params);
        return button;
    }

    /**
     * Weighted 46 dp button added to the given row, wrapped in safeClick.
     */
    private Button addButton(LinearLayout layout, String text, boolean primary, View.OnClickListener listener) {
        Button button = Ui.button(activity, text, primary);
        button.setTextSize(12);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(safeClick(listener));
        layout.addView(button, weightedHeight(1, 46));
        return button;
    }

    /**
     * -1 is MATCH_PARENT and -2 WRAP_CONTENT.
     */
    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private static LinearLayout.LayoutParams weightedWrap(float weight) {
        return new LinearLayout.LayoutParams(0, -2, weight);
    }

    private LinearLayout.LayoutParams weightedHeight(float weight, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(activity, height), weight);
        params.leftMargin = Ui.dp(activity, 4);
        params.rightMargin = Ui.dp(activity, 4);
        params.topMargin = Ui.dp(activity, 5);
        params.bottomMargin = Ui.dp(activity, 5);
        return params;
    }
}
