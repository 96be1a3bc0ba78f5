package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {

    /**
     * One card slot in the album grid. A null card hides the slot but keeps its space, so the
     * other columns in the row stay aligned.
     */
    private final class CardAlbumCell extends LinearLayout {
        private Models.CardItem bound;
        private final CardAlbumAdapter owner;
        private final NativeViews.RarityFrameLayout face;
        private final NativeViews.CardMediaView image;
        private final TextView quantity;
        private final TextView name;

        CardAlbumCell(CardAlbumAdapter owner) {
            super(MainActivity.this);
            this.owner = owner;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            // Clipping is off here and on the face so the scaled-up face (up to 1.045) and its
            // elevation shadow are not cut off at the cell edge.
            setClipChildren(false);
            setClipToPadding(false);
            face = new NativeViews.RarityFrameLayout(MainActivity.this);
            face.setClipChildren(false);
            face.setClipToPadding(false);
            face.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2),
                    Ui.dp(MainActivity.this, 2));
            image = new NativeViews.CardMediaView(MainActivity.this, 10);
            face.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            quantity = Ui.text(MainActivity.this, "", 8.5f, Ui.TEXT);
            quantity.setGravity(Gravity.CENTER);
            quantity.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            quantity.setBackground(Ui.bordered(Color.argb(220, 8, 9, 13), Color.argb(64, 255, 255, 255), 7, MainActivity.this));
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 34),
                    Ui.dp(MainActivity.this, 18), Gravity.TOP | Gravity.END);
            badge.topMargin = Ui.dp(MainActivity.this, 4);
            badge.rightMargin = Ui.dp(MainActivity.this, 4);
            face.addView(quantity, badge);
            int cardWidth = cardAlbumCardWidth();
            // The face is 1.5 times as tall as it is wide, e.g. a 100 px wide card is 150 px tall.
            LayoutParams imageParams = new LayoutParams(cardWidth, Math.round(cardWidth * 1.5f));
            addView(face, imageParams);
            name = Ui.text(MainActivity.this, "", 10.5f, Ui.TEXT);
            name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 28));
            nameParams.topMargin = Ui.dp(MainActivity.this, 5);
            addView(name, nameParams);

            setOnTouchListener(NativeViews.pressScale(0.98f));
            // In decompose mode a tap adds the card to the selection instead of opening the viewer.
            setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (bound == null) return;
                    if (CardAlbumCell.this.owner.isDecomposeMode()) CardAlbumCell.this.owner.increment(bound, false);
                    else showCardSkinViewer(bound, CardAlbumCell.this.owner);
                }
            });
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    // Outside decompose mode the long press is not consumed and returns false.
                    if (bound == null || !CardAlbumCell.this.owner.isDecomposeMode()) return false;
                    CardAlbumCell.this.owner.increment(bound, true);
                    return true;
                }
            });
        }

        void bind(Models.CardItem card) {
            bound = card;
            if (card == null) {
                setVisibility(INVISIBLE);
                // An empty binding clears the media so a reused cell does not keep showing the
                // previous card.
                image.bind("", "image", false, 480, false);
                return;
            }
            setVisibility(VISIBLE);
            boolean highRarity = isHighRarity(card.rarity);
            face.setRarity(card.rarity);
            // These are the baseline scale and elevation. Decompose mode overrides them below, so
            // this order must stay.
            face.setElevation(Ui.dp(MainActivity.this, highRarity ? 7 : 1));
            face.setScaleX(highRarity ? 1.025f : 1f);
            face.setScaleY(highRarity ? 1.025f : 1f);
            // Any running animation is cancelled first so it cannot overwrite the alpha set next.
            image.animate().cancel();
            int selected = owner.selectedFor(card);
            boolean decomposable = card.maxDecompose > 0;
            // In decompose mode, cards with no decomposable copies are dimmed. Otherwise, unowned
            // cards are dimmed.
            image.setAlpha(owner.isDecomposeMode() ? (decomposable ? 1f : 0.28f) : (card.owned ? 1f : 0.30f));
            image.bind(card.image, card.mediaType, card.animated, 520, false);
            if (owner.isDecomposeMode()) {
                quantity.setVisibility(VISIBLE);
                // Shows the selected count over the maximum, e.g. "2/5". Cards whose maxDecompose
                // is 0 show a fixed label instead.
                quantity.setText(decomposable ? selected + "/" + card.maxDecompose : "\u9501\u5b9a");
                quantity.setTextColor(selected > 0 ? Color.rgb(255, 149, 164) : Ui.TEXT);
                face.setScaleX(selected > 0 ? 1.045f : 1f);
                face.setScaleY(selected > 0 ? 1.045f : 1f);
                face.setElevation(Ui.dp(MainActivity.this, selected > 0 ? 9 : 2));
            } else {
                // The count badge appears only for more than one copy, though its text is always
                // updated.
                quantity.setVisibility(card.quantity > 1 ? VISIBLE : GONE);
                quantity.setText("\u00d7" + card.quantity);
                quantity.setTextColor(Ui.TEXT);
            }
            name.setText(card.name);
            name.setTextColor(card.owned ? Ui.TEXT : Ui.MUTED);
            // The spoken description follows the same mode split as the badge.
            setContentDescription(card.name + (owner.isDecomposeMode()
                    ? (decomposable ? "\uff0c\u6700\u591a\u5206\u89e3 " + card.maxDecompose + " \u5f20" : "\uff0c\u4e0d\u53ef\u5206\u89e3")
                    : (card.owned ? "\uff0c\u6570\u91cf " + card.quantity : "\uff0c\u672a\u62e5\u6709")));
        }
    }

    private final class CardAlbumRow extends LinearLayout {
        /**
         * Each row always holds three cells, one per column.
         */
        private final CardAlbumCell[] cells = new CardAlbumCell[3];
        private final CardAlbumAdapter owner;

        CardAlbumRow(CardAlbumAdapter adapter) {
            super(MainActivity.this);
            owner = adapter;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            setClipChildren(false);
            setClipToPadding(false);
            setPadding(0, Ui.dp(MainActivity.this, 3), 0, Ui.dp(MainActivity.this, 3));
            for (int i = 0; i < cells.length; i++) {
                FrameLayout cell = new FrameLayout(MainActivity.this);
                cell.setClipChildren(false);
                cell.setClipToPadding(false);
                cells[i] = new CardAlbumCell(owner);
                FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(cardAlbumCardWidth(), cardAlbumCellHeight(), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                cell.addView(cells[i], cellParams);
                // A zero width with weight 1 splits the row width equally, and each card is
                // centred in its slot.
                addView(cell, new LayoutParams(0, cardAlbumCellHeight(), 1f));
            }
        }

        void bind(int rowIndex) {
            int start = rowIndex;
            for (int column = 0; column < cells.length; column++) {
                cells[column].bind(owner.itemAt(start + column));
            }
        }
    }
}
