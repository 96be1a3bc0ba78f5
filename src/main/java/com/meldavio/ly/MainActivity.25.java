package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private PostAdapter adapter;
    private ApiClient api;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    /**
     * Results from the pool are posted here so that all view and state changes happen on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private int activeTab = 0;
    private int cardPageGeneration;

    /**
     * One decomposition screen, tied to the value of cardPageGeneration it was built under. Its
     * fields are read and written only on the main thread; background work sees only copies handed
     * to it.
     */
    private final class NativeDecomposeScreen {
        private final int generation;
        private final ListView list;
        private final TextView shardBalance;
        private final TextView estimate;
        private final TextView status;
        private final Button selectAll;
        private final Button clear;
        private final Button confirm;
        private final DecomposeAdapter adapter;
        /**
         * Maps userCardId to the number of copies chosen. Insertion order is kept, so the request
         * lists cards in the order they were first picked.
         */
        private final Map<Integer, Integer> selected = new LinkedHashMap<>();
        private String token = "";
        private int shards;
        private boolean busy;

        NativeDecomposeScreen(int generation) {
            this.generation = generation;
            list = new ListView(MainActivity.this);
            shardBalance = Ui.text(MainActivity.this, "—", 18, Ui.TEXT);
            estimate = Ui.text(MainActivity.this, "已选 0 张 · 预计 0 碎片", 12, Ui.MUTED);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            selectAll = Ui.button(MainActivity.this, "全选当前", false);
            clear = Ui.button(MainActivity.this, "清空", false);
            confirm = Ui.button(MainActivity.this, "确认分解", true);
            adapter = new DecomposeAdapter();
        }

        View build() {
            list.setBackgroundColor(Ui.BG);
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setDividerHeight(0);
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            list.setVerticalScrollBarEnabled(false);
            list.setClipChildren(false);
            list.setClipToPadding(false);
            // The 124dp bottom padding, with clipToPadding off, lets the last row scroll up clear
            // of the bottom edge.
            list.setPadding(Ui.dp(MainActivity.this, 14), 0, Ui.dp(MainActivity.this, 14),
                    Ui.dp(MainActivity.this, 124));
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setScrollingCacheEnabled(false);

            LinearLayout header = Ui.column(MainActivity.this);
            header.setPadding(0, Ui.dp(MainActivity.this, 16), 0, Ui.dp(MainActivity.this, 12));
            TextView title = Ui.text(MainActivity.this, "分解", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title);
            header.addView(Ui.spacer(MainActivity.this, 10));

            LinearLayout balanceRow = Ui.row(MainActivity.this);
            balanceRow.setGravity(Gravity.CENTER);
            balanceRow.setPadding(Ui.dp(MainActivity.this, 12), 0, Ui.dp(MainActivity.this, 12), 0);
            balanceRow.setBackground(Ui.bordered(Color.rgb(18, 19, 25),
                    Color.argb(82, 255, 255, 255), 14, MainActivity.this));
            balanceRow.addView(shardBalance);
            TextView shardLabel = Ui.text(MainActivity.this, "灵异碎片", 11, Ui.MUTED);
            LinearLayout.LayoutParams shardLabelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            shardLabelParams.leftMargin = Ui.dp(MainActivity.this, 7);
            balanceRow.addView(shardLabel, shardLabelParams);
            header.addView(balanceRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 54)));

            estimate.setGravity(Gravity.CENTER);
            estimate.setPadding(0, Ui.dp(MainActivity.this, 9), 0, Ui.dp(MainActivity.this, 7));
            header.addView(estimate);
            LinearLayout actionRow = Ui.row(MainActivity.this);
            actionRow.addView(selectAll, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 40), 1));
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 40), 0.72f);
            clearParams.leftMargin = Ui.dp(MainActivity.this, 6);
            actionRow.addView(clear, clearParams);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 40), 1);
            confirmParams.leftMargin = Ui.dp(MainActivity.this, 6);
            actionRow.addView(confirm, confirmParams);
            header.addView(actionRow);
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, Ui.dp(MainActivity.this, 7), 0, Ui.dp(MainActivity.this, 4));
            header.addView(status);

            // The keys, labels and buttons are parallel arrays indexed alike; keys must match
            // CardItem.type exactly.
            final String[] filterKeys = {"ghost", "scene", "collab", "item"};
            final String[] filterLabels = {"鬼卡", "场景卡", "纪念卡", "道具卡"};
            final Button[] filterButtons = new Button[4];
            LinearLayout filterRow = Ui.row(MainActivity.this);
            filterRow.setGravity(Gravity.CENTER);
            filterRow.setPadding(0, Ui.dp(MainActivity.this, 5), 0, 0);
            for (int i = 0; i < filterButtons.length; i++) {
                // The first button starts active to match the adapter's default "ghost" filter.
                Button filterButton = Ui.button(MainActivity.this, filterLabels[i], i == 0);
                filterButton.setTextSize(12);
                LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                        0, Ui.dp(MainActivity.this, 37), 1);
                if (i > 0) filterParams.leftMargin = Ui.dp(MainActivity.this, 6);
                filterRow.addView(filterButton, filterParams);
                filterButtons[i] = filterButton;
                final int index = i;
                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        adapter.setFilter(filterKeys[index]);
                        for (int j = 0; j < filterButtons.length; j++) {
                            styleCardAlbumFilter(filterButtons[j], j == index);
                        }
                        // Refreshed because select-all depends on how many visible cards are
                        // eligible.
                        updateSelectionState();
                    }
                });
            }
            header.addView(filterRow);
            // The header is not selectable and scrolls with the rows.
            list.addHeaderView(header, null, false);
            list.setAdapter(adapter);

            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { selectAllVisible(); }
            });
            clear.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    selected.clear();
                    adapter.notifyDataSetChanged();
                    updateSelectionState();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { confirmDecompose(); }
            });
            updateSelectionState();
            return list;
        }

        void load() {
            status.setText("加载中…");
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.decomposeState();
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Drop the result if the screen was rebuilt or another tab is showing,
                            // so a late response never writes into discarded views.
                            if (generation != cardPageGeneration || activeTab != 3) return;
                            if (result.ok && result.data != null) {
                                Models.DecomposeState state = (Models.DecomposeState) result.data;
                                token = state.token;
                                shards = state.shards;
                                shardBalance.setText(String.valueOf(shards));
                                // A reload discards every pick, since the card list and the
                                // quantities allowed may have changed.
                                selected.clear();
                                adapter.replaceAll(state.cards);
                                // eligibleCount only looks at the current filter, so this message
                                // means none are eligible under that filter.
                                status.setText(adapter.eligibleCount() > 0 ? "" : "暂无可分解的重复卡牌");
                                updateSelectionState();
                            } else {
                                status.setText(result.message);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Tap adds one copy and long press jumps to the maximum. With a maximum of 3, taps go 1,
         * 2, 3, then 0.
         */
        private void increment(Models.CardItem card, boolean toMax) {
            // Ignored while a request is in flight, and for cards with no usable id or nothing to
            // give up.
            if (busy || card == null || card.userCardId <= 0 || card.maxDecompose <= 0) return;
            // No entry means zero copies picked.
            int current = selected.containsKey(card.userCardId) ? selected.get(card.userCardId) : 0;
            int next = toMax ? card.maxDecompose : current + 1;
            // Going past the maximum wraps back to zero, deselecting the card.
            next = next <= card.maxDecompose ? next : 0;
            if (next <= 0) selected.remove(card.userCardId);
            else selected.put(card.userCardId, next);
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }

        private void selectAllVisible() {
            if (busy) return;
            for (Models.CardItem card : adapter.visibleItems()) {
                if (card == null || card.userCardId <= 0 || card.maxDecompose <= 0) continue;
                // Overwrites any smaller pick with the maximum; cards hidden by the filter keep
                // their picks.
                selected.put(card.userCardId, card.maxDecompose);
            }
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }

        private void updateSelectionState() {
            int selectedCount = 0;
            int selectedShards = 0;
            for (Models.CardItem card : adapter.allItems()) {
                if (card == null || !selected.containsKey(card.userCardId)) continue;
                // Clamped to 0..maxDecompose. Picks are summed over all cards, not just the
                // visible filter, so they survive filter changes.
                int quantity = Math.min(card.maxDecompose, Math.max(0, selected.get(card.userCardId)));
                selectedCount += quantity;
                // Two copies worth 5 shards each add 10.
                selectedShards += quantity * card.shardValue;
            }
            estimate.setText("已选 " + selectedCount + " 张 · 预计 " + selectedShards + " 碎片");
            // Confirming also needs the token from the last successful load.
            confirm.setEnabled(!busy && selectedCount > 0 && token.length() > 0);
            clear.setEnabled(!busy && selectedCount > 0);
            selectAll.setEnabled(!busy && adapter.eligibleCount() > 0);
        }

        private void confirmDecompose() {
            if (busy || selected.isEmpty() || token.length() == 0) return;
            // Set before the request goes out, so taps, select-all and a second confirm are
            // refused until the reply is handled.
            busy = true;
            status.setText("分解中…");
            updateSelectionState();
            // The worker thread gets a snapshot, never the live map that the main thread edits.
            final Map<Integer, Integer> request = new LinkedHashMap<>(selected);
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.bulkDecompose(request, token);
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (generation != cardPageGeneration || activeTab != 3) return;
                            // busy is cleared only while this screen is current. A replaced screen
                            // stays busy and is simply abandoned.
                            busy = false;
                            if (result.ok && result.data != null) {
                                Models.DecomposeResult outcome = (Models.DecomposeResult) result.data;
                                // Shows the gain at once. The load below then refetches the
                                // balance, token and cards from the server.
                                shards += outcome.shardGain;
                                shardBalance.setText(String.valueOf(shards));
                                status.setText(outcome.message);
                                selected.clear();
                                updateSelectionState();
                                load();
                            } else {
                                status.setText(result.message);
                                updateSelectionState();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Shows the filtered cards three to a row; the list's positions are rows, not cards.
         */
        private final class DecomposeAdapter extends BaseAdapter {
            private final List<Models.CardItem> all = new ArrayList<>();
            private final List<Models.CardItem> visible = new ArrayList<>();
            private String filter = "ghost";

            void replaceAll(List<Models.CardItem> cards) {
                all.clear();
                if (cards != null) all.addAll(cards);
                applyFilter();
            }

            void setFilter(String nextFilter) {
                // A null filter falls back to "ghost", the same default the first button shows.
                filter = nextFilter == null ? "ghost" : nextFilter;
                applyFilter();
            }

            private void applyFilter() {
                visible.clear();
                for (Models.CardItem card : all) {
                    // Only exact type matches are shown, and null cards never reach visible.
                    if (card != null && filter.equals(card.type)) visible.add(card);
                }
                notifyDataSetChanged();
            }

            List<Models.CardItem> allItems() { return all; }
            List<Models.CardItem> visibleItems() { return visible; }
            int eligibleCount() {
                int count = 0;
                // Safe to dereference because applyFilter keeps nulls out of visible.
                for (Models.CardItem item : visible) if (item.maxDecompose > 0) count++;
                return count;
            }
            Models.CardItem at(int position) {
                return position < 0 || position >= visible.size() ? null : visible.get(position);
            }
            /**
             * Rounds up: 7 cards make 3 rows, and the last row holds one card.
             */
            @Override public int getCount() { return (visible.size() + 2) / 3; }
            /**
             * A row is represented by its first card.
             */
            @Override public Models.CardItem getItem(int position) { return at(position * 3); }
            @Override public long getItemId(int position) {
                Models.CardItem item = getItem(position);
                // Falls back to the row index when the row has no card.
                return item != null ? item.id : position;
            }

            @Override public View getView(int rowIndex, View convertView, ViewGroup parent) {
                DecomposeRow row = convertView instanceof DecomposeRow
                        ? (DecomposeRow) convertView : new DecomposeRow();
                // Row 2 shows visible cards 6, 7 and 8.
                row.bind(rowIndex * 3);
                return row;
            }

            private final class DecomposeRow extends LinearLayout {
                private final DecomposeCell[] cells = new DecomposeCell[3];

                DecomposeRow() {
                    super(MainActivity.this);
                    setOrientation(HORIZONTAL);
                    setGravity(Gravity.TOP);
                    setClipChildren(false);
                    setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 9));
                    for (int i = 0; i < cells.length; i++) {
                        FrameLayout frame = new FrameLayout(MainActivity.this);
                        frame.setClipChildren(false);
                        cells[i] = new DecomposeCell();
                        // Card faces are 1.5 times as tall as wide. The extra 55dp holds the 6dp
                        // margin and the 43dp name block.
                        int cardHeight = Math.round(cardAlbumCardWidth() * 1.5f);
                        frame.addView(cells[i], new FrameLayout.LayoutParams(
                                cardAlbumCardWidth(), cardHeight + Ui.dp(MainActivity.this, 55),
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                        addView(frame, new LinearLayout.LayoutParams(0,
                                cardHeight + Ui.dp(MainActivity.this, 55), 1));
                    }
                }

                void bind(int start) {
                    // Indices past the end come back null, which hides that cell.
                    for (int i = 0; i < cells.length; i++) cells[i].bind(at(start + i));
                }
            }

            /**
             * One card tile. Its listeners act on whatever card it was last bound to, since rows
             * are recycled.
             */
            private final class DecomposeCell extends LinearLayout {
                private final NativeViews.RarityFrameLayout face;
                private final NativeViews.CardMediaView media;
                private final TextView counter;
                private final TextView name;
                private Models.CardItem bound;

                DecomposeCell() {
                    super(MainActivity.this);
                    setOrientation(VERTICAL);
                    setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    face = new NativeViews.RarityFrameLayout(MainActivity.this);
                    face.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2),
                            Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2));
                    media = new NativeViews.CardMediaView(MainActivity.this, 9);
                    face.addView(media, new FrameLayout.LayoutParams(-1, -1));
                    counter = Ui.text(MainActivity.this, "", 9.5f, Ui.TEXT);
                    counter.setGravity(Gravity.CENTER);
                    counter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    counter.setBackground(Ui.bordered(Color.argb(220, 8, 9, 13),
                            Color.argb(92, 255, 255, 255), 9, MainActivity.this));
                    FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                            Ui.dp(MainActivity.this, 50), Ui.dp(MainActivity.this, 22), Gravity.TOP | Gravity.END);
                    counterParams.topMargin = counterParams.rightMargin = Ui.dp(MainActivity.this, 5);
                    face.addView(counter, counterParams);
                    int cardWidth = cardAlbumCardWidth();
                    addView(face, new LinearLayout.LayoutParams(cardWidth, Math.round(cardWidth * 1.5f)));
                    name = Ui.text(MainActivity.this, "", 10.0f, Ui.TEXT);
                    name.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                            -1, Ui.dp(MainActivity.this, 43));
                    nameParams.topMargin = Ui.dp(MainActivity.this, 6);
                    addView(name, nameParams);

                    setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) { increment(bound, false); }
                    });
                    setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View view) {
                            increment(bound, true);
                            // Consuming the long press keeps a click from also firing and adding
                            // one more.
                            return true;
                        }
                    });
                }

                void bind(Models.CardItem card) {
                    bound = card;
                    if (card == null) {
                        // INVISIBLE keeps the cell's width, so the remaining cards stay in their
                        // columns.
                        setVisibility(View.INVISIBLE);
                        media.bind("", "image", false, 480, false);
                        return;
                    }
                    setVisibility(View.VISIBLE);
                    face.setRarity(card.rarity);
                    media.bind(card.image, card.mediaType, card.animated, 500, false);
                    int quantity = selected.containsKey(card.userCardId)
                            ? selected.get(card.userCardId) : 0;
                    boolean eligible = card.maxDecompose > 0;
                    face.setAlpha(eligible ? 1f : 0.34f);
                    // Picked cards are enlarged by 4.5%. The row and frame turn off child clipping
                    // so the larger face is not cut off.
                    face.setScaleX(quantity > 0 ? 1.045f : 1f);
                    face.setScaleY(quantity > 0 ? 1.045f : 1f);
                    face.setElevation(Ui.dp(MainActivity.this, quantity > 0 ? 9 : 2));
                    // Reads like "2/3"; cards that cannot be given up show a lock label instead.
                    counter.setText(eligible ? quantity + "/" + card.maxDecompose : "锁定");
                    counter.setTextColor(quantity > 0 ? Color.rgb(255, 149, 164) : Ui.TEXT);
                    name.setText(card.name + (eligible
                            ? "\n+" + card.shardValue + " 碎片/张" : ""));
                    setContentDescription(card.name + (eligible
                            ? "，最多分解 " + card.maxDecompose + " 张" : "，不可分解"));
                }
            }
        }
    }

}
