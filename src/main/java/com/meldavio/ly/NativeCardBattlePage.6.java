package com.meldavio.ly;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {
    public final Activity activity;
    public final Handler main;
    private int userId;
    public boolean busy;
    private FrameLayout viewport;
    private LinearLayout body;
    private NativeViews.RemoteImageView emoteFloat;
    private String lastEmoteShown = "";
    private JSONObject catalog = new JSONObject();
    private boolean localDragActive;
    private boolean renderDeferredForDrag;
    private ScrollView battleScroll;
    private int dragScrollY;
    private String pendingCardKey = "";
    private String pendingCardMode = "";
    private String pendingCardUid = "";
    private JSONArray emotes = builtInEmotes();
    private static final int FRIENDLY = 0xFF6FE1A0, ENEMY = 0xFFE59191, WARNING = 0xFFF4C252, ACCENT_SOFT = 0xFF5C2734;

    private static final class DragPayload {
        final String kind, uid, key, mode, sourceZone;
        DragPayload(String kind, String uid, String key, String mode, String sourceZone) {
            this.kind = kind; this.uid = uid; this.key = key; this.mode = mode; this.sourceZone = sourceZone;
        }
    }

    private void renderBattleEmote(JSONObject fx) {
        if (fx == null || viewport == null) return;
        long expires = fx.optLong("expires_at_ms", 0);
        String id = fx.optString("id", "");
        String key = id + ":" + expires;
        // The id and expiry together form the key, so the same emote sent again with a new expiry
        // is shown again, while a repeated state refresh does not replay it.
        if (id.length() == 0 || expires < currentServerMillis() || key.equals(lastEmoteShown)) return;
        String image = "", label = "战场表情"; JSONObject item = null;
        for (int i = 0; i < emotes.length(); i++) {
            item = emotes.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", ""))) {
                image = item.optString("image", "");
                label = item.optString("label", label);
                break;
            }
            // item is cleared on each miss so that it is null after the loop exactly when no
            // loaded emote matched.
            item = null;
        }
        // Ids missing from the loaded emote list are looked up again among the built-ins. If
        // neither list has the id, the raw image string is used.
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
        lastEmoteShown = key;
        // Only one floating emote is shown at a time, and any earlier one is removed first.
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
        // The emote fades in over 180 ms, stays until 1320 ms, then fades out over 180 ms. The
        // parent checks skip views that a newer emote or a re-render has already detached.
        main.postDelayed(new Runnable() { public void run() {
            if (floatView.getParent() != viewport) return;
            floatView.animate().alpha(0f).scaleX(.9f).scaleY(.9f).setDuration(180).withEndAction(new Runnable() {
                public void run() { if (floatView.getParent() == viewport) viewport.removeView(floatView); }
            }).start();
        }}, 1320);
    }

    private LinearLayout battleSeat(JSONObject player, boolean mine) {
        final LinearLayout seat = Ui.column(activity);
        seat.setGravity(Gravity.CENTER);
        // A null player renders with the default name and a deck count of 0.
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

    private void renderPlayer(JSONObject player) {
        // The local player's headquarters goes below their support row and the opponent's goes
        // above theirs, so each side's base sits at its own edge of the board.
        boolean mine = player.optInt("user_id") == userId;
        if (!mine) renderHeadquarters(player, false);
        section(mine ? "我方支援" : "对方支援");
        renderUnits(player.optJSONArray("support"), "support");
        if (mine) renderHeadquarters(player, true);
    }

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
        // The enemy headquarters icon is turned 180 degrees so it faces the local player.
        if (!friendly) headquartersIcon.setRotation(180f);
        // getIdentifier returns 0 when the drawable is missing, and the icon is then left blank.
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

    private void renderUnits(final JSONArray units, String zone) {
        LinearLayout currentRow = null;
        // At least five slots are always drawn, in rows of five. Missing or null units fill the
        // gaps with empty tiles.
        int slots = Math.max(5, units == null ? 0 : units.length());
        for (int i = 0; i < slots; i++) {
            // The whole row is also a drop target for the zone, so drops on empty slots or spaces
            // between tiles still count as that zone.
            if (i % 5 == 0) { currentRow = row(); currentRow.setGravity(Gravity.TOP); installDropTarget(currentRow,zone,"",zone); body.addView(currentRow,matchWrap()); }
            final JSONObject unit = units == null ? null : units.optJSONObject(i);
            if (unit == null) addBoardTile(currentRow, emptyBoardTile());
            else {
                final String uid = unit.optString("uid", ""); final String unitName = cardName(unit.optString("key", ""));
                final boolean targetable = hasPendingAction() && targetAllowedForPending(uid);
                LinearLayout tile = unitTile(unit, targetable);
                installDropTarget(tile,"unit",uid,zone);
                // Only units controlled by the local player can be dragged.
                if (unitController(unit) == userId) tile.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { return startBattleDrag(v, new DragPayload("unit", uid, unit.optString("key",""), "", zone)); }});
                tile.setOnClickListener(safeClick(new View.OnClickListener() { public void onClick(View v) {
                    if (targetable) submitPendingTarget(uid,unitName); else showUnitDialog(unit,zone);
                }}));
                addBoardTile(currentRow, tile);
            }
        }
    }

    private void renderHand(JSONArray hand) {
        JSONObject me = myPlayer(); LinearLayout title = row(); title.setGravity(Gravity.CENTER_VERTICAL); title.setPadding(0, Ui.dp(activity,19), 0, Ui.dp(activity,9));
        title.addView(label("我的手牌 · " + (hand == null ? 0 : hand.length()) + "/38", 18, Ui.TEXT), weightedWrap(1));
        TextView revive = label("复苏 " + (me == null ? "0/0" : me.optInt("revive", 0) + "/" + me.optInt("revive_cap", 0)), 13, FRIENDLY); revive.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); title.addView(revive, new LinearLayout.LayoutParams(Ui.dp(activity,92), -2)); body.addView(title, matchWrap());
        if (hand == null || hand.length() == 0) { body.addView(label("手牌为空", 11, Ui.MUTED), matchWrap()); return; }
        LinearLayout currentRow = null;
        for (int i = 0; i < hand.length(); i++) {
            final JSONObject card = hand.optJSONObject(i); if (card == null) continue;
            // A card without owner_id is treated as the local player's card.
            final String uid = card.optString("uid", ""), key = card.optString("key", ""); final int cardOwnerId = card.optInt("owner_id", userId);
            JSONObject definition = cardDefinition(key, cardOwnerId); int cost = definition == null ? 0 : definition.optInt("cost");
            // A non-null cost_override in the hand entry replaces the catalog cost. When the
            // definition is missing, the cost shows as 0.
            if (card.has("cost_override") && !card.isNull("cost_override")) cost = card.optInt("cost_override", cost);
            if (i % 5 == 0) { currentRow = row(); currentRow.setGravity(Gravity.TOP); body.addView(currentRow, matchWrap()); }
            // While this card's effect is pending, every other hand card becomes a selectable
            // target, and the source card itself stays excluded.
            final boolean clickable = pendingCardUid.length() > 0 && "gao_zhiqiang".equals(pendingCardKey) && "effect".equals(pendingCardMode) && !pendingCardUid.equals(uid);
            LinearLayout tile = handCardTile(key, cost + "费", !hasPendingAction() || clickable, cardOwnerId);
            if (clickable) tile.setBackground(Ui.bordered(ACCENT_SOFT, WARNING, 16, activity));
            tile.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                JSONObject item = cardDefinition(key, cardOwnerId); String kind = item == null ? "unit" : item.optString("kind", "unit");
                return startBattleDrag(v, new DragPayload("hand", uid, key, kind, "hand")); }});
            tile.setOnClickListener(safeClick(new View.OnClickListener() { public void onClick(View v) {
                if (clickable) submitPendingTarget(uid,cardName(key)); else if (!hasPendingAction()) showHandCardDialog(card);
            }})); addHandGridTile(currentRow, tile);
        }
    }

    private boolean isMyTurn() {
        JSONObject state = currentState();
        // A state with no phase field counts as active.
        return state != null && "active".equals(state.optString("phase", "active")) && state.optInt("turn_user_id", 0) == userId;
    }

    private boolean startBattleDrag(View view, DragPayload payload) {
        if (view == null || payload == null || busy || hasPendingAction() || !isMyTurn()) {
            showTransient("请在我方回合长按并拖动卡牌");
            return false;
        }
        try {
            // The scroll position is saved before the drag starts so finishBattleDrag can put the
            // board back where the player left it.
            dragScrollY = battleScroll == null ? 0 : battleScroll.getScrollY();
            localDragActive = true; renderDeferredForDrag = false;
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            ClipData clip = ClipData.newPlainText("meldavio-battle", payload.uid);
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
            boolean started = Build.VERSION.SDK_INT >= 24 ? view.startDragAndDrop(clip, shadow, payload, 0) : view.startDrag(clip, shadow, payload, 0);
            // If the platform refuses the drag, no ENDED event will come, so the drag state is
            // cleared here.
            if (!started) finishBattleDrag();
            return started;
        } catch (Throwable err) { finishBattleDrag(); handleUiFailure(); return false; }
    }

    private void finishBattleDrag() {
        // Every view with a drag listener gets ACTION_DRAG_ENDED, so this runs once per drop
        // target. The flag makes only the first call do any work.
        if (!localDragActive) return;
        localDragActive = false;
        if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, dragScrollY));
        // A render that was held back during the drag runs now. Otherwise the restored scroll is
        // set again after layout, because an immediate scrollTo can be undone by a pending layout
        // pass.
        boolean needsRender = renderDeferredForDrag; renderDeferredForDrag = false;
        if (needsRender) render();
        else if (battleScroll != null) battleScroll.post(new Runnable() { public void run() {
            if (battleScroll != null) battleScroll.scrollTo(0, Math.max(0, dragScrollY));
        }});
    }

    private void installDropTarget(final View target, final String targetKind, final String targetUid, final String zone) {
        if (target == null) return;
        target.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View view, DragEvent event) {
                Object local = event.getLocalState();
                // Only drags started by startBattleDrag carry a DragPayload as local state. Any
                // other drag is refused.
                if (!(local instanceof DragPayload)) return false;
                int action = event.getAction();
                // Returning true for ACTION_DRAG_STARTED is what lets this view receive ENTERED,
                // DROP and ENDED for the rest of the drag.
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

    private boolean handleBattleDrop(DragPayload payload, String targetKind, String targetUid, String zone) {
        if (!isMyTurn() || busy) return false;
        if ("hand".equals(payload.kind)) {
            String uid = "unit".equals(targetKind) || "hq".equals(targetKind) ? targetUid : "";
            // These two card keys in unit mode always go through beginCardAction, even when
            // dropped on a target.
            if (("ghost_child".equals(payload.key) || "zhao_kaiming".equals(payload.key)) && "unit".equals(payload.mode)) {
                beginCardAction(payload.uid, payload.key, payload.mode);
            } else if (!targetNeeded(payload.key, payload.mode)) {
                playCard(payload.uid, payload.mode, "");
            } else if (uid.length() == 0) {
                beginCardAction(payload.uid, payload.key, payload.mode);
            } else {
                prepareCardTarget(payload.uid, payload.key, payload.mode);
                // If the dropped-on target is not valid for the pending action, the board is
                // redrawn with the pending action still open so a valid target can be tapped.
                if (targetAllowedForPending(uid)) submitPendingTarget(uid, "拖放目标");
                else render();
            }
            return true;
        }
        if ("unit".equals(payload.kind)) {
            if (("unit".equals(targetKind) || "hq".equals(targetKind)) && targetUid.length() > 0) {
                // Dragging one of your own units onto a unit or headquarters is an attack. It
                // stops with false if the attack cannot be prepared.
                if (!prepareAttackTarget(payload.uid, payload.sourceZone, cardName(payload.key))) return false;
                if (targetAllowedForPending(targetUid)) submitPendingTarget(targetUid, "拖放目标");
                else render();
                return true;
            }
            // A unit dragged from support onto the front row or any front tile sends a move. Every
            // other unit drop is rejected.
            if (("front".equals(targetKind) || "front".equals(zone)) && "support".equals(payload.sourceZone)) {
                JSONObject move = new JSONObject(); try { move.put("unit_uid", payload.uid); } catch (Exception ignored) {}
                gameAction("move", move); return true;
            }
        }
        return false;
    }

    private JSONObject cardDefinition(String key) {
        String name = key == null ? "" : key.trim(); JSONObject card = catalog.optJSONObject(name);
        if (card != null) return card;
        // After the exact lookup fails, the key is compared against numeric ids (with any
        // "collection_" prefix removed) and against normalized keys, names and aliases. The scan
        // returns the first match in catalog key order and costs one pass over the catalog per
        // miss.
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

    private JSONObject cardDefinition(String key, int ownerId) {
        JSONObject base = cardDefinition(key);
        JSONObject state = currentState();
        JSONObject catalogs = state == null ? null : state.optJSONObject("visual_catalogs");
        JSONObject ownerCatalog = catalogs == null ? null : catalogs.optJSONObject(String.valueOf(ownerId));
        JSONObject override = ownerCatalog == null ? null : ownerCatalog.optJSONObject(key == null ? "" : key.trim());
        // If there is no override under the raw key, the override is looked up again under the
        // catalog's canonical key for the card.
        if (override == null && ownerCatalog != null && base != null) override = ownerCatalog.optJSONObject(base.optString("key", ""));
        if (base == null && override == null) return null;
        // The entry is copied through toString so that the skin and override fields written below
        // do not change the shared catalog entry.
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
            // Owner-specific visual fields are applied last, so they win over both the base
            // definition and the fallback art set above.
            if (override != null) {
                Iterator<String> fields = override.keys();
                while (fields != null && fields.hasNext()) { String field = fields.next(); merged.put(field, override.opt(field)); }
            }
        } catch (Throwable ignored) {}
        return merged;
    }
}
