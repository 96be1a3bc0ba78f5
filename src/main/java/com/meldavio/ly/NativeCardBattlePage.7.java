package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the card-battle views from JSON card, player and unit data. Overloads without an owner
 * argument look cards up for the current userId.
 */
final class NativeCardBattlePage {
    public final Activity activity;
    private static final int ENEMY = Color.rgb(229, 145, 145);
    private static final int FRIENDLY = Color.rgb(111, 225, 160);
    private static final int WARNING = Color.rgb(244, 194, 82);

    private int userId;
    private JSONObject profile = new JSONObject();
    public JSONArray draft = new JSONArray();

    private Dialog editorDialog;

    /**
     * Reduces a card name to a loose match key. It trims and lowercases, then drops every
     * "collection_", ASCII and full-width brackets, middle dots, hyphens, underscores and spaces.
     * For example, " Collection_Fire-Ox (Gold)" becomes "fireoxgold". Null gives "". "collection_"
     * must be removed before "_", or the word "collection" would stay in the key.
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
     * A missing card or a blank image path both fall back to the default card art, so this never
     * returns an empty path.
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
     * Any one signal marks the media as animated: either flag, a video media type, or ".gif",
     * ".apng" or ".webp" anywhere in the lowercased path. So a still .webp still counts as
     * animated.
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
     * Fields are tried in the order frame_rarity, collection_rarity, rarity. A blank value moves
     * on to the next field. The named tiers are mapped, any other value passes through unchanged,
     * and an empty result becomes "C".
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
     * Children are added in drawing order: art first, then bundled art, then the name strip on top
     * and the caption at the bottom. This keeps both labels over the art. Clipping is off, so
     * children may draw past the frame bounds.
     */
    private View cardFace(String key, String caption, int color, boolean animate, int ownerId) {
        NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(activity);
        frame.setRarity(cardFrameRarity(key, ownerId));
        frame.setClipChildren(false);
        NativeViews.CardMediaView media = new NativeViews.CardMediaView(activity, 10);
        media.bind(cardMediaSource(key, ownerId), cardMediaType(key, ownerId),
                cardMediaAnimated(key, ownerId), 520, animate);
        // Art and labels are inset 3dp from every frame edge. The top label has no bottom margin
        // and the bottom label has no top margin.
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

    private LinearLayout handCardTile(String key, String caption, boolean animate, int ownerId) {
        LinearLayout tile = Ui.column(activity);
        tile.setBackgroundColor(Color.TRANSPARENT);
        JSONObject card = cardDefinition(key, ownerId);
        // Unit cards get their stats in front of the caption. With attack 3, defense 5 and caption
        // "x", the text is "攻3·血5·x". Other kinds, or a missing definition, show the caption
        // alone.
        String displayCaption = card != null && "unit".equals(card.optString("kind", ""))
                ? "攻"
                + card.optInt("attack", 0) + "·血" + card.optInt("defense", 0)
                + "·" + caption
                : caption;
        // The animate flag only picks the caption colour here; the face itself is always built
        // with animation on.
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
     * A value with a non-blank avatar always wins. For the local player, the whole profile
     * replaces it otherwise. Null is never returned.
     */
    private JSONObject playerAppearance(JSONObject value, boolean local) {
        if (value != null && value.optString("avatar", "").trim().length() > 0) return value;
        if (local && profile != null) return profile;
        return value == null ? new JSONObject() : value;
    }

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
     * If building the full pair throws anything, it is rebuilt from minimal seats. That version
     * has no vertical padding, and an empty opponent seat shows an avatar instead of the "+"
     * placeholder.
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

    /**
     * An empty seat shows a "+" circle instead of an avatar. The name falls back when the player
     * is null or has no name.
     */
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
     * If the framed avatar throws, a plain circle image is used instead. A failing bind is ignored
     * too, so the seat always gets an image view and a name.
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

    private FrameLayout exactAvatar(JSONObject player) {
        JSONObject source = player == null ? new JSONObject() : player;
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(activity);
        avatar.bind(source.optString("avatar", "assets/default-avatar.png"), source.optString("avatar_frame", ""));
        avatar.setContentDescription(source.optString("name", "玩家") + "的头像");
        return avatar;
    }

    /**
     * Padding, background and all clipping are cleared so the avatar frame can draw beyond the
     * view bounds.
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
     * For any media type other than "image", fallback_image replaces the main image; the main
     * image is the default when that field is absent. A blank result falls back to the default
     * card art.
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
                // The width comes from the spec size, then the current width, then 48dp, so it is
                // never zero.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                if (width <= 0) width = getWidth();
                if (width <= 0) width = Ui.dp(NativeCardBattlePage.this.activity, 48);
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                // Height is 1.5 × width; a width of 200 gives 300. An exact positive height
                // overrides this, and an AT_MOST height caps it.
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
     * The unit must be non-null. The colour is the warning colour when selected, otherwise
     * friendly when the controller is userId and enemy when it is not. Card data comes from
     * owner_id and falls back to the controller, so a unit someone else controls keeps its owner's
     * card look.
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

    private void addGridTile(LinearLayout grid, LinearLayout tile) {
        if (grid == null || tile == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(threeCardWidth(), threeCardHeight());
        params.leftMargin = Ui.dp(activity, 3);
        params.rightMargin = Ui.dp(activity, 3);
        params.topMargin = Ui.dp(activity, 5);
        params.bottomMargin = Ui.dp(activity, 5);
        grid.addView(tile, params);
    }

    private void addDialogGridTile(LinearLayout grid, LinearLayout tile) {
        if (grid == null || tile == null) return;
        // The dialog is min(screen − 24dp, 430dp) wide, minus 54dp of padding, split three ways
        // with a minimum of 72dp. Taking one dp as one pixel, a 360 screen gives 336 → 282 → 94
        // wide and 141 high.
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
     * Five columns after 52dp of margins. A 360 screen gives 308 / 5 = 61 wide and round(91.5) =
     * 92 high. The minimum of 1 keeps narrow screens from producing a zero or negative size.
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
     * Three columns after 56dp. A 360 screen gives 304 / 3 = 101 wide and round(151.5) = 152 high.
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
     * A blank name becomes "卡组 " plus the index.
     */
    private static String cleanDeckName(String value, int index) {
        String name = value == null ? "" : value.trim();
        return name.length() == 0 ? "卡组 " + index : name;
    }

    public void showEditorCardDialog(final String key, final boolean inDeck, final boolean canInsert) {
        final LinearLayout card = dialogCard(key);
        final Dialog dialog = createDialog(card);
        LinearLayout actions = row();
        Button action = Ui.button(activity, inDeck ? "移除一张" : "加入卡组", true);
        // Adding is disabled when canInsert is false. Removing is always allowed for a card
        // already in the deck.
        action.setEnabled(inDeck || canInsert);
        action.setOnClickListener(safeClick(new View.OnClickListener() {
            public void onClick(View ignored) {
                // Adding appends one more copy, so duplicate keys are expected in the draft.
                if (inDeck) removeOne(draft, key);
                else draft.put(key);
                // The card dialog is dismissed first. Then the editor dialog is rebuilt if one is
                // open, otherwise the whole page is rendered again.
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

    public void showHandCardDialog(final JSONObject card) {
        final String uid = card.optString("uid", "");
        final String key = card.optString("key", "");
        // The definition is read for the card's owner_id, defaulting to userId, so another
        // player's cards resolve against their own set.
        JSONObject definition = cardDefinition(key, card.optInt("owner_id", userId));
        final LinearLayout content = dialogCard(key, card.optInt("owner_id", userId));
        final Dialog dialog = createDialog(content);
        String kind = definition == null ? "" : definition.optString("kind");
        LinearLayout actions = row();
        // Deploy is also offered for non-unit cards that define unit_mode.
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
        // effect_cost defaults to -1, so a missing cost means no effect. A zero cost only counts
        // when allow_zero_effect is set. A card that matches no kind gets an empty action row
        // above the close row.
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
}
