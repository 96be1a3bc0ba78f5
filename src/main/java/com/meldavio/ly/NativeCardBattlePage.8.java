package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {
    private static final int FRIENDLY = Color.rgb(111, 225, 160);
    private static final int WARNING = Color.rgb(244, 194, 82);
    private LinearLayout body;
    public boolean busy;
    private int chooserMax;
    public int requestSequence;
    public boolean roomOpen;
    private TextView selectedTargetText;
    private int userId;
    public String chooserCardUid = "";
    private JSONArray chooserItems = new JSONArray();
    public final List<String> chooserSelected = new ArrayList<>();
    private String chooserType = "";
    private JSONArray friends = new JSONArray();
    public JSONObject lobby = new JSONObject();
    private String pendingAttackUid = "";
    private String pendingAttackZone = "";
    private String pendingCardKey = "";
    private String pendingCardMode = "";
    private String pendingCardUid = "";
    private String selectedTarget = "";
    private String selectedTargetLabel = "未选择";
    public final Activity activity;

    // Caps the dialog height so it never exceeds the screen.
    private final class BoundedDialogScrollView extends ScrollView {
        BoundedDialogScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // On a 2000px screen at density 2.5, 132dp is 330px, so the ceiling is 1670px. On very
            // short screens the 240dp floor wins even if it exceeds the space left.
            int ceiling = Math.max(Ui.dp(activity, 240), activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 132));
            int requested = MeasureSpec.getSize(heightMeasureSpec);
            // A zero size comes with an unconstrained spec, so the ceiling alone applies.
            int height = requested > 0 ? Math.min(ceiling, requested) : ceiling;
            // AT_MOST lets content shorter than the ceiling shrink the dialog to fit.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    public void showUnitDialog(JSONObject unit, String zone) {
        String uid = unit.optString("uid", "");
        String key = unit.optString("key", "");
        // Without owner_id, the card face is drawn for the unit's current controller.
        LinearLayout panel = dialogCard(key, unit.optInt("owner_id", unitController(unit)));
        String summary = statusSummary(unit);
        int props = attachmentCount(unit);
        TextView status = label("当前攻 " + unit.optInt("attack") + " · 当前血 " + unit.optInt("defense")
                + (props > 0 ? " · 道具 " + props : "") + summary, 12, Ui.MUTED);
        panel.addView(status, matchWrap());
        Dialog dialog = createDialog(panel);
        LinearLayout row = row();
        // Only the controller's units in the support zone can be moved forward, and only when
        // canMoveUnit allows it.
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

    public void showConcedeDialog() {
        // Close is added before the confirm button, so the confirm button sits on the right.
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

    public void showFriendPickerDialog() {
        LinearLayout panel = dialogShell("选择好友");
        Dialog dialog = createDialog(panel);
        LinearLayout list = Ui.column(activity);
        // With no friends, offer a resync. Dismissing first lets the friends reply redraw without
        // this dialog on top.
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
        // At most 30 friends are listed. Entries that are not objects or have an id of zero or
        // less are skipped, so fewer rows may appear.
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
                    // The room is marked closed before the invite command is sent.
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

    private LinearLayout dialogCard(String key, int ownerId) {
        JSONObject card = cardDefinition(key, ownerId);
        LinearLayout panel = dialogShell(cardName(key));
        int width = Ui.dp(activity, 210);
        int height = Ui.dp(activity, 315);
        // A key with no definition is shown as an effect card with cost 0 and the default rarity.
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
        // For equipment, effect_text is shown in place of the summary, and the summary only when
        // there is no effect text. Other kinds show both.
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
                // A unit card can also be played as an effect, with its own effect_cost.
                TextView effectLabel = label(effectTitle + "（" + (card != null ? card.optInt("effect_cost", 0) : 0) + "费）\n" + effect, 11, FRIENDLY);
                effectLabel.setPadding(pad, pad, pad, pad);
                effectLabel.setBackground(Ui.bordered(Color.argb(105, 20, 42, 34), Color.argb(86, 111, 225, 160), 12, activity));
                panel.addView(effectLabel, matchWrap());
            }
        }
        return panel;
    }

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

    private Dialog createDialog(LinearLayout content) {
        Dialog dialog = Ui.dialog(activity);
        // requestWindowFeature must run before any content is set, so it runs here, before
        // showDialog calls setContentView.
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

    private void showDialog(Dialog dialog, LinearLayout content) {
        ScrollView scroll = new BoundedDialogScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        dialog.show();
        // Window settings are applied again after show(), because layout and dim attributes set
        // earlier can be overridden when the window is attached.
        Window window = dialog.getWindow();
        if (window != null) {
            // On a 360dp-wide screen the width is 336dp. On wide screens it stops at 430dp.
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

    private void addActionButton(LinearLayout row, Dialog dialog, String text, boolean primary, final Runnable action) {
        Button button = Ui.button(activity, text, primary);
        button.setTextSize(13);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(safeClick(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                // Every button, including Close, dismisses the dialog before its action runs. Any
                // dialog or render the action triggers then does not stack under this one.
                dialog.dismiss();
                action.run();
            }
        }));
        row.addView(button, weightedHeight(1, 48));
    }

    private void addCloseButton(LinearLayout row, final Dialog dialog) {
        addActionButton(row, dialog, "关闭", false, new Runnable() {
            @Override public void run() { }
        });
    }

    public void playCard(String uid, String mode, String target) {
        JSONObject data = new JSONObject();
        try {
            data.put("card_uid", uid);
            data.put("mode", mode);
            // A null target is sent as an empty string.
            data.put("target", target == null ? "" : target);
        } catch (Exception ignored) {}
        YgzAudio.play(activity, "sfx_card_flip");
        gameAction("play", data);
    }

    /**
     * Adds a request id to the caller's data object, so the caller's object is changed. The match
     * id and version come from the cached lobby state.
     */
    public void gameAction(String action, JSONObject data) {
        JSONObject match = lobby.optJSONObject("match");
        // With no match, nothing is sent and the pending selection is kept.
        if (match == null) {
            showTransient("对局尚未就绪");
            return;
        }
        try {
            data.put("_request_id", "android-" + System.currentTimeMillis() + "-" + requestSequence);
        } catch (Exception ignored) {}
        HashMap<String, String> params = new HashMap<>();
        params.put("match_id", String.valueOf(match.optInt("id")));
        params.put("version", String.valueOf(match.optInt("version")));
        params.put("game_action", action);
        params.put("data_json", data.toString());
        dismissTransient();
        // The pending target is cleared before the command goes out, so a new selection is needed
        // after every action.
        clearPendingAction();
        command("game_action", params);
    }

    public void beginCardAction(String uid, String key, String mode) {
        // While busy, card taps are ignored entirely.
        if (busy) return;
        // These two unit plays open a chooser instead of asking for a single target. Each falls
        // back to a plain play when there is nothing to choose.
        if ("ghost_child".equals(key) && "unit".equals(mode)) openGhostChildChooser(uid);
        else if ("zhao_kaiming".equals(key) && "unit".equals(mode)) openZhaoKaimingChooser(uid);
        else if (!targetNeeded(key, mode)) playCard(uid, mode, "");
        else { prepareCardTarget(uid, key, mode); render(); }
    }

    private void prepareCardTarget(String uid, String key, String mode) {
        clearPendingAction();
        // Nulls become empty strings, so hasPendingAction can check lengths safely.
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

    private boolean prepareAttackTarget(String unitUid, String zone, String unitLabel) {
        JSONObject unit = findUnit(unitUid);
        // The attack is refused here, and any earlier pending selection stays in place.
        if (unit == null || !canUnitAttack(unit)) {
            showTransient("该单位当前不能攻击");
            YgzAudio.play(activity, "sfx_error");
            return false;
        }
        // Clearing first keeps card and attack selections mutually exclusive.
        clearPendingAction();
        pendingAttackUid = unitUid;
        pendingAttackZone = zone;
        selectedTargetLabel = "请为“" + unitLabel + "”选择精准攻击目标";
        return true;
    }

    public boolean hasPendingAction() {
        // A card or an attack is pending whenever its uid is non-empty.
        return pendingCardUid.length() > 0 || pendingAttackUid.length() > 0;
    }

    public void submitPendingTarget(String target, String label) {
        // A target is ignored when nothing is pending. A disallowed target keeps the pending state
        // so the player can pick again.
        if (!hasPendingAction()) return;
        if (!targetAllowedForPending(target)) {
            showTransient(pendingAttackUid.length() > 0 ? "该目标当前不可攻击" : "请选择正确目标");
            YgzAudio.play(activity, "sfx_error");
            return;
        }
        selectedTargetLabel = label;
        dismissTransient();
        if (pendingAttackUid.length() > 0) {
            // An attack pending takes precedence over a card. The uid is copied because gameAction
            // clears the pending fields.
            String attacker = pendingAttackUid;
            JSONObject attack = new JSONObject();
            try {
                attack.put("unit_uid", attacker);
                attack.put("target", target);
            } catch (Exception ignored) {}
            gameAction("attack", attack);
        } else playCard(pendingCardUid, pendingCardMode, target);
    }

    public void cancelPending() {
        clearPendingAction();
        clearChooser();
        showTransient("已取消选择");
        // Renders only once the page body exists.
        if (body != null) render();
    }

    private void clearPendingAction() {
        pendingCardUid = "";
        pendingCardKey = "";
        pendingCardMode = "";
        pendingAttackUid = "";
        pendingAttackZone = "";
        selectedTarget = "";
        selectedTargetLabel = "未选择";
        if (selectedTargetText != null) {
            JSONObject state = currentState();
            // The label shows the turn number in place of the target prompt, and falls back to
            // turn 1 when there is no state.
            selectedTargetText.setText("第 " + (state == null ? 1 : state.optInt("turn", 1)) + " 回合");
        }
    }

    private void openGhostChildChooser(String uid) {
        JSONObject player = myPlayer();
        JSONArray hand = player == null ? null : player.optJSONArray("hand");
        JSONArray candidates = new JSONArray();
        // Candidates are other non-token unit cards in the hand. The card being played is
        // excluded.
        if (hand != null) for (int index = 0; index < hand.length(); index++) {
            JSONObject card = hand.optJSONObject(index);
            if (card == null || uid.equals(card.optString("uid", ""))) continue;
            JSONObject definition = cardDefinition(card.optString("key", ""));
            if (definition != null && "unit".equals(definition.optString("kind")) && !definition.optBoolean("token", false)) candidates.put(card);
        }
        // With no candidates, the unit is played directly with no selection. Otherwise up to 2
        // cards may be chosen, fewer if fewer candidates exist.
        if (candidates.length() == 0) playCard(uid, "unit", "");
        else { chooserType = "ghost_child"; chooserCardUid = uid; chooserMax = Math.min(2, candidates.length()); chooserItems = candidates; chooserSelected.clear(); render(); }
    }

    private void openZhaoKaimingChooser(String uid) {
        JSONObject state = currentState();
        JSONObject zhao = state == null ? null : state.optJSONObject("zhao_kaiming");
        JSONObject player = myPlayer();
        JSONArray discard = player == null ? null : player.optJSONArray("discard");
        JSONArray candidates = new JSONArray();
        // Candidates are unit cards in the player's discard pile.
        if (discard != null) for (int index = 0; index < discard.length(); index++) {
            JSONObject card = discard.optJSONObject(index);
            if (card == null) continue;
            JSONObject definition = cardDefinition(card.optString("key", ""));
            if (definition != null && "unit".equals(definition.optString("kind"))) candidates.put(card);
        }
        // The server's max_select is capped at 3. The chooser then limits it further to the number
        // of candidates, so max_select 5 with 2 candidates allows 2.
        int max = zhao == null ? 0 : Math.min(3, zhao.optInt("max_select", 0));
        // If the ability is not ready, allows no picks, or has no candidates, the unit is played
        // without a chooser.
        if (zhao == null || !zhao.optBoolean("ready", false) || max < 1 || candidates.length() == 0) playCard(uid, "unit", "");
        else { chooserType = "zhao_kaiming"; chooserCardUid = uid; chooserMax = Math.min(max, candidates.length()); chooserItems = candidates; chooserSelected.clear(); render(); }
    }
}
