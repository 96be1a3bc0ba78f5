package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private View currentPage;
    private int activeTab = 0;
    private View composeOrb;
    private boolean cardMenu;
    private ScrollView cardDrawScroll;
    private View cardCandleStage;
    private View cardIntroBlock;
    private int tabBeforeCardMenu = 0;
    private View pageBeforeCardMenu;
    private TextView cardBalanceValue;
    private TextView cardTicketValue;
    private TextView cardTicketLabel;
    private TextView cardSValue;
    private TextView cardSPlusValue;
    private TextView cardDrawStatus;
    private TextView cardPoolSubtitle;
    private LinearLayout cardResultHost;
    private LinearLayout cardPityHost;
    private Button cardSingleButton;
    private Button cardMultiButton;
    private Button cardPoolButton;
    private Button cardExchangeTicketButton;
    private NativeViews.CandleEffectView cardCandleEffect;
    private NativeViews.FadingCandleImageView cardCandlePhoto;
    private LinearLayout cardDrawContent;
    private Models.CardState currentCardState;
    private boolean cardDrawing;
    private int cardPageGeneration;
    private Dialog cardFlipDialog;
    private boolean cardFlipPaused;

    private void showCardDraw() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Save the return target only on the first entry into the card menu. Re-entering while
        // already in it would otherwise save the card page itself as the page to go back to.
        if (!cardMenu) {
            tabBeforeCardMenu = activeTab;
            pageBeforeCardMenu = currentPage;
            rebuildCardNavigation(100);
        }
        activeTab = 3;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(100, true);

        // Each visit bumps the generation. The click listeners and loadCardState capture it, so
        // work started for an earlier build of this page can tell it is stale and drop its result.
        final int generation = ++cardPageGeneration;
        cardDrawing = false;
        cardFlipPaused = false;
        // A flip dialog left over from an earlier visit is closed before the page is rebuilt.
        if (cardFlipDialog != null) {
            Ui.dismissDialog(cardFlipDialog);
            cardFlipDialog = null;
        }
        // Clear the state so nothing renders from the previous visit's data before the new load
        // arrives.
        currentCardState = null;
        cardDrawContent = standardContent();
        cardDrawContent.setClipChildren(false);
        cardDrawContent.setClipToPadding(false);
        cardDrawContent.setPadding(
                Ui.dp(this, 12),
                Ui.dp(this, 11),
                Ui.dp(this, 12),
                Ui.dp(this, 116)
        );

        LinearLayout intro = Ui.column(this);
        TextView title = Ui.text(this, "\u62bd\u5361", 25, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        intro.addView(title);
        cardPoolSubtitle = Ui.text(this, "\u5e38\u89c4\u5361\u6c60", 12, Ui.MUTED);
        cardPoolSubtitle.setPadding(0, Ui.dp(this, 3), 0, 0);
        intro.addView(cardPoolSubtitle);
        intro.addView(Ui.spacer(this, 7));
        cardIntroBlock = intro;
        cardDrawContent.addView(intro);

        LinearLayout balanceRow = Ui.row(this);
        balanceRow.setGravity(Gravity.CENTER);
        cardBalanceValue = Ui.text(this, "\u2014", 16, Ui.TEXT);
        cardTicketValue = Ui.text(this, "\u2014", 16, Ui.TEXT);
        LinearLayout balanceItem = cardWalletItem("\u9b3c\u94b1", cardBalanceValue, false);
        LinearLayout ticketItem = cardWalletItem("\u5e38\u9a7b\u5238", cardTicketValue, true);
        balanceRow.addView(balanceItem, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        LinearLayout.LayoutParams ticketLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        ticketLp.leftMargin = Ui.dp(this, 8);
        balanceRow.addView(ticketItem, ticketLp);
        cardDrawContent.addView(balanceRow, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        cardDrawContent.addView(Ui.spacer(this, 5));

        cardDrawContent.addView(buildCardCandleStage(), new LinearLayout.LayoutParams(-1, cardCandleStageHeight()));

        cardDrawStatus = Ui.text(this, "", 11.5f, Ui.MUTED);
        cardDrawStatus.setGravity(Gravity.CENTER);
        cardDrawStatus.setMaxLines(3);
        cardDrawStatus.setVisibility(View.GONE);
        cardDrawStatus.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 4));
        cardDrawContent.addView(cardDrawStatus);

        cardResultHost = Ui.column(this);
        cardResultHost.setClipChildren(false);
        cardResultHost.setClipToPadding(false);
        cardResultHost.setVisibility(View.GONE);
        cardDrawContent.addView(cardResultHost);

        LinearLayout drawRow = Ui.row(this);
        // Both draw buttons, the pool button and the exchange button start disabled. Only
        // renderCardState enables them, once a state has loaded.
        cardSingleButton = Ui.button(this, "\u52a0\u8f7d\u4e2d", false);
        cardMultiButton = Ui.button(this, "\u52a0\u8f7d\u4e2d", true);
        cardSingleButton.setEnabled(false);
        cardMultiButton.setEnabled(false);
        drawRow.addView(cardSingleButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        LinearLayout.LayoutParams multiLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        multiLp.leftMargin = Ui.dp(this, 8);
        drawRow.addView(cardMultiButton, multiLp);
        cardDrawContent.addView(drawRow);
        cardDrawContent.addView(Ui.spacer(this, 6));

        cardPityHost = Ui.row(this);
        cardPityHost.setGravity(Gravity.CENTER);
        cardDrawContent.addView(cardPityHost);
        cardDrawContent.addView(Ui.spacer(this, 6));

        cardPoolButton = Ui.button(this, "\u5207\u6362\u5361\u6c60", false);
        cardPoolButton.setEnabled(false);
        cardPoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                showCardPoolDialog();
            }
        });
        cardDrawContent.addView(cardPoolButton, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));

        cardExchangeTicketButton = Ui.button(this, "\u5151\u6362\u9650\u5b9a\u5238", false);
        cardExchangeTicketButton.setEnabled(false);
        LinearLayout.LayoutParams exchangeLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        exchangeLp.topMargin = Ui.dp(this, 7);
        cardDrawContent.addView(cardExchangeTicketButton, exchangeLp);
        cardExchangeTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                showLimitedTicketExchangeDialog(generation);
            }
        });
        cardSingleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // One draw for the single button.
                performCardDraw(1, generation);
            }
        });
        cardMultiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // Nine draws for the multi button.
                performCardDraw(9, generation);
            }
        });

        cardDrawScroll = pageScroll(cardDrawContent);
        replacePage(cardDrawScroll);
        // The load starts after the page is in place, so its posted result finds the views built
        // above.
        loadCardState(generation);
    }

    private LinearLayout cardWalletItem(String labelText, TextView value, boolean ticket) {
        LinearLayout item = Ui.row(this);
        item.setGravity(Gravity.CENTER);
        item.setPadding(Ui.dp(this, 7), 0, Ui.dp(this, 7), 0);
        item.setBackground(Ui.bordered(Color.argb(236, 21, 22, 29), Color.argb(86, 184, 187, 204), 13, this));
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        item.addView(value);
        TextView label = Ui.text(this, labelText, 10.5f, Ui.MUTED);
        // Only the ticket item's label is kept, so renderCardState can relabel it for the pool's
        // ticket mode.
        if (ticket) {
            cardTicketLabel = label;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(this, 5);
        item.addView(label, lp);
        return item;
    }

    private LinearLayout cardPityItem(String labelText, TextView value) {
        LinearLayout item = Ui.row(this);
        item.setGravity(Gravity.CENTER);
        item.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        item.setBackground(Ui.bordered(Color.argb(218, 18, 19, 25), Color.argb(70, 255, 255, 255), 12, this));
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        item.addView(value);
        TextView label = Ui.text(this, labelText, 10, Ui.MUTED);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(this, 4);
        item.addView(label, lp);
        return item;
    }

    private FrameLayout buildCardCandleStage() {
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(Ui.BG);
        // The stage must not clip its children. The effect layer added below uses negative margins
        // to draw outside the stage, while photoClip keeps the photo itself inside the stage
        // bounds.
        stage.setClipChildren(false);
        stage.setClipToPadding(false);
        cardCandlePhoto = new NativeViews.FadingCandleImageView(this);
        NativeViews.bindAsset(cardCandlePhoto, "card_candle_real_v126.jpg");
        cardCandlePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cardCandlePhoto.setAdjustViewBounds(false);
        FrameLayout photoClip = new FrameLayout(this);
        photoClip.setBackgroundColor(Ui.BG);
        photoClip.setClipChildren(true);
        photoClip.setClipToPadding(true);
        photoClip.addView(cardCandlePhoto, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(photoClip, new FrameLayout.LayoutParams(-1, -1));
        cardCandleEffect = new NativeViews.CandleEffectView(this);
        cardCandleEffect.setCandleImage(cardCandlePhoto);
        // The effect layer overflows the stage on every side.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, -1);
        fp.leftMargin = fp.rightMargin = -Ui.dp(this, 58);
        fp.topMargin = -Ui.dp(this, 46);
        fp.bottomMargin = -Ui.dp(this, 72);
        stage.addView(cardCandleEffect, fp);
        cardCandleStage = stage;
        return stage;
    }

    // Stage height: aspect 1.34 of the padded width, capped by screen height and 480dp, at least 350dp.
    private int cardCandleStageHeight() {
        int paddedWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
        int availableHeight = getResources().getDisplayMetrics().heightPixels;
        int aspectCap = Math.round(paddedWidth * 1.34f);
        // At density 1 with a 360x740 screen: padded width 336, aspectCap 450, heightCap max(350,
        // 482) = 482, then min(480, 482, 450) = 450. The 350dp floor applies last, so it wins even
        // when the aspect or screen cap is smaller.
        int heightCap = Math.max(Ui.dp(this, 350), availableHeight - Ui.dp(this, 258));
        return Math.max(
                Ui.dp(this, 350),
                Math.min(Math.min(Ui.dp(this, 480), heightCap), aspectCap)
        );
    }

    private void prepareCardDrawStage() {
        if (cardResultHost != null) {
            cardResultHost.removeAllViews();
            cardResultHost.setVisibility(View.GONE);
        }
        if (cardCandleStage != null) {
            // Cancel any running fade before forcing alpha to 1, or the animation would keep
            // overwriting it.
            cardCandleStage.animate().cancel();
            cardCandleStage.setAlpha(1f);
            cardCandleStage.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = cardCandleStage.getLayoutParams();
            if (lp != null) {
                // The height is recomputed from the current display metrics rather than reusing
                // the value set when the page was built.
                lp.height = cardCandleStageHeight();
                cardCandleStage.setLayoutParams(lp);
            }
        }
        if (cardIntroBlock != null) {
            cardIntroBlock.setVisibility(View.VISIBLE);
        }
        if (cardDrawScroll != null) {
            cardDrawScroll.smoothScrollTo(0, 0);
        }
    }

    private void showCardResultsMode() {
        if (cardIntroBlock != null) {
            cardIntroBlock.setVisibility(View.GONE);
        }
        if (cardCandleStage != null) {
            cardCandleStage.animate().cancel();
            cardCandleStage.setVisibility(View.GONE);
        }
        // Results mode reduces the top padding from 11dp to 8dp. The 116dp bottom padding stays
        // the same.
        if (cardDrawContent != null) {
            cardDrawContent.setPadding(
                    Ui.dp(this, 12),
                    Ui.dp(this, 8),
                    Ui.dp(this, 12),
                    Ui.dp(this, 116)
            );
        }
        if (cardResultHost != null) {
            cardResultHost.setVisibility(View.VISIBLE);
        }
        if (cardDrawScroll != null) {
            // The jump to the top is instant here, while prepareCardDrawStage scrolls there
            // smoothly.
            cardDrawScroll.scrollTo(0, 0);
        }
    }

    private int cardGridTileHeight() {
        int gridWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
        // Three columns with 10dp of gaps in total. At density 1 and width 360: grid 336, tile
        // (336 - 10) / 3 = 108, height 162. The max(1, ...) keeps the width positive on very
        // narrow screens.
        int tileWidth = Math.max(1, (gridWidth - Ui.dp(this, 10)) / 3);
        return Math.round(tileWidth * 1.50f);
    }

    private void leaveCardMenu() {
        if (!cardMenu) {
            return;
        }
        // If the shown page is no longer the one saved on entry, the target is tab 3. Otherwise
        // the tab saved on entry is restored.
        boolean returningFromCardPage = pageBeforeCardMenu != null && currentPage != pageBeforeCardMenu;
        final int targetTab = returningFromCardPage ? 3 : tabBeforeCardMenu;
        cardMenu = false;
        activeTab = targetTab;
        pageBeforeCardMenu = null;
        // The compose orb is shown only for tab 1.
        composeOrb.setVisibility(targetTab == 1 ? View.VISIBLE : View.GONE);
        rebuildPrimaryNavigation(targetTab);
    }

    /**
     * Tabs without their own branch, including 2 and 3, fall back to the home page.
     */
    private void restorePrimaryPage(int tab) {
        if (tab == 0) {
            showHome();
        } else if (tab == 1) {
            showForum(false);
        } else if (tab == 4) {
            showAccount();
        } else if (tab == 5) {
            showNotices();
        } else if (tab == 6) {
            showSettings();
        } else {
            showHome();
        }
    }

    private void loadCardState(final int generation) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.cardState();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drop the result if the page was rebuilt (generation changed), the user
                        // left the card tab, or the views are gone. Any one of these means the
                        // posted result is for views that are no longer current.
                        if (generation != cardPageGeneration || activeTab != 3 || cardDrawStatus == null) {
                            return;
                        }
                        if (result.ok && result.data != null) {
                            // On success, result.data is expected to be a Models.CardState.
                            currentCardState = (Models.CardState) result.data;
                            renderCardState();
                            cardDrawStatus.setText("");
                            cardDrawStatus.setVisibility(View.GONE);
                        } else {
                            cardDrawStatus.setVisibility(View.VISIBLE);
                            // On failure the status line shows the message from the result, and
                            // the buttons keep whatever state they had.
                            cardDrawStatus.setText(result.message);
                        }
                    }
                });
            }
        });
    }

    private Models.CardPool currentCardPool() {
        // Returns null when no state has loaded or the state has no pools. Callers skip rendering
        // in that case.
        if (currentCardState == null || currentCardState.pools.isEmpty()) {
            return null;
        }
        // A null selected key is compared as an empty string.
        String selectedKey = currentCardState.selectedPoolKey == null ? "" : currentCardState.selectedPoolKey;
        for (Models.CardPool pool : currentCardState.pools) {
            if (pool != null && pool.key.equals(selectedKey)) {
                return pool;
            }
        }
        // With no matching key, the first pool becomes the selection, and its key is written back
        // so later calls return the same pool.
        Models.CardPool first = currentCardState.pools.get(0);
        currentCardState.selectedPoolKey = first.key;
        return first;
    }

    private void renderCardState() {
        if (currentCardState == null) {
            return;
        }
        Models.CardPool pool = currentCardPool();
        if (pool == null) {
            return;
        }
        boolean regular = "regular".equals(pool.mode);
        boolean roulette = "roulette".equals(pool.mode);
        // Regular pools draw from the shared regularTickets count. Every other pool uses its own
        // ticket count.
        int normalTickets = regular ? currentCardState.regularTickets : pool.tickets;
        if (cardBalanceValue != null) {
            cardBalanceValue.setText(String.valueOf(currentCardState.balance));
        }
        if (cardTicketValue != null) {
            cardTicketValue.setText(String.valueOf(normalTickets));
        }
        if (cardTicketLabel != null) {
            // The ticket label follows the pool: one text for regular pools, and for others a
            // choice based on ticketMode.
            cardTicketLabel.setText(regular ? "常驻券" : ("exclusive".equals(pool.ticketMode) ? "专属券" : "限定券"));
        }
        if (cardPoolSubtitle != null) {
            cardPoolSubtitle.setText(pool.name);
        }
        if (cardCandleEffect != null) {
            // The candle effect speed comes from the state's flipSpeed on every render.
            cardCandleEffect.setSpeedMs(currentCardState.flipSpeed);
        }
        renderCardPity(pool);

        // Readiness is judged against the ticket count chosen above, so it follows the pool mode.
        boolean singleReady = normalTickets >= pool.singleTicketNeed;
        boolean multiReady = normalTickets >= pool.multiTicketNeed;
        if (cardSingleButton != null) {
            if (roulette) {
                // 大转盘不使用单抽/九抽按钮。
                cardSingleButton.setText("\u5355\u62bd");
                cardSingleButton.setEnabled(false);
            } else if (regular) {
                cardSingleButton.setText(singleReady
                        ? "\u5355\u62bd \u00b7 " + pool.singleTicketNeed + "\u5238"
                        : "\u5355\u62bd \u00b7 " + pool.singleCost + "\u9b3c\u94b1");
                // A regular pool can be drawn with tickets or, failing that, with balance. Either
                // way the button stays disabled while a draw is running.
                cardSingleButton.setEnabled(!cardDrawing && (singleReady || currentCardState.balance >= pool.singleCost));
            } else {
                cardSingleButton.setText("\u5355\u62bd \u00b7 " + pool.singleTicketNeed + ("exclusive".equals(pool.ticketMode) ? "\u4e13\u5c5e\u5238" : "\u9650\u5b9a\u5238"));
                // Non-regular pools accept only tickets, with no balance fallback.
                cardSingleButton.setEnabled(!cardDrawing && singleReady);
            }
        }
        if (cardMultiButton != null) {
            if (roulette) {
                cardMultiButton.setText("\u4e5d\u62bd");
                cardMultiButton.setEnabled(false);
            } else if (regular) {
                cardMultiButton.setText(multiReady
                        ? "\u4e5d\u62bd \u00b7 " + pool.multiTicketNeed + "\u5238"
                        : "\u4e5d\u62bd \u00b7 " + pool.multiCost + "\u9b3c\u94b1");
                cardMultiButton.setEnabled(!cardDrawing && (multiReady || currentCardState.balance >= pool.multiCost));
            } else {
                cardMultiButton.setText("\u4e5d\u62bd \u00b7 " + pool.multiTicketNeed + ("exclusive".equals(pool.ticketMode) ? "\u4e13\u5c5e\u5238" : "\u9650\u5b9a\u5238"));
                cardMultiButton.setEnabled(!cardDrawing && multiReady);
            }
        }
        if (cardPoolButton != null) {
            cardPoolButton.setText("\u5207\u6362\u5361\u6c60 \u00b7 " + pool.name);
            cardPoolButton.setEnabled(!cardDrawing && !currentCardState.pools.isEmpty());
        }
        if (cardExchangeTicketButton != null) {
            cardExchangeTicketButton.setEnabled(!cardDrawing && currentCardState != null && currentCardState.token.length() > 0);
        }
    }

    private void renderCardPity(Models.CardPool pool) {
        if (cardPityHost == null || pool == null) {
            return;
        }
        // Called on every render, so the old pity items are removed and the value fields are
        // rebuilt each time.
        cardPityHost.removeAllViews();
        if ("roulette".equals(pool.mode)) {
            // 大转盘不展示保底容器。
            cardPityHost.setVisibility(View.GONE);
            return;
        }
        cardPityHost.setVisibility(View.VISIBLE);
        // Regular pools show two counters, sPlusRemaining and sRemaining. Other non-roulette pools
        // show only limitedPity.
        if ("regular".equals(pool.mode)) {
            cardSPlusValue = Ui.text(this, String.valueOf(pool.sPlusRemaining), 12.5f, Color.rgb(239, 75, 88));
            cardSValue = Ui.text(this, String.valueOf(pool.sRemaining), 12.5f, Color.rgb(245, 190, 65));
            cardPityHost.addView(
                    cardPityItem("S+\u4fdd\u5e95", cardSPlusValue),
                    new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1)
            );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1);
            lp.leftMargin = Ui.dp(this, 8);
            cardPityHost.addView(cardPityItem("S\u4fdd\u5e95", cardSValue), lp);
        } else {
            // Non-regular pools have no S+ counter. The field is nulled so it never points at a
            // view that was just removed.
            cardSPlusValue = null;
            cardSValue = Ui.text(this, String.valueOf(pool.limitedPity), 12.5f, Color.rgb(245, 190, 65));
            cardPityHost.addView(
                    cardPityItem("\u9650\u5b9aSS\u4fdd\u5e95", cardSValue),
                    new LinearLayout.LayoutParams(-1, Ui.dp(this, 36))
            );
        }
    }

}
