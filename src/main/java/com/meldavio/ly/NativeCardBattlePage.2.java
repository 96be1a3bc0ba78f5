package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {
    public final Activity activity;
    public final ApiClient api;
    public final Handler main;
    private final ExecutorService io;
    private JSONObject catalog = new JSONObject();
    private JSONArray decks = initialDeckPlaceholders();
    private JSONArray friends = new JSONArray();
    public JSONObject lobby = new JSONObject();
    private JSONObject profile = new JSONObject();
    private JSONArray emotes = builtInEmotes();
    public boolean roomOpen;
    public boolean busy;
    private boolean pollBusy;
    private boolean bootstrapHttpBusy;
    private boolean realtimeCommandBusy;
    private boolean realtimeWanted;
    private boolean matchPageOpen;
    private BattleWebSocketClient realtime;
    private String pendingRealtimeCommand = "";
    private Map<String, String> pendingRealtimeValues;
    private int pendingRealtimeToken;
    private int bootstrapRetryCount;
    public int requestSequence;
    private int contentRevision;
    private int catalogSignature;
    private int decksSignature;
    private boolean catalogReady;
    private boolean decksReady;
    private int userId;
    private String lastVisualFingerprint = "";
    private String lastEmoteSeen = "";
    private boolean emoteOpen;
    private LinearLayout emoteTray;
    public LinearLayout root;
    public TextView status;
    private FrameLayout viewport;
    private TextView transientBanner;
    private Runnable transientDismiss;
    private long serverNow, serverSyncedAtMs;
    private TextView liveCountdown, deckSelectCountdown;
    private Dialog deckSelectDialog;
    private int deckSelectMatchId;
    private int lastTurnSeen;

    private void bindEmbeddedOrRemote(NativeViews.RemoteImageView imageView, String path, int dp) {
        if (imageView == null) return;
        String value = path == null ? "" : path.trim();
        if (value.startsWith("asset://")) {
            NativeViews.bindAsset(imageView, value.substring("asset://".length()));
        } else {
            imageView.bind(value, dp);
        }
    }

    private void bindBattleEmote(NativeViews.RemoteImageView imageView, JSONObject emote, int dp) {
        if (imageView == null) return;
        String id = emote == null ? "" : emote.optString("id", "");
        String asset = "";
        // Known ids always use the bundled asset, whatever the emote's image field says.
        if ("emote_1".equals(id)) asset = "battle-emotes/battle-emote-1.png";
        if ("emote_2".equals(id)) asset = "battle-emotes/battle-emote-2.jpg";
        if ("emote_3".equals(id)) asset = "battle-emotes/battle-emote-3.jpg";
        if (asset.length() > 0) NativeViews.bindAsset(imageView, asset);
        else bindEmbeddedOrRemote(imageView, emote == null ? "" : emote.optString("image", ""), dp);
    }

    /**
     * Default emotes until the server sends its own list.
     */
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

    public void toggleEmotes() {
        emoteOpen = !emoteOpen;
        emoteTray.setVisibility(emoteOpen ? View.VISIBLE : View.GONE);
        if (emoteOpen) {
            emoteTray.removeAllViews();
            // The tray is rebuilt on every open and shows at most three emotes.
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
                    // Falls back to emote_1 when the emote has no id.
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

    private long currentServerMillis() {
        // serverNow is in seconds; the local time elapsed since the sync is added and never
        // negative. Example: serverNow 1000 synced 2500 ms ago gives 1002500.
        return serverNow > 0 && serverSyncedAtMs > 0
            ? serverNow * 1000L + Math.max(0L, System.currentTimeMillis() - serverSyncedAtMs)
            : System.currentTimeMillis();
    }

    public void updateLiveCountdown() {
        if (liveCountdown == null) return;
        JSONObject match = lobby.optJSONObject("match");
        if (match == null) return;
        String status = match.optString("status", "");
        // The deadline field depends on status: confirm, deck_select, otherwise the turn deadline
        // inside state.
        long deadline = "confirm".equals(status) ? match.optLong("confirm_deadline", 0)
            : "deck_select".equals(status) ? match.optLong("deck_select_deadline", 0)
            : (match.optJSONObject("state") == null ? 0 : match.optJSONObject("state").optLong("turn_deadline", 0));
        if (deadline <= 0) return;
        // Deadlines are in server seconds. Example: deadline 1030 at server time 1002500 ms gives
        // 1030 - 1002 = 28 seconds; never below zero.
        long remaining = Math.max(0, deadline - currentServerMillis() / 1000L);
        liveCountdown.setText("剩余 " + remaining + " 秒");
        if (deckSelectCountdown != null && "deck_select".equals(status)) deckSelectCountdown.setText("剩余 " + remaining + " 秒");
    }
    public void updateDeckSelectionDialog() {
        JSONObject match = lobby.optJSONObject("match");
        // Closes the dialog as soon as the match leaves deck_select or disappears.
        if (match == null || !"deck_select".equals(match.optString("status", ""))) closeDeckSelectionDialog();
    }
    private void closeDeckSelectionDialog() {
        // dismiss can throw once the window is gone; the fields are reset either way.
        if (deckSelectDialog != null) try {deckSelectDialog.dismiss();} catch (Throwable ignored) {}
        deckSelectDialog = null; deckSelectCountdown = null; deckSelectMatchId = 0;
    }

    public void syncTurnNotification() {
        JSONObject match = lobby.optJSONObject("match");
        JSONObject state = match == null ? null : match.optJSONObject("state");
        Intent service = new Intent(activity, BattleTurnService.class);
        // Outside an active, unfinished match the turn service is stopped.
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
            // From API 26 a service started from here must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(service);
            else activity.startService(service);
        } catch (Throwable ignored) {}
    }

    public void playStateFeedback() {
        JSONObject match = lobby.optJSONObject("match");
        JSONObject state = match == null ? null : match.optJSONObject("state");
        if (state == null) return;
        int turn = state.optInt("turn", 0);
        // The turn sound plays only on a change after a turn was already seen, so the first state
        // loaded stays silent.
        if (turn > 0 && lastTurnSeen > 0 && turn != lastTurnSeen)
            YgzAudio.play(activity, "sfx_gain");
        if (turn > 0) lastTurnSeen = turn;
        JSONObject emote = state.optJSONObject("emote");
        if (emote != null) {
            // An emote counts as new by id plus expiry, so the same emote sent again still plays
            // the sound.
            String seen = emote.optString("id", "") + ":" + emote.optLong("expires_at_ms", 0);
            if (seen.length() > 1 && !seen.equals(lastEmoteSeen)) YgzAudio.play(activity, "sfx_button");
            lastEmoteSeen = seen;
        }
    }

    private void request(final String endpoint, final Map<String, String> fields) {
        // Polls use their own pollBusy flag, so a background poll never blocks or is blocked by a
        // user action.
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
        final int sequence = ++requestSequence;
        executeBattleTask(new Runnable() {@Override public void run() {
            ApiClient.Result result = null;
            // A second try runs 120 ms later, but only when the first failure message counts as a
            // transient transport error; success or any other failure ends the loop.
            long[] retryDelays = new long[] {0L, 120L};
            for (int attempt = 0; attempt < retryDelays.length; attempt++) {
                if (retryDelays[attempt] > 0 ) {
                    try {Thread.sleep(retryDelays[attempt]);}
                    catch (InterruptedException interrupted) {Thread.currentThread().interrupt();break;}
                }
                try {result = api.nativeFeature(endpoint, fields);}
                catch (Throwable apiFailure) {result = null;}
                String message = result == null || result.message == null ? "" : result.message;
                if (result != null && result.ok && result.data instanceof JSONObject) break;
                if (!isTransientTransportMessage(message)) break;
            }
            final ApiClient.Result response = result;
            main.post(new Runnable() {@Override public void run() {
                if (passivePoll) pollBusy = false;
                else {busy = false;if (bootstrapRequest) bootstrapHttpBusy = false;}
                // The busy flags are cleared before this check, so a superseded or late response
                // still frees the slot; only the newest request may change state, and nothing
                // applies once realtime is no longer wanted or the view is gone.
                if (sequence != requestSequence || !realtimeWanted || root == null) return;
                if (response != null && response.ok && response.data instanceof JSONObject) {
                    JSONObject payload = (JSONObject)response.data;
                    mergeFeature(payload);
                    playStateFeedback();
                    if (!passivePoll) {status.setText(payload.optString("message","已同步"));status.setVisibility(View.GONE);}
                    if ("play".equals(fields.get("game_action"))) YgzAudio.play(activity, "sfx_card_appear");
                    String fingerprint = visualFingerprint();
                    boolean changed = !fingerprint.equals(lastVisualFingerprint);
                    lastVisualFingerprint = fingerprint;
                    // Passive polls only re-render when something visible changed.
                    if (!passivePoll || changed) render();
                    updateLiveCountdown(); syncTurnNotification();
                } else {
                    // Failed polls stay silent, and a failed bootstrap stays silent until catalog
                    // and decks are usable, so startup retries do not flash errors.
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

    private static final class GuardedClick implements View.OnClickListener {
        private final NativeCardBattlePage page;
        private final View.OnClickListener delegate; private long lastClickAt;
        GuardedClick(NativeCardBattlePage page, View.OnClickListener delegate) {this.page = page; this.delegate = delegate;}
        @Override public void onClick(View view) {
            long now = System.currentTimeMillis();
            // Taps within 320 ms of the last accepted tap on this listener are dropped; the clock
            // only moves on an accepted tap.
            if (now - lastClickAt < 320) return;
            lastClickAt = now;
            try {if (delegate != null) delegate.onClick(view);}
            catch (Throwable failure) {page.handleUiFailure();}
        }
    }

    private void executeBattleTask(Runnable task) {
        try {io.execute(task);}
        catch (Throwable rejected) {
            // If the executor refuses the task, the response runnable never runs, so the flags are
            // cleared here or every later request would be turned away.
            busy=false;pollBusy=false;bootstrapHttpBusy=false;
            if(status!=null){status.setVisibility(View.GONE);scheduleSilentRefresh();}
        }
    }

    private View.OnClickListener safeClick(View.OnClickListener delegate) {
        return new GuardedClick(this, delegate);
    }

    private void handleUiFailure() {
        busy=false;realtimeCommandBusy=false;clearPendingRealtimeCommand();
        try {if(status!=null){status.setVisibility(View.GONE);showTransient("操作已安全停止，请稍后重试");}}catch(Throwable ignored){}
    }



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
        if (transientDismiss != null) {main.removeCallbacks(transientDismiss);transientDismiss = null;}
        if (transientBanner != null) {transientBanner.animate().cancel();transientBanner.setVisibility(View.GONE);}
    }
    private void showTransient(String message) {
        if (message == null || message.trim().length() == 0 || activity == null || activity.isFinishing()) return;
        try {
            // The overlay is created on first use and only once a viewport exists; with none, the
            // message is dropped.
            if (transientBanner == null && viewport != null) createTransientOverlay(viewport);
            if (transientBanner == null) return;
            // A new message cancels the pending hide of the old one, so each message gets the full
            // 2200 ms.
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
     * Collects only the fields whose change needs a redraw; a passive poll re-renders only when
     * this string differs from the last one.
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
    public void command(String command, Map<String,String> fields) {
        try {
            if (fields == null) fields = new HashMap<>();
            if (!"poll".equals(command) && !"refresh".equals(command))
                YgzAudio.play(activity, "sfx_button");
            BattleWebSocketClient connection = realtime;
            // Poll always goes over HTTP, even when the socket is open.
            if (!"poll".equals(command) && connection != null && connection.isOpen()) {
                if (busy) {
                    showTransient("上一项操作正在提交，请稍候");
                    return;
                }
                busy = true; realtimeCommandBusy = true;
                pendingRealtimeCommand = command; pendingRealtimeValues = new HashMap<>(fields);
                // Each realtime send gets a new token, so a fallback scheduled for an earlier
                // command cannot act on this one.
                final int token = ++pendingRealtimeToken;
                status.setVisibility(View.GONE);
                if (connection.sendCommand(command, fields)) {
                    scheduleRealtimeCommandFallback(token);
                    return;
                }
                // Sending failed: release the realtime lock and drop the pending command before
                // retrying over HTTP.
                busy = false; realtimeCommandBusy = false; clearPendingRealtimeCommand();
            }
            // Without an open socket, or when sending fails, the command goes over HTTP.
            fields.put("command", command);
            request("native_card_battle_action", fields);
        }
        catch (Throwable failure) {handleUiFailure();}
    }


    public void mergeFeature(JSONObject payload) {
        if (payload == null) return;
        JSONObject object = payload.optJSONObject("feature");
        // Unwraps a nested "feature" object only when the top level carries none of lobby, catalog
        // or decks; otherwise the top level is used as is.
        if (object != null && !payload.has("lobby") && !payload.has("catalog")
            && !payload.has("decks")) payload = object;
        userId = payload.optInt("user_id", userId);
        long payloadServerNow = payload.optLong("server_now", 0);
        if (payloadServerNow > 0) { serverNow = payloadServerNow; serverSyncedAtMs = System.currentTimeMillis(); }
        JSONObject newCatalog = payload.optJSONObject("catalog");
        JSONObject newProfile = payload.optJSONObject("profile");
        JSONArray newDecks = payload.optJSONArray("decks");
        JSONArray newFriends = payload.optJSONArray("friends");
        JSONArray newEmotes = payload.optJSONArray("emotes");
        JSONObject newLobby = payload.optJSONObject("lobby");
        if (newCatalog != null && newCatalog.length() > 0) {
            int signature = newCatalog.toString().hashCode();
            // contentRevision only grows on real change, judged by a hash of the JSON text; an
            // empty catalog is ignored and the old one kept.
            if (!catalogReady || signature != catalogSignature) { catalog = newCatalog; ++contentRevision; }
            catalogSignature = signature;
            catalogReady = true;
        }
        if (newProfile != null) profile = newProfile;
        if (hasUsableDecks(newDecks)) {
            int signature = newDecks.toString().hashCode();
            if (!decksReady || signature != decksSignature) { decks = newDecks; ++contentRevision; }
            decksSignature = signature;
            decksReady = true;
        }
        if (newFriends != null) friends = newFriends;
        // An empty or missing list keeps the current emotes, so the built-in three stay until the
        // server sends at least one.
        if (newEmotes != null && newEmotes.length() > 0) emotes = newEmotes;
        if (newLobby != null && acceptLobby(newLobby)) {
            lobby = newLobby;
            String stage = newLobby.optString("stage","idle");
            // Entering a match or invite closes the room and match page flags so those screens do
            // not stay over the battle.
            if ("match".equals(stage) || "invite".equals(stage)) {
                matchPageOpen = false;
                roomOpen = false;
            }
        }
        if (battleDataReady()) bootstrapRetryCount = 0;
    }

    private boolean acceptLobby(JSONObject newLobby) {
        if (newLobby == null) return false;
        JSONObject current = lobby == null ? null : lobby.optJSONObject("match");
        JSONObject incoming = newLobby.optJSONObject("match");
        // Accepted whenever either side has no match, or the match id changed or is not positive.
        if (current == null || incoming == null) return true;
        int currentId = current.optInt("id", 0);
        int incomingId = incoming.optInt("id", 0);
        if (currentId <= 0 || currentId != incomingId) return true;
        // Same match: never go back to an older version.
        return incoming.optInt("version", 0) >= current.optInt("version", 0);
    }

}
