package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Four worker threads run network calls, and results always come back through main.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private int activeTab = 0;
    private ListView list;
    private TextView cardDrawStatus;
    private NativeViews.CandleEffectView cardCandleEffect;
    private LinearLayout cardResultHost;
    private Button cardPoolButton;
    private Button cardSingleButton;
    private Button cardMultiButton;
    private Models.CardState currentCardState;
    /**
     * Async callbacks capture the generation they started with and drop their result when it no
     * longer matches, so replies for a page that has since been rebuilt are ignored.
     */
    private int cardPageGeneration;
    private boolean cardDrawing;
    /**
     * While true, pending flips of other tiles re-post themselves every 90 ms instead of
     * animating. Only the premium reveal callback clears it.
     */
    private boolean cardFlipPaused;

    private void showCardPoolDialog() {
        // The dialog is not opened without pools or during a draw.
        if (currentCardState == null || currentCardState.pools.isEmpty() || cardDrawing) return;
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 18), Ui.dp(this, 17), Ui.dp(this, 18), Ui.dp(this, 17));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 22, this));
        Ui.prepareDialogEnter(panel);
        TextView title = Ui.text(this, "切换卡池", 19, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        for (final Models.CardPool pool : currentCardState.pools) {
            if (pool == null) continue;
            // pool.key must be non-null. The selected pool is marked as highlighted.
            Button choice = Ui.button(this, pool.name, pool.key.equals(currentCardState.selectedPoolKey));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
            params.topMargin = Ui.dp(this, 9);
            panel.addView(choice, params);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The roulette pool is a separate game page
                    if ("roulette".equals(pool.mode)) {
                        Ui.dismissDialog(dialog);
                        rebuildGameNavigation(402);
                        showNativeGame(402);
                        return;
                    }
                    // Switching pools clears the previous draw stage and status before
                    // re-rendering.
                    currentCardState.selectedPoolKey = pool.key;
                    prepareCardDrawStage();
                    if (cardCandleEffect != null) cardCandleEffect.reset();
                    if (cardDrawStatus != null) {
                        cardDrawStatus.setText("");
                        cardDrawStatus.setVisibility(View.GONE);
                    }
                    renderCardState();
                    Ui.dismissDialog(dialog);
                }
            });
        }
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setWindowAnimations(0);
                window.setDimAmount(0.74f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface ignored) {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    // The dialog is 15 dp from each screen edge, capped at 410 dp. On a 360 dp
                    // screen it is 330 dp wide. Height wraps content.
                    int width = getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 30);
                    dialogWindow.setLayout(Math.min(width, Ui.dp(MainActivity.this, 410)), -2);
                }
                Ui.dialogEnter(panel);
                }
            });
        dialog.show();
    }


    private void showLimitedTicketExchangeDialog(int generation) {
        // Exchange needs a token and is blocked while a draw runs.
        if (currentCardState == null || currentCardState.token.length() == 0 || cardDrawing) return;
        final Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 19));
        box.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, this));
        Ui.prepareDialogEnter(box);
        TextView title = Ui.text(this, "兑换限定券", 20, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The price is shown as at least 1 even when the cost is zero or negative. The server
        // still sets the real charge.
        TextView price = Ui.text(this, "1券＝" + Math.max(1, currentCardState.limitedTicketGoldCost) + "黄金", 12, Ui.MUTED);
        price.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        top.addView(price, new LinearLayout.LayoutParams(-2, -2));
        box.addView(top);
        Ui.text(this, "使用黄金兑换，实际单价与扣款由服务端事务确认。", 12, Ui.MUTED).setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 10));
        final EditText input = Ui.input(this, "兑换数量", false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("1");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 49));
        params.topMargin = Ui.dp(this, 18);
        box.addView(input, params);
        final TextView status = Ui.text(this, "", 11.5f, Ui.MUTED);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(status);
        final Button submit = Ui.button(this, "确认兑换", true);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 49));
        buttonParams.topMargin = Ui.dp(this, 10);
        box.addView(submit, buttonParams);
        dialog.setContentView(box);
        prepareCompactDialog(dialog, box);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View ignored) {
                int count;
                // Non-numeric or overflowing input becomes 0, which the range check rejects.
                try { count = Integer.parseInt(input.getText().toString().trim()); } catch (Throwable ignoredError) { count = 0; }
                if (count <= 0 || count > 9999) { status.setText("数量需为 1–9999"); return; }
                submit.setEnabled(false);
                submit.setText("兑换中…");
                // The dialog cannot be cancelled during the request, so the reply can still
                // restore the button or close it.
                dialog.setCancelable(false);
                final int exchangeCount = count;
                // The token is read on the main thread before the worker runs.
                final String requestToken = currentCardState == null ? "" : currentCardState.token;
                io.execute(new Runnable() {
                    @Override public void run() {
                        final ApiClient.Result result = api.exchangeLimitedTickets(exchangeCount, requestToken);
                        main.post(new Runnable() {
                            @Override public void run() {
                                // On a stale page only the dialog is closed, and the state is left
                                // untouched.
                                if (generation != cardPageGeneration) { Ui.dismissDialog(dialog); return; }
                                if (result.ok && result.data != null) {
                                    if (currentCardState != null) {
                                        // The previous ticket count is kept when the reply omits
                                        // the field.
                                        currentCardState.limitedTickets = ((JSONObject) result.data).optInt("limited_tickets", currentCardState.limitedTickets);
                                    }
                                    renderCardState();
                                    Ui.toast(MainActivity.this, ((JSONObject) result.data).optString("message", "兑换成功"));
                                    Ui.dismissDialog(dialog);
                                    // The local count is shown at once, then the full state is
                                    // reloaded from the server.
                                    loadCardState(generation);
                                    return;
                                }
                                // On failure the dialog becomes usable again and shows the server
                                // message.
                                dialog.setCancelable(true);
                                submit.setEnabled(true); submit.setText("确认兑换"); status.setText(result.message);
                            }
                        });
                    }
                });
            }
        });
        dialog.show();
    }
    private void performCardDraw(final int times, final int generation) {
        // Only one draw can run at a time, and a token is required.
        if (cardDrawing || currentCardState == null || currentCardState.token.length() == 0) return;
        final Models.CardPool pool = currentCardPool();
        if (pool == null || "roulette".equals(pool.mode)) return;
        cardDrawing = true;
        prepareCardDrawStage();
        if (cardCandleEffect != null) cardCandleEffect.beginDraw(times);
        renderCardState();
        if (cardSingleButton != null) cardSingleButton.setEnabled(false);
        if (cardMultiButton != null) cardMultiButton.setEnabled(false);
        if (cardPoolButton != null) cardPoolButton.setEnabled(false);
        if (cardDrawStatus != null) { cardDrawStatus.setText(""); cardDrawStatus.setVisibility(View.GONE); }
        // The token is captured now, because the state may change before the worker runs.
        final String token = currentCardState.token;
        io.execute(new Runnable() {
            @Override public void run() {
                final ApiClient.Result result = api.drawCards(times, token, pool.key);
                main.post(new Runnable() {
                    @Override public void run() {
                        // The result is discarded when the page generation has changed or the user
                        // has left tab 3, so stale draws never touch the current state.
                        if (generation != cardPageGeneration || activeTab != 3) return;
                        cardDrawing = false;
                        if (result.ok && result.data != null) {
                            Models.CardDraw draw = (Models.CardDraw) result.data;
                            // Each draw returns a fresh token, and the next draw or exchange must
                            // send it.
                            currentCardState.token = draw.token;
                            currentCardState.balance = draw.balance;
                            currentCardState.regularTickets = draw.regularTickets;
                            // Exclusive pools keep their own ticket count, so the shared
                            // limited-ticket total is left as it was.
                            if (!"exclusive".equals(pool.ticketMode)) currentCardState.limitedTickets = draw.limitedTickets;
                            currentCardState.sPlusRemaining = draw.sPlusRemaining;
                            currentCardState.sRemaining = draw.sRemaining;
                            // The pool is looked up again because the selection may have changed.
                            // Regular pools track regular tickets and S counters, and every other
                            // mode tracks limited tickets and pity.
                            Models.CardPool currentPool = currentCardPool();
                            if (currentPool != null) {
                                if ("regular".equals(currentPool.mode)) {
                                    currentPool.tickets = draw.regularTickets;
                                    currentPool.sPlusRemaining = draw.sPlusRemaining;
                                    currentPool.sRemaining = draw.sRemaining;
                                } else {
                                    currentPool.tickets = draw.limitedTickets;
                                    currentPool.limitedPity = draw.limitedPity;
                                }
                            }
                            renderCardState();
                            if (cardDrawStatus != null) {
                                cardDrawStatus.setText("");
                                cardDrawStatus.setVisibility(View.GONE);
                            }
                            boolean premium = containsSPlusOrAbove(draw.cards);
                            // S+/SS/X results are revealed after a shorter wait
                            if (cardCandleEffect != null) cardCandleEffect.completeDraw(premium);
                            final List<Models.CardItem> drawnCards = draw.cards;
                            long revealDelay = premium ? 1220L : 1880L;
                            main.postDelayed(new Runnable() {
                                @Override public void run() {
                                    // The reveal fires well after the reply, so generation and tab
                                    // are checked again before the cards are drawn.
                                    if (generation == cardPageGeneration && activeTab == 3) renderCardResults(drawnCards);
                                }
                            }, revealDelay);
                            return;
                        }
                        // On failure the candle effect is cancelled, the error is shown and the
                        // state is reloaded from the server.
                        if (cardCandleEffect != null) cardCandleEffect.cancelDraw();
                        renderCardState();
                        if (cardDrawStatus != null) { cardDrawStatus.setText(result.message); cardDrawStatus.setVisibility(View.VISIBLE); }
                        loadCardState(generation);
                    }
                });
            }
        });
    }

    /**
     * Case-insensitive match. A null list or null cards count as not premium. Plain S is not
     * included here, unlike isHighRarity.
     */
    private boolean containsSPlusOrAbove(List<Models.CardItem> cards) {
        if (cards == null) return false;
        for (Models.CardItem card : cards) {
            String rarity = card == null || card.rarity == null ? "" : card.rarity.toUpperCase(Locale.US);
            if ("S+".equals(rarity) || "SS".equals(rarity) || "X".equals(rarity)) return true;
        }
        return false;
    }

    /**
     * One card is shown large and centered, and more cards go in rows of three. A short last row
     * is padded with spacers so all tiles keep equal width.
     */
    private void renderCardResults(List<Models.CardItem> cards) {
        if (cardResultHost == null) return;
        cardResultHost.removeAllViews();
        if (cards == null || cards.isEmpty()) {
            showCardResultsMode();
            cardResultHost.addView(emptyText("没有返回卡牌"));
            return;
        }
        showCardResultsMode();
        cardResultHost.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 6));
        final int tileHeight = cardGridTileHeight();
        if (cards.size() == 1) {
            LinearLayout center = Ui.row(this);
            center.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            center.setClipChildren(false);
            center.setClipToPadding(false);
            int availableWidth = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
            // Width is the smaller of 210 dp and 56% of the screen minus 24 dp, with a 3:2 height.
            // At 1080 px and density 3: available 1008, 1008·0.56 ≈ 564 < 630, so 564×846 px.
            int width = Math.min(Ui.dp(this, 210), Math.round(availableWidth * 0.56f));
            int height = Math.round(width * 1.50f);
            center.addView(cardResultView(cards.get(0), 0), new LinearLayout.LayoutParams(width, height));
            cardResultHost.addView(center);
            return;
        }
        for (int start = 0; start < cards.size(); start += 3) {
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.TOP);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            for (int column = 0; column < 3; column += 1) {
                int index = start + column;
                if (index >= cards.size()) {
                    View spacer = new View(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, tileHeight, 1);
                    if (column > 0) params.leftMargin = Ui.dp(this, 5);
                    row.addView(spacer, params);
                    continue;
                }
                View tile = cardResultView(cards.get(index), index);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    tileHeight,
                    1
                );
                if (column > 0) params.leftMargin = Ui.dp(this, 5);
                row.addView(tile, params);
            }
            cardResultHost.addView(row);
            // The gap goes only between rows, never after the last one.
            if (start + 3 < cards.size()) cardResultHost.addView(Ui.spacer(this, 5));
        }
    }

    private View cardResultView(final Models.CardItem card, int index) {
        NativeViews.RarityFrameLayout shell = new NativeViews.RarityFrameLayout(this);
        shell.setClipChildren(false);
        shell.setClipToPadding(false);
        shell.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
        int rarityColor = cardRarityColor(card.rarity);
        shell.setRarity(card.rarity);
        // Camera distance scales with density so the 3D rotation distorts the same amount on every
        // screen.
        shell.setCameraDistance(getResources().getDisplayMetrics().density * 8000f);
        shell.setElevation(Ui.dp(this, isHighRarity(card.rarity) ? 9 : 2));

        NativeViews.RoundedImageView back = new NativeViews.RoundedImageView(this, 10);
        NativeViews.bindAsset(back, "card_back.jpg");
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        shell.addView(back, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout front = new FrameLayout(this);
        // The front stays hidden until the flip passes 90 degrees.
        front.setVisibility(View.INVISIBLE);
        front.setBackgroundColor(Ui.CARD_3);
        NativeViews.VectorIconView fire = new NativeViews.VectorIconView(this, "fire");
        fire.setIconColor(Color.argb(180, Color.red(rarityColor), Color.green(rarityColor), Color.blue(rarityColor)));
        front.addView(fire, new FrameLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26), Gravity.CENTER));
        NativeViews.CardMediaView media = new NativeViews.CardMediaView(this, 10);
        media.bind(card.image, card.mediaType, card.animated, 720, true);
        front.addView(media, new FrameLayout.LayoutParams(-1, -1));
        shell.addView(front, new FrameLayout.LayoutParams(-1, -1));
        shell.setContentDescription(card.name + "，" + card.rarity + "级卡牌");
        // Tap-to-open is attached only when there is an image to show, and card.image must be
        // non-null.
        if (card.image.length() > 0) {
            shell.setOnTouchListener(NativeViews.pressScale(0.98f));
            shell.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) {
                openCardMedia(card);
            }});
        }
        startCardFlip(shell, back, front, card, index);
        return shell;
    }

    private void startCardFlip(final View shell, final View back, final View front, final Models.CardItem card, int index) {
        // A null card counts as non-premium and is flipped normally.
        final boolean premium = isHighRarity(card == null ? "C" : card.rarity);
        // Flip speed is clamped to 120–2400 ms, with 480 when no state exists. At 480: firstHalf =
        // round(182.4) = 182, secondHalf = 298, stagger = 80, baseDelay = 120, so the tile at
        // index 2 starts after 120 + 2·80 = 280 ms.
        int speed = Math.max(120, Math.min(2400, currentCardState == null ? 480 : currentCardState.flipSpeed));
        final long firstHalf = Math.max(70, Math.round(speed * 0.38f));
        final long secondHalf = Math.max(85, speed - firstHalf);
        final long lift = Math.max(105, Math.min(260, speed / 3));
        final long sink = Math.max(135, Math.min(340, speed / 2));
        long stagger = Math.max(34, Math.min(108, speed / 6));
        final long baseDelay = Math.max(75, Math.min(240, speed / 4));
        // The index is capped at 8, so tiles from the ninth on all start together instead of
        // waiting ever longer.
        long delay = baseDelay + (long) Math.min(index, 8) * stagger;
        // The hardware layer is used only while rotating and is released when the flip or reveal
        // ends.
        shell.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        shell.setRotationX(-3.5f);
        shell.setTranslationZ(Ui.dp(this, premium ? 12 : 5));
        shell.postDelayed(new Runnable() { @Override public void run() {
            // A tile detached before its delay runs is skipped.
            if (shell.getWindowToken() == null) return;
            // Wait while a reveal overlay is showing
            if (cardFlipPaused) { shell.postDelayed(this, 90); return; }
            if (premium) {
                // Premium cards skip the flip animation. This sets the shared pause flag so every
                // other tile's pending flip waits, and the overlay's callback shows the front
                // directly and clears the flag. If the callback never runs, the remaining tiles
                // never flip.
                cardFlipPaused = true;
                showCardRevealOverlay(card, shell, new Runnable() { @Override public void run() {
                    back.setVisibility(View.INVISIBLE);
                    front.setVisibility(View.VISIBLE);
                    shell.setRotationY(0f);
                    shell.setRotationX(0f);
                    shell.setScaleX(1f);
                    shell.setScaleY(1f);
                    shell.setTranslationZ(Ui.dp(MainActivity.this, 14));
                    shell.setLayerType(View.LAYER_TYPE_NONE, null);
                    cardFlipPaused = false;
                }}, true);
                return;
            }
            // Cancelling first keeps a leftover animation from fighting the new one.
            shell.animate().cancel();
            shell.animate()
                .rotationY(90f)
                .rotationX(5f)
                .scaleX(0.955f)
                .scaleY(0.955f)
                .translationZ(Ui.dp(MainActivity.this, premium ? 22 : 10))
                .setDuration(firstHalf)
                .setInterpolator(new AccelerateInterpolator(1.55f))
                .withEndAction(new Runnable() { @Override public void run() {
                back.setVisibility(View.INVISIBLE);
                front.setVisibility(View.VISIBLE);
                // The second half starts edge-on from the opposite side, so the front appears to
                // continue the same turn.
                shell.setRotationY(-90f);
                shell.setRotationX(-4f);
                shell.animate()
                    .rotationY(0f)
                    .rotationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(Ui.dp(MainActivity.this, premium ? 14 : 4))
                    .setDuration(secondHalf)
                    .setInterpolator(new DecelerateInterpolator(1.7f))
                    .withEndAction(new Runnable() { @Override public void run() {
                        shell.setLayerType(View.LAYER_TYPE_NONE, null);
                    }})
                    .start();
                }})
                .start();
        }}, delay);
    }

    /**
     * Case-insensitive. Includes plain S, so S cards get the overlay reveal but the longer result
     * wait.
     */
    private boolean isHighRarity(String rarity) {
        String value = rarity == null ? "" : rarity.toUpperCase(Locale.US);
        return "S".equals(value) || "S+".equals(value) || "SS".equals(value) || "X".equals(value);
    }

}
