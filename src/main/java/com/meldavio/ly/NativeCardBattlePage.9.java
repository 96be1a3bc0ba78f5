package com.meldavio.ly;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCardBattlePage {
    private static final int ACCENT_SOFT = Color.rgb(92, 39, 52);
    private static final int WARNING = Color.rgb(244, 194, 82);

    public final Activity activity;
    private LinearLayout body;
    private int userId;
    private JSONObject catalog = new JSONObject();
    private String chooserType = "";
    public JSONObject lobby = new JSONObject();
    public String chooserCardUid = "";
    private String pendingCardUid = "";
    private String pendingAttackUid = "";
    private String pendingCardKey = "";

    private String pendingCardMode = "";
    private String pendingAttackZone = "";
    private JSONArray chooserItems = new JSONArray();
    public final List<String> chooserSelected = new ArrayList<String>();
    private int chooserMax = 0;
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
            // A missing owner_id falls back to the current user when looking up the card
            // definition.
            final int selectedOwner = item.optInt("owner_id", userId);
            JSONObject card = cardDefinition(key, selectedOwner);
            final int cost = card == null ? 0 : card.optInt("cost", 0);
            boolean selected = chooserSelected.contains(uid);
            // Selected tiles stay clickable so they can still be deselected once the cap is
            // reached. When chooserMax is 0, no new tile can be picked and only "直接部署" applies.
            boolean allowed = selected || chooserSelected.size() < chooserMax;
            // Rows start at every third array index, so each row holds up to three positions.
            if (index % 3 == 0) {
                current = row();
                current.setGravity(Gravity.TOP);
                body.addView(current, matchWrap());
            }
            LinearLayout tile = cardTile(key, selected ? "已选择" : (cost + "费"), allowed, selectedOwner);
            if (selected) tile.setBackground(Ui.bordered(ACCENT_SOFT, WARNING, 16, activity));
            tile.setAlpha(allowed ? 1F : 0.5F);
            // The allowed state is captured at render time. toggleChooserSelection() checks the
            // cap again, so a stale tile cannot push the selection past chooserMax.
            final boolean clickable = allowed;
            tile.setOnClickListener(safeClick(new View.OnClickListener() {
                public void onClick(View view) {
                    if (clickable) toggleChooserSelection(uid);
                }
            }));
            addGridTile(current, tile);
        }
        String play = chooserSelected.size() == 0 ? "直接部署" : (ghost ? "吞噬并部署" : "复活并部署");
        addBodyButton(play, true, new View.OnClickListener() {
            public void onClick(View view) {
                // The card uid and the selection are read before clearChooser(), because that call
                // blanks chooserCardUid and empties chooserSelected. Reading them afterwards would
                // play an empty uid with no chosen units.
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

    public void toggleChooserSelection(String uid) {
        // A tap removes a uid that is already selected, or adds it only while below the cap.
        // Re-rendering then refreshes every tile's allowed state.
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
     * Decides whether a drop target is legal for the pending action. A pending attack is checked
     * first and takes precedence over a pending card.
     */
    private boolean targetAllowedForPending(String targetUid) {
        JSONObject state = currentState();
        if (state == null || targetUid == null || targetUid.length() == 0) return false;
        if (pendingAttackUid.length() > 0) {
            JSONObject attacker = findUnit(pendingAttackUid);
            if (attacker == null || !canUnitAttack(attacker)) return false;
            int enemyId = enemyUserId();
            // An attack on headquarters must hit the enemy's own HQ and must come from the front
            // zone. It is allowed only when the enemy has no frontline units and no guards.
            if (targetUid.startsWith("hq:")) {
                return targetUid.equals("hq:" + enemyId)
                        && "front".equals(pendingAttackZone)
                        && enemyFrontCount(enemyId) == 0
                        && enemyGuardCount(enemyId) == 0;
            }
            JSONObject target = findUnit(targetUid);
            if (target == null || unitController(target) != enemyId) return false;
            // While the enemy has any guard, only guard units can be attacked.
            return enemyGuardCount(enemyId) == 0 || unitHasStatus(target, "guard");
        }
        if (pendingCardUid.length() == 0) return false;
        // This card's effect targets another card in the player's own hand, never the card being
        // played.
        if ("gao_zhiqiang".equals(pendingCardKey) && "effect".equals(pendingCardMode)) {
            return findHandCard(targetUid) != null && !pendingCardUid.equals(targetUid);
        }
        // Equipment may only be attached to a unit the player currently controls.
        if ("equipment".equals(pendingCardMode)) {
            JSONObject target = findUnit(targetUid);
            return target != null && unitController(target) == userId;
        }
        // Any other pending card accepts any HQ or any unit found on the board.
        return targetUid.startsWith("hq:") || findUnit(targetUid) != null;
    }

    private JSONObject currentState() {
        JSONObject match = lobby.optJSONObject("match");
        return match == null ? null : match.optJSONObject("state");
    }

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
     * Returns the first player whose id differs from ours, which assumes a two-player match. It
     * returns 0 when there is no state or no opponent.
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
     * Every player's support row is searched before the shared frontline, and the first uid match
     * wins.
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
     * The frontline is shared by both sides, so enemy units are told apart by their controller.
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
     * Frontline guards count only if the enemy controls them. Support guards count by sitting in
     * the enemy's support row, whatever their controller_id says.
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
     * A unit can move only on its controller's turn, once the world lock has passed
     * (world_lock_until < turn). It can move once per turn and not after it has attacked.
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

    private boolean canUnitAttack(JSONObject unit) {
        JSONObject state = currentState();
        if (!unitReady(unit) || state == null) return false;
        int turn = state.optInt("turn");
        JSONObject card = cardDefinition(unit.optString("key", ""));
        // The limit is never below 1, so a card with attack_limit 0 or missing still gets one
        // attack. With attack_limit 2, a unit can attack twice in a turn.
        int limit = Math.max(1, card == null ? 1 : card.optInt("attack_limit", 1));
        boolean movedThisTurn = unit.optInt("moved_turn", 0) == turn;
        return state.optInt("turn_user_id") == userId
                && state.optInt("world_lock_until", 0) < turn
                && unitController(unit) == userId
                && unit.optInt("attacks_this_turn", 0) < limit
                && (!movedThisTurn || unitHasStatus(unit, "mobile_assault"));
    }

    /**
     * A suppressed unit is never ready. A missing entered_turn is treated as the current turn, so
     * such a unit counts as just deployed. A unit becomes ready on a later turn, or at once if it
     * has the flash_granted status or its card has the flash tag.
     */
    private boolean unitReady(JSONObject unit) {
        JSONObject state = currentState();
        if (state == null || unit == null || unitHasStatus(unit, "suppressed")) return false;
        int turn = state.optInt("turn");
        int enteredTurn = unit.optInt("entered_turn", turn);
        return enteredTurn < turn || unitHasStatus(unit, "flash_granted") || cardHasTag(unit.optString("key", ""), "flash");
    }

    private static int unitController(JSONObject unit) {
        // controller_id falls back to owner_id, then to 0 if neither field is present.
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
     * Each label is prefixed with " · " so the result can be appended after other text. Null
     * entries do not count toward the shown limit.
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
     * Cards missing from the catalog get a fallback name. For example, "collection_42" becomes "卡牌
     * #42", and an empty or null key becomes "卡牌".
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
     * Values are joined with commas and no escaping, so they must not contain commas themselves.
     */
    public static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    private List<String> playableCatalogKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = catalog.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject card = catalog.optJSONObject(key);
            // playable defaults to true and copy_limit to 0, so a card must declare a positive
            // copy_limit to be listed. Tokens and the fourth_avenue card are excluded, whether
            // matched by key or by name.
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
     * Empty strings and "_" placeholders are dropped, and duplicates are kept only once.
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
     * This is not an exact copy. Empty and "_" entries are dropped, duplicates are kept, and every
     * value is stored as a string.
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
     * Removes only the last matching occurrence, and does nothing if none matches.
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
     * Equipment always needs a target. In unit or effect mode, only the listed keys need one, and
     * every other mode needs none.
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
        // -1 is MATCH_PARENT for the width.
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

    private Button addBodyButton(String text, boolean primary, View.OnClickListener listener) {
        Button button = Ui.button(activity, text, primary);
        button.setOnClickListener(safeClick(listener));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50));
        params.topMargin = Ui.dp(activity, 8);
        params.bottomMargin = Ui.dp(activity, 3);
        body.addView(button, params);
        return button;
    }

    private Button addButton(LinearLayout layout, String text, boolean primary, View.OnClickListener listener) {
        Button button = Ui.button(activity, text, primary);
        button.setTextSize(12);
        // Both minimum heights are cleared so the fixed 46 dp height from weightedHeight wins over
        // the Button's default minimum.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(safeClick(listener));
        layout.addView(button, weightedHeight(1, 46));
        return button;
    }

    /**
     * -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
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

    private static final class DragPayload {
        final String kind;
        final String uid;
        final String key;
        final String mode;
        final String sourceZone;

        DragPayload(String kind, String uid, String key, String mode, String sourceZone) {
            this.kind = kind;
            this.uid = uid;
            this.key = key;
            this.mode = mode;
            this.sourceZone = sourceZone;
        }
    }

    // Ignores repeated clicks within 320 ms and routes failures to the page.
    private static final class GuardedClick implements View.OnClickListener {
        private final NativeCardBattlePage page;
        private final View.OnClickListener delegate;
        /**
         * Each wrapper keeps its own timestamp, so the debounce applies per listener, not across
         * the page. It starts at 0, so the first click always passes.
         */
        private long lastClickAt;

        GuardedClick(NativeCardBattlePage page, View.OnClickListener delegate) {
            this.page = page;
            this.delegate = delegate;
        }

        public void onClick(View view) {
            long now = System.currentTimeMillis();
            if (now - lastClickAt < 320L) return;
            lastClickAt = now;
            try {
                if (delegate != null) delegate.onClick(view);
            } catch (Throwable ignored) {
                page.handleUiFailure();
            }
        }
    }

    /**
     * Caps the dialog height at the screen height minus 132 dp, but never below 240 dp. For
     * example, an 800 dp screen allows 668 dp.
     */
    private final class BoundedDialogScrollView extends ScrollView {
        BoundedDialogScrollView(Context context) {
            super(context);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int maximum = Math.max(Ui.dp(activity, 240), screenHeight - Ui.dp(activity, 132));
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            // A spec with size 0, as an UNSPECIFIED spec usually has, falls back to the maximum
            // rather than to a zero height.
            if (measuredHeight <= 0) measuredHeight = maximum;
            else measuredHeight = Math.min(maximum, measuredHeight);
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST)
            );
        }
    }

}
