package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {
    public final Activity activity;
    private int userId;
    private LinearLayout body;
    private final static int ACCENT_SOFT = Color.rgb(92, 39, 52);
    private static final int WARNING = Color.rgb(244, 194, 82);
    private static final int FRIENDLY = Color.rgb(111, 225, 160);
    private String pendingCardKey = "";
    private String pendingAttackUid = "";
    private String selectedTargetLabel = "未选择";
    public JSONObject lobby = new JSONObject();
    private JSONArray decks = initialDeckPlaceholders();
    private boolean decksReady;
    public boolean busy;
    private int deckSelectMatchId;
    private Dialog deckSelectDialog;
    private TextView deckSelectCountdown;

    /**
     * The section heading is added even when there is no invite.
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
        // Only the invitee can accept or decline; any other role gets a cancel button. All three
        // send the same token, which is empty if missing.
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

    private void showDeckSelectionDialog(JSONObject match) {
        // A missing match or a missing or non-positive id ends here before any dialog state is
        // touched.
        final int matchId = match == null ? 0 : match.optInt("id", 0);
        if (matchId <= 0) return;
        // No dialog is built until the deck list has arrived; this asks for it and shows a syncing
        // notice instead.
        if (!decksReady) {
            requestBattleBootstrap();
            body.addView(label("正在实时同步可上阵卡组…", 12, WARNING), matchWrap());
            return;
        }
        // Any earlier dialog is dismissed first, because deckSelectDialog is overwritten below and
        // only one is tracked.
        closeDeckSelectionDialog();
        LinearLayout shell = dialogShell("选择本局卡组");
        // Server time in seconds. If the deadline is missing it defaults to now, giving 0. A past
        // deadline is clamped to 0, while a deadline of 1000 at now 990 shows 10.
        long now = currentServerMillis() / 1000L;
        long remaining = Math.max(0, match.optLong("deck_select_deadline", now) - now);
        deckSelectCountdown = label("剩余 " + remaining + " 秒", 12, WARNING);
        deckSelectCountdown.setGravity(Gravity.CENTER);
        shell.addView(deckSelectCountdown, matchWrap());
        shell.addView(label("点击一套合法的 38 张卡组；双方都选好后才会开始对战。",
                12, Ui.MUTED), matchWrap());
        LinearLayout tiles = row();
        tiles.setGravity(Gravity.TOP);
        // The viewer is player_one when its id matches userId, otherwise player_two; player_two's
        // id is not checked.
        JSONObject player = match.optJSONObject("player_one");
        if (player == null || player.optInt("id", 0) != userId) {
            player = match.optJSONObject("player_two");
        }
        final boolean selected = player != null && player.optBoolean("selected", false);
        // The dialog shows at most three decks, while the inline list shows all of them.
        int availableTiles = Math.min(3, decks.length());
        for (int index = 0; index < availableTiles; index++) {
            JSONObject deck = decks.optJSONObject(index);
            // Null entries are skipped but still count toward availableTiles, so the row can hold
            // fewer tiles than that count.
            if (deck == null) continue;
            LinearLayout tile = deckSelectionTile(deck, matchId, selected);
            // Zero width with weight 1 gives each tile an equal share of the row.
            tiles.addView(tile, new LinearLayout.LayoutParams(0, Ui.dp(activity, 178), 1));
        }
        if (availableTiles == 0) {
            shell.addView(label("卡组尚未载入，请返回后刷新。", 12, WARNING), matchWrap());
        } else {
            shell.addView(tiles, matchWrap());
        }
        deckSelectDialog = createDialog(shell);
        // The dialog is not dismissed by an outside touch, so the player has to pick a deck or
        // leave through other controls.
        deckSelectDialog.setCanceledOnTouchOutside(false);
        this.deckSelectMatchId = matchId;
        showDialog(deckSelectDialog, shell);
    }

    /**
     * Builds one clickable deck tile. The selected and valid flags are fixed when the tile is
     * built, while busy is read at click time.
     */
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
        // The tile is shown dimmed whenever it cannot be chosen, meaning an invalid deck or a deck
        // already selected.
        tile.setAlpha(valid && !selected ? 1f : 0.48f);
        tile.setOnClickListener(safeClick(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A rejected tap plays the error sound instead of sending a command.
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
     * Dispatches on match status. Every branch except deck_select closes the deck dialog, so it
     * never outlives that phase.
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
            if (!match.optBoolean("viewer_confirmed", false)) {
                addBodyButton("确认对战", true, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The match id is read from the lobby at click time, not from the match
                        // this view was drawn from; a missing id is sent as 0.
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
            // Any failure falls back to a minimal view. Views that renderBattleState added before
            // failing stay in body above it.
            try {
                renderBattleState(match, state);
            } catch (Throwable ignored) {
                renderMinimalLiveMatch(body, match, state);
            }
        }
    }

    private void renderMinimalLiveMatch(LinearLayout target, JSONObject match, JSONObject state) {
        if (target == null || match == null) return;
        target.addView(label("实时对局", 20, Ui.TEXT), matchWrap());
        target.addView(safeLobbyPair(match.optJSONObject("player_one"),
                match.optJSONObject("player_two"), false), matchWrap());
        // The turn number is never shown below 1, including when state is null.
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
     * Lists every deck with a positive id as a full-width button, as a fallback to the dialog.
     */
    private void renderInlineDeckChoices(JSONObject match) {
        if (match == null) return;
        if (!decksReady) {
            body.addView(label("正在同步可上阵卡组…", 12, WARNING), matchWrap());
            // While decks are not ready, this offers a refresh that also asks for the catalog.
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
            // Entries without a positive id are skipped and not counted in rendered, so the empty
            // notice can appear even when decks is not empty.
            if (deck == null || deck.optInt("id", 0) <= 0) continue;
            final int deckId = deck.optInt("id", 0);
            // The slot falls back to the entry's 1-based position.
            int slot = deck.optInt("slot_no", index + 1);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            boolean valid = deck.optBoolean("valid", false);
            String name = cleanDeckName(deck.optString("name", "卡组 " + slot), slot);
            Button button = Ui.button(activity, (selected ? "已选择 · " : "选择 · ")
                    + name + " · " + cardCount + "/38",
                    valid && !selected);
            // The button is enabled only for a valid, unselected deck while no command is running.
            button.setEnabled(valid && !selected && !busy);
            button.setAlpha(valid ? (selected ? 0.56f : 1f) : 0.46f);
            button.setOnClickListener(safeClick(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Selected and busy are checked again here because a click can arrive after
                    // the state changes.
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

    private void renderBattleState(JSONObject match, JSONObject state) {
        // A missing turn_user_id reads as 0.
        boolean active = state.optInt("turn_user_id") == userId;
        long now = currentServerMillis() / 1000L;
        // Remaining turn time is clamped at 0, and a missing deadline shows 0.
        long turnSeconds = Math.max(0, state.optLong("turn_deadline", now) - now);
        String phase = state.optString("phase", "active");
        JSONObject self = null;
        JSONObject enemy = null;
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            // Every player whose user_id is not the viewer's becomes enemy. If there are several,
            // the last one wins.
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
        // The target prompt bar appears only while a card play or an attack is waiting for a
        // target.
        if (hasPendingAction()) {
            LinearLayout pending = row();
            pending.setBackground(Ui.bordered(ACCENT_SOFT, WARNING, 16, activity));
            pending.setPadding(battleHorizontal, Ui.dp(activity, 6),
                    battleHorizontal, Ui.dp(activity, 6));
            // A pending attack takes priority over a pending card in the prompt text.
            String prompt = pendingAttackUid.length() > 0
                    ? "请选择攻击目标"
                    : "请为“" + cardName(pendingCardKey) + "”选择目标";
            // "未选择" is the no-target placeholder. It, null and blank labels all fall back to the
            // prompt.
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
        // The order is top to bottom: enemy, shared frontline, then the viewer's own side and
        // hand.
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
            // Only the last three entries are shown. With 10 entries these are indexes 7, 8 and 9;
            // with fewer than three, all are shown.
            for (int i = Math.max(0, log.length() - 3); i < log.length(); i++) {
                JSONObject item = log.optJSONObject(i);
                if (item != null) body.addView(label("· " + item.optString("text", ""), 11,
                        Ui.MUTED), matchWrap());
            }
        }
        if ("finished".equals(phase)) {
            // A missing winner reads as 0, which shows as a plain end unless userId is 0.
            int winner = state.optInt("winner_user_id");
            body.addView(label(winner == userId ? "本局胜利" : "本局结束", 20,
                    winner == userId ? Color.rgb(244, 194, 82) : Ui.TEXT), matchWrap());
        }
    }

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
        // The centre column is fixed at 88dp with wrap-content height (-2); the two seats split
        // the remaining width.
        header.addView(center, new LinearLayout.LayoutParams(Ui.dp(activity, 88), -2));
        header.addView(battleSeat(enemy, false), weightedWrap(1));
        body.addView(header, matchWrap());
    }

}
