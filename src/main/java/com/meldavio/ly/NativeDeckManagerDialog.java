/*
 * Builds and shows a modal deck picker that lists at most three decks from a JSON array. Each row
 * shows the slot, name, card count out of 38 and the server's validity flag. OpenClick opens the
 * picker from a button. Tapping a row or its edit button runs DeckClick, which dismisses the
 * picker and passes the deck and slot to NativeCardBattlePage.openEditor. CloseClick only
 * dismisses. Content is attached before show, and the window background, dim and size are set
 * after it.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDeckManagerDialog {
    private NativeDeckManagerDialog() {
    }

    static void show(
            NativeCardBattlePage owner,
            Activity activity,
            JSONArray decks) {
        // If either is missing, the call returns without building or showing anything.
        if (owner == null || activity == null) return;

        final Dialog dialog = Ui.dialog(activity);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = Ui.column(activity);
        card.setBackground(Ui.bordered(
                Color.rgb(15, 17, 24),
                Color.rgb(55, 59, 72),
                28,
                activity));
        int padding = Ui.dp(activity, 20);
        card.setPadding(
                padding,
                padding,
                padding,
                Ui.dp(activity, 16));

        card.addView(Ui.title(activity, "卡组管理"),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = Ui.text(
                activity,
                "选择卡组进入全屏编辑；合法卡组必须为 38 张。",
                11.5f,
                Ui.MUTED);
        subtitle.setPadding(
                0,
                Ui.dp(activity, 6),
                0,
                Ui.dp(activity, 14));
        card.addView(subtitle,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the first three entries are listed. For example, five decks give a count of 3. A
        // null or empty array gives zero rows and shows the empty-state message instead.
        int count = decks == null
                ? 0
                : Math.min(3, decks.length());
        if (count == 0) {
            TextView empty = Ui.text(
                    activity,
                    "卡组尚未同步，请关闭后重试。",
                    13f,
                    Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(
                    0,
                    Ui.dp(activity, 24),
                    0,
                    Ui.dp(activity, 24));
            card.addView(empty,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        for (int i = 0; i < count; i++) {
            JSONObject deck = decks.optJSONObject(i);
            // An entry that is not an object gets no row, so fewer than count rows can appear.
            if (deck == null) continue;
            // Falls back to the 1-based position when slot_no is absent, so index 0 becomes slot
            // 1. The number labels the badge, the default name and the subtitle, and is passed to
            // the editor.
            int slot = deck.optInt("slot_no", i + 1);
            JSONArray cards = deck.optJSONArray("cards");
            int cardCount = cards == null ? 0 : cards.length();
            // Read from the server's valid flag, default false, and never computed from cardCount.
            // A 38-card deck can therefore still show as needing adjustment.
            boolean valid = deck.optBoolean("valid", false);

            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int rowPadding = Ui.dp(activity, 13);
            row.setPadding(
                    rowPadding,
                    rowPadding,
                    rowPadding,
                    rowPadding);
            // An invalid deck gets a reddish fill with an amber border, badge and name text, so it
            // stands out from valid decks.
            row.setBackground(Ui.bordered(
                    valid ? Ui.CARD : Color.rgb(55, 31, 39),
                    valid ? Ui.LINE : Color.rgb(244, 194, 82),
                    20,
                    activity));

            TextView no = Ui.text(
                    activity,
                    String.valueOf(slot),
                    13f,
                    valid ? Ui.TEXT : Color.rgb(244, 194, 82));
            no.setGravity(Gravity.CENTER);
            no.setBackground(Ui.bordered(
                    Ui.CARD_3,
                    valid ? Ui.LINE : Color.rgb(244, 194, 82),
                    999,
                    activity));
            row.addView(no, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 38),
                    Ui.dp(activity, 38)));

            LinearLayout textColumn = Ui.column(activity);
            textColumn.addView(Ui.text(
                            activity,
                            deck.optString("name", "卡组 " + slot),
                            15f,
                            valid ? Ui.TEXT : Color.rgb(244, 194, 82)),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // For example, slot 2 with 30 cards and valid false reads as slot 2, 30/38, followed
            // by the needs-adjustment label.
            textColumn.addView(Ui.text(
                            activity,
                            "卡组 " + slot + "  ·  " + cardCount
                                    + "/38  ·  "
                                    + (valid ? "可匹配" : "需要调整"),
                            11f,
                            Ui.MUTED),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero width with weight 1 gives the text column all the space left between the 38 dp
            // badge and the 76 dp edit button.
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f);
            textParams.leftMargin = Ui.dp(activity, 11);
            row.addView(textColumn, textParams);

            Button edit = Ui.button(activity, "编辑", valid);
            edit.setTextSize(11f);
            // One listener serves both the row and its button, so tapping either opens the same
            // deck and slot.
            DeckClick action = new DeckClick(
                    dialog,
                    owner,
                    deck,
                    slot);
            edit.setOnClickListener(action);
            row.setOnClickListener(action);
            row.addView(edit, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 76),
                    Ui.dp(activity, 42)));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Ui.dp(activity, 8);
            card.addView(row, params);
        }

        Button close = Ui.button(activity, "关闭", false);
        close.setOnClickListener(new CloseClick(dialog));
        card.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 48)));

        // Tapping outside the card cancels the dialog, just like the close button.
        dialog.setContentView(card);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        // getWindow can return null, so the window styling runs only when a window exists.
        if (window != null) {
            // A transparent window background leaves only the bordered card visible, over a 72%
            // dim of the activity.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.72f);
            // Keeps a 24 dp side gap, capped at 430 dp. For example, if Ui.dp gives 72 for 24 and
            // 1290 for 430 on a 1080 px screen, the width is min(1008, 1290) = 1008.
            int width = Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels
                            - Ui.dp(activity, 24),
                    Ui.dp(activity, 430));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        // Called last, after the dialog is showing and its window is sized.
        Ui.dialogEnter(card);
    }

    /**
     * Keeps the arguments for show and calls it on each click, so every tap builds a new dialog
     * from the same decks array.
     */
    static final class OpenClick implements View.OnClickListener {
        private final NativeCardBattlePage owner;
        private final Activity activity;
        private final JSONArray decks;

        OpenClick(
                NativeCardBattlePage owner,
                Activity activity,
                JSONArray decks) {
            this.owner = owner;
            this.activity = activity;
            this.decks = decks;
        }

        @Override
        public void onClick(View view) {
            show(owner, activity, decks);
        }
    }

    /**
     * Row and edit-button action: it closes the picker, then opens the editor for the deck and
     * slot it captured when the row was built.
     */
    private static final class DeckClick implements View.OnClickListener {
        private final Dialog dialog;
        private final NativeCardBattlePage owner;
        private final JSONObject deck;
        private final int deckNumber;

        DeckClick(
                Dialog dialog,
                NativeCardBattlePage owner,
                JSONObject deck,
                int deckNumber) {
            this.dialog = dialog;
            this.owner = owner;
            this.deck = deck;
            this.deckNumber = deckNumber;
        }

        @Override
        public void onClick(View view) {
            // A dismiss failure is ignored, so the editor still opens.
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
            // Any failure while opening the editor becomes a toast instead of a crash. A null
            // owner also lands here, but then gets no toast, because the toast needs both the
            // owner and its activity.
            try {
                owner.openEditor(deck, deckNumber);
            } catch (Throwable error) {
                if (owner != null && owner.activity != null) {
                    Ui.toast(
                            owner.activity,
                            "卡组编辑已安全停止，请重新打开");
                }
            }
        }
    }

    /**
     * Close-button action: it dismisses the dialog and ignores any error from dismiss.
     */
    private static final class CloseClick implements View.OnClickListener {
        private final Dialog dialog;

        CloseClick(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
