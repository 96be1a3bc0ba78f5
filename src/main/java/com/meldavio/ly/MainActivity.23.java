package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Network calls run on this four-thread pool; every result is posted back to the main looper
     * before it touches views or screen state.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private ListView list;
    private int activeTab = 0;
    /**
     * Each new screen instance captures the current generation value; a posted result is applied
     * only while it still matches and its tab is active.
     */
    private int assetPageGeneration;
    private int cardPageGeneration;
    final class NativeAssetScreen {
        private final int generation;
        private Models.AssetState state;
        private boolean busy;

        /**
         * The busy flag allows one bank action at a time. render() runs before the request so the
         * screen can show the busy state. A dropped result leaves busy set on this instance, so it
         * accepts no further actions.
         */
        private void performBankAction(String kind, String amount, int term) {
            if (busy) {
                return;
            }
            busy = true;
            render();
            io.execute(() -> {
                ApiClient.Result result = api.assetAction(kind, 0, 0, amount, term, "");
                main.post(() -> {
                    // Drop results that arrive after the asset page was rebuilt or left.
                    if (generation != assetPageGeneration || activeTab != 2) {
                        return;
                    }
                    busy = false;
                    // Success needs ok, non-null data and a non-null asset. Any other outcome
                    // keeps the old state and shows the result's message.
                    if (result.ok && result.data != null && ((Models.AssetAction) result.data).asset != null) {
                        state = ((Models.AssetAction) result.data).asset;
                        Ui.toast(MainActivity.this, ((Models.AssetAction) result.data).message);
                    } else {
                        Ui.toast(MainActivity.this, result.message);
                    }
                    render();
                });
            });
        }

        abstract class AssetTabListener {
            private AssetTabListener() {}

            abstract void select(String tab);
        }
    }

    /**
     * Scratch-card screen for tab 3. Token and costs start empty or at defaults and are replaced
     * by load(); both purchase buttons stay disabled until a load succeeds.
     */
    private final class NativeScratchScreen {
        private final int generation;
        private String token = "";
        private int normalCost = 10;
        private int deluxeCost = 25;
        private boolean busy;private final TextView silver;
        private final TextView luck;
        /**
         * The max is 1000, so the bar resolves tenths of a percent; see updateScratchStats.
         */
        private final ProgressBar luckBar;
        private final TextView status;
        private final Button normal;
        private final Button deluxe;
        private final NativeViews.OriginPyramidView originPyramid;
        private final TextView originState;

        NativeScratchScreen(int generation) { this.generation = generation;silver = Ui.text(MainActivity.this, "\u2014", 16, Ui.TEXT);luck = Ui.text(MainActivity.this, "\u2014", 16, Ui.TEXT);luckBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);luckBar.setMax(1000);status = Ui.text(MainActivity.this, "", 12, Ui.MUTED);status.setGravity(Gravity.CENTER);normal = Ui.button(MainActivity.this, "\u666e\u901a\u522e\u522e\u4e50", false);deluxe = Ui.button(MainActivity.this, "\u8c6a\u534e\u522e\u522e\u4e50", true);originPyramid = new NativeViews.OriginPyramidView(MainActivity.this);originState = Ui.text(MainActivity.this, "\u672c\u6e90 0/3", 11, Color.rgb(216, 183, 255));originState.setGravity(Gravity.CENTER);originState.setTypeface(Typeface.DEFAULT_BOLD);
        }

        View build() {
            LinearLayout layout = standardContent();
            layout.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, "\u522e\u522e\u4e50", 27, Ui.TEXT);title.setTypeface(Typeface.DEFAULT_BOLD);layout.addView(title);
            layout.addView(Ui.spacer(MainActivity.this, 12));
            LinearLayout stats = Ui.row(MainActivity.this);stats.addView(scratchStat("\u767d\u94f6", silver), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 72), 1f));LinearLayout.LayoutParams luckParams =
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 72), 1f);luckParams.leftMargin = Ui.dp(MainActivity.this, 8);stats.addView(scratchStat("\u5e78\u8fd0\u503c", luck), luckParams);layout.addView(stats);         LinearLayout.LayoutParams luckBarParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 5));luckBarParams.topMargin = Ui.dp(MainActivity.this, 8);layout.addView(luckBar, luckBarParams);
            layout.addView(Ui.spacer(MainActivity.this, 16));
            // The buttons are disabled here and enabled only by a successful load(), so no
            // purchase can run before the token and costs arrive.
            LinearLayout purchaseRow = Ui.row(MainActivity.this);normal.setEnabled(false);deluxe.setEnabled(false);purchaseRow.addView(normal, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1f));LinearLayout.LayoutParams deluxeParams =
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1f);deluxeParams.leftMargin = Ui.dp(MainActivity.this, 8);purchaseRow.addView(deluxe, deluxeParams);layout.addView(purchaseRow);status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, 0);layout.addView(status);LinearLayout originPanel = Ui.column(MainActivity.this);originPanel.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 13));originPanel.setBackground(Ui.bordered(Color.rgb(13, 9, 19), Color.argb(92, 181, 121, 255), 19, MainActivity.this));LinearLayout originHeader = Ui.row(MainActivity.this);originHeader.setGravity(Gravity.CENTER_VERTICAL);LinearLayout originText = Ui.column(MainActivity.this);TextView originTitle = Ui.text(MainActivity.this, "\u7075\u5f02\u672c\u6e90", 14, Ui.TEXT);originTitle.setTypeface(Typeface.DEFAULT_BOLD);originText.addView(originTitle);originHeader.addView(originText, new LinearLayout.LayoutParams(0, -2, 1f));originState.setPadding(Ui.dp(MainActivity.this, 9), Ui.dp(MainActivity.this, 5), Ui.dp(MainActivity.this, 9), Ui.dp(MainActivity.this, 5));originState.setBackground(Ui.bordered(Color.argb(160, 10, 5, 17), Color.argb(80, 203, 151, 255), 13, MainActivity.this));originHeader.addView(originState);originPanel.addView(originHeader);LinearLayout.LayoutParams originParams =
                    new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 154));originParams.topMargin = Ui.dp(MainActivity.this, 10);originPanel.addView(originPyramid, originParams);LinearLayout.LayoutParams originPanelParams =
                    new LinearLayout.LayoutParams(-1, -2);originPanelParams.topMargin = Ui.dp(MainActivity.this, 16);layout.addView(originPanel, originPanelParams);normal.setOnClickListener(v -> buy("normal"));deluxe.setOnClickListener(v -> buy("deluxe"));
            return pageScroll(layout);
        }

        private LinearLayout scratchStat(String label, TextView value) {
            LinearLayout stat = Ui.column(MainActivity.this);
            stat.setGravity(Gravity.CENTER);
            stat.setBackground(Ui.bordered(Color.rgb(19, 21, 28), Color.argb(94, 210, 216, 230), 12, MainActivity.this));value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);value.setIncludeFontPadding(false);value.setTypeface(Typeface.DEFAULT_BOLD);stat.addView(value, new LinearLayout.LayoutParams(-1, -2));TextView name = Ui.text(MainActivity.this, label, 10.5f, Ui.MUTED);name.setGravity(Gravity.CENTER);LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(-1, -2);nameParams.topMargin = Ui.dp(MainActivity.this, 5);stat.addView(name, nameParams);
            return stat;
        }

        /**
         * On failure the buttons stay disabled and only the status text changes; load() must run
         * again to enable purchases.
         */
        void load() {io.execute(() -> {
                ApiClient.Result result = api.scratchState();
                // Drop results that arrive after the card page was rebuilt or left.
                main.post(() -> { if (generation != cardPageGeneration || activeTab != 3) return;
                    if (result.ok && result.data != null) {
                        Models.ScratchState state = (Models.ScratchState) result.data;
                        token = state.token;
                        normalCost = state.normalCost;
                        deluxeCost = state.deluxeCost;
                        updateScratchStats(state.silver, state.luck, state.luckCap, state.luckPercent, state.originLevel);
                        normal.setText("\u666e\u901a \u00b7 " + normalCost + "\u767d\u94f6");deluxe.setText("\u8c6a\u534e \u00b7 " + deluxeCost + "\u767d\u94f6");normal.setEnabled(true);deluxe.setEnabled(true);status.setText("");
                } else {
                        status.setText(result.message);
                    }
                });
            });
        }

        /**
         * Refuses while a purchase is pending or before a token exists. A stale result is dropped
         * without clearing busy, so that instance stays locked.
         */
        private void buy(String type) { if (busy || token.length() == 0) return;busy = true;normal.setEnabled(false);deluxe.setEnabled(false);status.setText("\u51fa\u7968\u4e2d\u2026");io.execute(() -> {
                ApiClient.Result result = api.buyScratch(type, token);
                // Both buttons are re-enabled after any applied result, success or failure.
                main.post(() -> { if (generation != cardPageGeneration || activeTab != 3) return;busy = false;normal.setEnabled(true);deluxe.setEnabled(true);
                    if (result.ok && result.data != null) { Models.ScratchResult ticket = (Models.ScratchResult) result.data;
                        // The token is replaced only when the response carries a non-empty one;
                        // otherwise the previous token is used for the next purchase.
                        if (ticket.token.length() > 0) token = ticket.token;
                        updateScratchStats(ticket.silver, ticket.luck, ticket.luckCap, ticket.luckPercent, ticket.originLevel);status.setText("");
                        showScratchDialog(ticket);
                    } else {
                    status.setText(result.message);
                    }
                });
            });
        }

        /**
         * Percent times 10 is rounded and clamped to the bar's 0..1000 range, e.g. 37.45 gives 375
         * and 120 gives 1000. The level is clamped to 0..3, so 5 shows as 3 and -1 as 0. Level 3
         * switches the label text instead of showing the n/3 count.
         */
        private void updateScratchStats(double nextSilver, float nextLuck, float nextLuckCap, float nextLuckPercent, int level) {silver.setText(formatAmount(nextSilver));luck.setText(formatAmount(nextLuck) + " / " + formatAmount(nextLuckCap));luckBar.setProgress(Math.max(0, Math.min(1000, Math.round(nextLuckPercent * 10f))));int safeLevel = Math.max(0, Math.min(3, level));originPyramid.setLevel(safeLevel);originState.setText(safeLevel >= 3 ? "\u4e0b\u6b21\u5fc5\u4e2d S+" : "\u672c\u6e90 " + safeLevel + "/3");
        }

        /**
         * The grid is always 2x2. Cell i goes to row i/2, column i%2. Missing cells render as
         * empty frames, and cells past the fourth are ignored.
         */
        private void renderScratchRewards(LinearLayout grid, List<Models.ScratchCell> cells) {
            grid.removeAllViews();
            for (int row = 0; row < 2; row += 1) {
                LinearLayout line = Ui.row(MainActivity.this);
                for (int column = 0; column < 2; column += 1) {
                    int index = row * 2 + column;
                    View item = scratchRewardView(index < cells.size() ? cells.get(index) : null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (column > 0) params.leftMargin = Ui.dp(MainActivity.this, 7);
                    line.addView(item, params);
                }
                // A height of 0 with weight 1 splits the grid height evenly between the two rows.
                // The spacer is added only between them.
                grid.addView(line, new LinearLayout.LayoutParams(-1, 0, 1f));
                if (row == 0) grid.addView(Ui.spacer(MainActivity.this, 7));
            }
        }

        /**
         * Result dialog. The coating sits over the reward grid, and the two buy buttons close the
         * dialog and start another purchase.
         */
        private void showScratchDialog(Models.ScratchResult ticket) {
            Dialog dialog = Ui.dialog(MainActivity.this);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout modalRoot = new FrameLayout(MainActivity.this);
            modalRoot.setBackgroundColor(Color.TRANSPARENT);LinearLayout panel = Ui.column(MainActivity.this);panel.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12));panel.setBackground(Ui.bordered(Color.rgb(14, 15, 21), Color.argb(104, 255, 255, 255), 24, MainActivity.this));Ui.prepareDialogEnter(panel);LinearLayout header = Ui.row(MainActivity.this);header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = Ui.text(MainActivity.this,
                    "deluxe".equals(ticket.ticketType) ? "\u8c6a\u534e\u522e\u522e\u4e50" : "\u666e\u901a\u522e\u522e\u4e50", 16, Ui.TEXT);title.setTypeface(Typeface.DEFAULT_BOLD);header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));Button close = Ui.button(MainActivity.this, "\u00d7", false);
            // Clipping is off, so children of the ticket frame may draw past its bounds.
            close.setTextSize(18);close.setPadding(0, 0, 0, 0);header.addView(close, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 38), Ui.dp(MainActivity.this, 38)));panel.addView(header);FrameLayout ticketFrame = new FrameLayout(MainActivity.this);ticketFrame.setClipChildren(false);ticketFrame.setClipToPadding(false);LinearLayout grid = Ui.column(MainActivity.this);ticketFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));renderScratchRewards(grid, ticket.cells);
            // The ticket height is the screen height minus 210dp, kept between 268dp and 390dp. A
            // 700dp-tall screen gives 390dp; a 400dp screen gives 268dp.
            int mediaHeight = Math.min(Ui.dp(MainActivity.this, 390), Math.max(Ui.dp(MainActivity.this, 268), getResources().getDisplayMetrics().heightPixels - Ui.dp(MainActivity.this, 210)));
            LinearLayout.LayoutParams ticketParams = new LinearLayout.LayoutParams(-1, mediaHeight);ticketParams.topMargin = Ui.dp(MainActivity.this, 9);panel.addView(ticketFrame, ticketParams);
            NativeViews.ScratchCoatingView coating = new NativeViews.ScratchCoatingView(MainActivity.this);
            // Added after the grid, so the coating draws on top of the rewards until scratched.
            ticketFrame.addView(coating, new FrameLayout.LayoutParams(-1, -1));coating.reset();
            Button revealAll = Ui.button(MainActivity.this, "\u4e00\u952e\u522e\u5f00", true);
            LinearLayout.LayoutParams revealParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));revealParams.topMargin = Ui.dp(MainActivity.this, 10);panel.addView(revealAll, revealParams);
            LinearLayout shop = Ui.row(MainActivity.this);
            Button buyNormal = Ui.button(MainActivity.this, "\u518d\u4e70\u666e\u901a \u00b7 " + normalCost + "\u767d\u94f6", false);
            Button buyDeluxe = Ui.button(MainActivity.this, "\u518d\u4e70\u8c6a\u534e \u00b7 " + deluxeCost + "\u767d\u94f6", false);
            buyNormal.setTextSize(12);buyDeluxe.setTextSize(12);shop.addView(buyNormal, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 41), 1f));LinearLayout.LayoutParams buyParams =
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 41), 1f);buyParams.leftMargin = Ui.dp(MainActivity.this, 7);shop.addView(buyDeluxe, buyParams);LinearLayout.LayoutParams shopParams =
                    new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 41));shopParams.topMargin = Ui.dp(MainActivity.this, 8);panel.addView(shop, shopParams);
            // The panel is 24dp narrower than the screen, but never wider than 430dp.
            int modalWidth = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 24), Ui.dp(MainActivity.this, 430));
            FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(modalWidth, -2, Gravity.CENTER);
            modalRoot.addView(panel, modalParams);
            dialog.setContentView(modalRoot);
            // Outside-touch cancel is off; backdrop taps are handled by the modalRoot listener
            // instead.
            dialog.setCanceledOnTouchOutside(false);Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Window animations are turned off; the panel's entry is run by Ui.dialogEnter
                // when the dialog shows.
                w.setWindowAnimations(0);w.setDimAmount(0.86f);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);}close.setOnClickListener(v -> Ui.dismissDialog(dialog));revealAll.setOnClickListener(v -> coating.revealAll());
            // Once the coating reports a full reveal, the reveal-all button is disabled.
            coating.setRevealListener(() -> revealAll.setEnabled(false));
            // The dialog closes even when buy() then returns early because a purchase is pending
            // or no token exists.
            buyNormal.setOnClickListener(v -> { Ui.dismissDialog(dialog);
                buy("normal");});buyDeluxe.setOnClickListener(v -> { Ui.dismissDialog(dialog);
                buy("deluxe");});
            // Only taps on the backdrop itself close the dialog; the panel swallows its own taps.
            modalRoot.setOnClickListener(v -> { if (v == modalRoot) Ui.dismissDialog(dialog);
            });panel.setOnClickListener(v -> {});dialog.setOnShowListener(d -> { Window modal = dialog.getWindow();
                // The window is stretched to full screen on show, so modalRoot covers the whole
                // display and receives the backdrop taps.
                if (modal != null) modal.setLayout(-1, -1); Ui.dialogEnter(panel);
            });dialog.show();
        }

        /**
         * A null cell yields an empty frame with rarity "C". Currency cells show the amount; all
         * other kinds show media and open a preview on tap.
         */
        private View scratchRewardView(Models.ScratchCell cell) {
            NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(MainActivity.this);
            frame.setPadding(Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2), Ui.dp(MainActivity.this, 2));frame.setRarity(cell == null ? "C" : cell.rarity);
            if (cell == null) return frame;
            if ("currency".equals(cell.kind)) {
                LinearLayout silverView = Ui.column(MainActivity.this);
                silverView.setGravity(Gravity.CENTER);
                TextView icon = Ui.text(MainActivity.this, "\u25c7", 34, Color.rgb(201, 220, 244));icon.setGravity(Gravity.CENTER);silverView.addView(icon);
                TextView amount = Ui.text(MainActivity.this, "+" + cell.amount + " \u767d\u94f6", 14, Ui.TEXT);amount.setTypeface(Typeface.DEFAULT_BOLD);amount.setGravity(Gravity.CENTER);silverView.addView(amount);frame.addView(silverView, new FrameLayout.LayoutParams(-1, -1));
            } else {
                NativeViews.CardMediaView media = new NativeViews.CardMediaView(MainActivity.this, 11);
                media.bind(cell.image, cell.mediaType, cell.animated, 800, true);frame.addView(media, new FrameLayout.LayoutParams(-1, -1));
                TextView name = Ui.text(MainActivity.this, cell.name, 9.5f, Ui.TEXT);name.setGravity(Gravity.CENTER);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);name.setBackgroundColor(Color.argb(196, 5, 6, 10));frame.addView(name, new FrameLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 25), Gravity.BOTTOM));frame.setOnClickListener(v -> {
                    // Only these fields are copied into the preview item; the others keep their
                    // CardItem defaults.
                    Models.CardItem preview = new Models.CardItem();preview.id = cell.id;preview.name = cell.name;preview.rarity = cell.rarity;preview.image = cell.image;preview.mediaType = cell.mediaType;preview.animated = cell.animated;openCardMedia(preview);
                });
            }return frame;}
    }

}
