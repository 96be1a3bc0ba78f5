package com.meldavio.ly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView homeIdText;
    private TextView homeClockText;
    private String homeGreetingName = "";
    /**
     * Background work such as the profile request runs on these four threads, and results are
     * posted back through main.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private View currentPage;
    private int activeTab = 0;
    private int tabBeforeAssetMenu = 0;
    private View pageBeforeAssetMenu;
    private ApiClient api;
    private boolean assetMenu;
    private int assetPageGeneration;
    private Dialog cardFlipDialog;
    private boolean cardFlipPaused;
    private View composeOrb;

    /**
     * Returns -1 and opens LoginActivity when logged out, without touching navigation state.
     * Otherwise it returns a fresh generation number for the new screen.
     */
    private int beginNativeAssetPage(int tab) {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return -1;
        }
        // The tab and page to return to are saved only when assetMenu is false. Moving between
        // asset pages therefore keeps the page that was open before the asset menu.
        if (!assetMenu) {
            tabBeforeAssetMenu = activeTab;
            pageBeforeAssetMenu = currentPage;
            rebuildAssetNavigation(tab);
        }
        // The active tab becomes 2 whatever tab number was passed in. The tab argument only picks
        // the highlighted navigation entry.
        activeTab = 2;
        composeOrb.setVisibility(View.GONE);
        updateNavigationSelection(tab, true);
        // The counter is pre-incremented, so the first page gets 1 and a real generation is never
        // negative. Callers treat any negative value as "not logged in, do nothing".
        return ++assetPageGeneration;
    }

    private void showNativeWallet() {
        // Tab 200 marks the wallet entry in the asset navigation.
        int generation = beginNativeAssetPage(200);
        if (generation < 0) {
            return;
        }
        NativeWalletScreen screen = new NativeWalletScreen(generation);
        // The page is built and attached before loading, so the loaders have views to fill.
        // loadCached runs before load, so cached content is in place first.
        replacePage(screen.build());
        screen.loadCached();
        screen.load();
    }

    private void showNativeTasks() {
        int generation = beginNativeAssetPage(201);
        if (generation < 0) {
            return;
        }
        NativeTaskScreen screen = new NativeTaskScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeAsset(String path, String title, int tab) {
        int generation = beginNativeAssetPage(tab);
        if (generation < 0) {
            return;
        }
        NativeAssetScreen screen = new NativeAssetScreen(generation, path, title, tab);
        replacePage(screen.build());
        screen.loadCached();
        screen.load();
    }

    private LinearLayout assetPanel() {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13));
        panel.setBackground(
                Ui.bordered(Color.rgb(16, 17, 23), Color.argb(76, 255, 255, 255), 17, this));
        return panel;
    }

    private LinearLayout.LayoutParams spacedPanelParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, 9);
        return params;
    }

    private void showNativeScratch() {
        int generation = beginNativeCardPage(103);
        if (generation < 0) {
            return;
        }
        NativeScratchScreen screen = new NativeScratchScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeSynthesis() {
        int generation = beginNativeCardPage(104);
        if (generation < 0) {
            return;
        }
        NativeSynthesisScreen screen = new NativeSynthesisScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeDecompose() {
        int generation = beginNativeCardPage(105);
        if (generation < 0) {
            return;
        }
        NativeDecomposeScreen screen = new NativeDecomposeScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeSkinShop() {
        int generation = beginNativeCardPage(106);
        if (generation < 0) {
            return;
        }
        NativeSkinShopScreen screen = new NativeSkinShopScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private void showNativeShardShop() {
        int generation = beginNativeCardPage(107);
        if (generation < 0) {
            return;
        }
        NativeShardShopScreen screen = new NativeShardShopScreen(generation);
        replacePage(screen.build());
        screen.load();
    }

    private LinearLayout shopBalanceBox(TextView balance) {
        LinearLayout box = Ui.row(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        box.setBackground(
                Ui.bordered(Color.rgb(18, 19, 25), Color.argb(82, 255, 255, 255), 14, this));
        balance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(balance);
        TextView label = Ui.text(this, "灵异碎片", 11f, Ui.MUTED);
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = Ui.dp(this, 7);
        box.addView(label, labelParams);
        return box;
    }

    private LinearLayout shopPanel() {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13), Ui.dp(this, 13));
        panel.setBackground(
                Ui.bordered(Color.rgb(16, 17, 23), Color.argb(78, 255, 255, 255), 17, this));
        return panel;
    }

    private void showSkinReward(Models.SkinShopPreview skin, String actionText) {
        if (skin == null) {
            return;
        }
        Models.CardItem card = new Models.CardItem();
        card.id = skin.cardId;
        card.name = skin.cardName + " · " + skin.name;
        // "普通" maps to C and "稀有" maps to A. Any other grade, including null, maps to S+.
        card.rarity = "普通".equals(skin.grade) ? "C" : "稀有".equals(skin.grade) ? "A" : "S+";
        card.image = skin.image;
        card.mediaType = skin.mediaType;
        card.animated = skin.animated;
        showObtainedCard(card, actionText);
    }

    /**
     * This always shows the card with no target, so closing collapses it in place to 0.18 scale.
     * No callback is passed and the flip queue is not released.
     */
    private void showObtainedCard(Models.CardItem card, String actionText) {
        showCardRevealOverlay(card, null, null, false);
    }

    /**
     * A null card returns before any dialog exists, so afterClose never runs and cardFlipPaused is
     * left as it was.
     */
    private void showCardRevealOverlay(
            Models.CardItem card, View target, Runnable afterClose, boolean releaseHomeFlipQueue) {
        if (card == null) {
            return;
        }
        Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // The card is 262dp wide unless the screen leaves less than that after 64dp of margin. On
        // a 300dp-wide screen it is 236dp. Height is always 1.5x width, so 262dp becomes 393dp.
        final int cardWidth = Math.min(Ui.dp(this, 262), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 64));

        NativeViews.RarityFrameLayout cardHost = new NativeViews.RarityFrameLayout(this);
        cardHost.setRarity(card.rarity);
        cardHost.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
        // Scaling camera distance by density keeps the perspective of the 90-degree flip similar
        // across screen densities.
        cardHost.setCameraDistance(getResources().getDisplayMetrics().density * 9000f);
        cardHost.setElevation(Ui.dp(this, 26));
        // The hardware layer is only for the animations and is released in onDismiss.
        cardHost.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        final NativeViews.RoundedImageView back = new NativeViews.RoundedImageView(this, 13);
        NativeViews.bindAsset(back, "card_back.jpg");
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cardHost.addView(back, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final FrameLayout front = new FrameLayout(this);
        // The front stays invisible until the flip midpoint swaps it with the back.
        front.setVisibility(View.INVISIBLE);
        NativeViews.CardMediaView media = new NativeViews.CardMediaView(this, 13);
        media.bind(card.image, card.mediaType, card.animated, 960, true);
        front.addView(media, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cardHost.addView(front, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(cardHost, new FrameLayout.LayoutParams(
                cardWidth, Math.round(cardWidth * 1.5f), Gravity.CENTER));

        // A one-element array lets the anonymous listener set a flag. Root and cardHost share this
        // listener, so the flag keeps a second tap from starting another collapse.
        final boolean[] closed = {false};
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closed[0]) {
                    return;
                }
                closed[0] = true;
                // Cancelling drops any pending withEndAction of the reveal, so no later flip stage
                // starts once closing has begun. If the user taps before the swap, the front is
                // never shown.
                cardHost.animate().cancel();
                float translationX = 0f;
                float translationY = 0f;
                float collapsedScale = 0.18f;
                // Shrink back towards the target view when it is on screen and laid out.
                if (target != null
                        && target.isShown()
                        && target.getWidth() > 0
                        && target.getHeight() > 0
                        && cardHost.getWidth() > 0
                        && cardHost.getHeight() > 0) {
                    int[] targetLocation = new int[2];
                    int[] cardLocation = new int[2];
                    target.getLocationOnScreen(targetLocation);
                    cardHost.getLocationOnScreen(cardLocation);
                    float targetX = targetLocation[0] + target.getWidth() * 0.5f;
                    float targetY = targetLocation[1] + target.getHeight() * 0.5f;
                    float cardX = cardLocation[0] + cardHost.getWidth() * 0.5f;
                    float cardY = cardLocation[1] + cardHost.getHeight() * 0.5f;
                    translationX = targetX - cardX;
                    translationY = targetY - cardY;
                    // The card shrinks to the smaller of the two size ratios, floored at 0.08. For
                    // example, a 48x48 target and a 262x393 card give min(0.183, 0.122) = 0.122.
                    collapsedScale = Math.max(0.08f,
                            Math.min(target.getWidth() / (float) cardHost.getWidth(),
                                    target.getHeight() / (float) cardHost.getHeight()));
                }
                cardHost.animate()
                        .translationX(translationX)
                        .translationY(translationY)
                        .scaleX(collapsedScale)
                        .scaleY(collapsedScale)
                        .alpha(0.08f)
                        .rotationX(0f)
                        .rotationY(0f)
                        .setDuration(380)
                        .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        })
                        .start();
            }
        };
        root.setOnClickListener(close);
        cardHost.setOnClickListener(close);
        dialog.setContentView(root);
        // Outside taps are not allowed to cancel the dialog. Taps land on root's listener instead,
        // which plays the collapse before dismissing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ignored) {
                cardHost.animate().cancel();
                cardHost.setLayerType(View.LAYER_TYPE_NONE, null);
                // Clears the field only if it still points at this dialog, so a newer overlay
                // shown meanwhile keeps its reference.
                if (cardFlipDialog == dialog) {
                    cardFlipDialog = null;
                }
                // afterClose takes precedence. When it is given, cardFlipPaused is not reset here
                // even if releaseHomeFlipQueue is true.
                if (afterClose != null) {
                    afterClose.run();
                } else if (releaseHomeFlipQueue) {
                    cardFlipPaused = false;
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With no window animation, the card's own animation is the only entry effect.
            window.setWindowAnimations(0);
            window.setDimAmount(0.88f);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        cardFlipDialog = dialog;
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            // The window is stretched to full screen so root covers the dimmed area and receives
            // taps anywhere.
            shownWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Fade in the card back, then flip it around the Y axis to reveal the front.
        cardHost.setScaleX(0.76f);
        cardHost.setScaleY(0.76f);
        cardHost.setRotationY(0f);
        cardHost.setRotationX(-3f);
        cardHost.setAlpha(0f);
        // The whole reveal takes 330 + 190 + 285 = 805 ms. Each stage starts only from the
        // previous stage's end action.
        cardHost.animate()
                .alpha(1f)
                .scaleX(1.08f)
                .scaleY(1.08f)
                .rotationX(0f)
                .setDuration(330)
                .setInterpolator(new DecelerateInterpolator(2f))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        cardHost.animate()
                                .rotationY(90f)
                                .scaleX(1.02f)
                                .scaleY(1.02f)
                                .setDuration(190)
                                .setInterpolator(new AccelerateInterpolator(1.55f))
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The faces are swapped at 90 degrees, when the card is
                                        // edge-on, so the change is not seen. Restarting from -90
                                        // keeps the turn going in the same direction.
                                        back.setVisibility(View.INVISIBLE);
                                        front.setVisibility(View.VISIBLE);
                                        cardHost.setRotationY(-90f);
                                        cardHost.animate()
                                                .rotationY(0f)
                                                .scaleX(1.08f)
                                                .scaleY(1.08f)
                                                .setDuration(285)
                                                .setInterpolator(new DecelerateInterpolator(1.85f))
                                                .start();
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }

    /**
     * NaN and infinity print as "0". Values within 0.005 of a whole number print without decimals,
     * so 3.004 gives "3" and 2.5 gives "2.50". Locale.US keeps the decimal separator a dot.
     */
    private String formatAmount(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return "0";
        }
        long rounded = Math.round(amount);
        if (Math.abs(amount - rounded) < 0.005d) {
            return String.valueOf(rounded);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Matching ignores case, so "s+" counts as S+. Null and unknown codes fall back to Ui.TEXT.
     */
    private int cardRarityColor(String rarity) {
        String value = rarity == null ? "" : rarity.toUpperCase(Locale.US);
        if ("C".equals(value)) {
            return Color.rgb(76, 205, 143);
        }
        if ("B".equals(value)) {
            return Color.rgb(92, 163, 255);
        }
        if ("A".equals(value)) {
            return Color.rgb(176, 112, 255);
        }
        if ("S".equals(value)) {
            return Color.rgb(245, 190, 65);
        }
        if ("S+".equals(value)) {
            return Color.rgb(239, 75, 88);
        }
        if ("X".equals(value)) {
            return Color.rgb(70, 238, 207);
        }
        if ("SS".equals(value)) {
            return Color.WHITE;
        }
        return Ui.TEXT;
    }

    private void showHome() {
        setActiveTab(0);

        FrameLayout home = new FrameLayout(this);
        home.setBackgroundColor(Ui.BG);
        home.setClipChildren(true);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.home_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setAlpha(0.72f);
        home.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View artworkScrim = new View(this);
        artworkScrim.setBackgroundColor(Color.argb(0, 0, 0, 0));
        home.addView(artworkScrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout ghostBtn = new FrameLayout(this);
        ghostBtn.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        NativeViews.VectorIconView ghostIcon = new NativeViews.VectorIconView(this, "fire");
        ghostIcon.setIconColor(Ui.TEXT);
        ghostBtn.addView(ghostIcon, new FrameLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23), Gravity.CENTER));
        ghostBtn.setContentDescription("厉鬼图鉴");
        ghostBtn.setOnTouchListener(NativeViews.pressScale(0.88f));
        ghostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGhostArchive();
            }
        });
        FrameLayout.LayoutParams ghostParams = new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.TOP | Gravity.END);
        ghostParams.rightMargin = Ui.dp(this, 18);
        ghostParams.topMargin = Ui.dp(this, 18);
        home.addView(ghostBtn, ghostParams);

        ImageView logoutBtn = new ImageView(this);
        logoutBtn.setImageResource(R.drawable.ic_logout);
        logoutBtn.setScaleType(ImageView.ScaleType.CENTER);
        logoutBtn.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        logoutBtn.setContentDescription("退出登录");
        logoutBtn.setOnTouchListener(NativeViews.pressScale(0.88f));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this, Ui.dialogTheme())
                        .setTitle("退出登录")
                        .setMessage("确认退出当前账号吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                api.logout();
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                finish();
                            }
                        })
                        .show();
            }
        });
        FrameLayout.LayoutParams logoutParams = new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.TOP | Gravity.END);
        logoutParams.rightMargin = Ui.dp(this, 18);
        logoutParams.topMargin = Ui.dp(this, 18);

        LinearLayout content = Ui.row(this);
        // Forcing left-to-right keeps the clock at the left edge under right-to-left locales.
        content.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        content.setGravity(Gravity.TOP);

        homeClockText = Ui.text(this, formatHomeClock(), 60f, Ui.TEXT);
        homeClockText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        homeClockText.setGravity(Gravity.START);
        homeClockText.setLetterSpacing(0.055f);
        // Multi-line mode is needed for the newlines in the clock text.
        homeClockText.setSingleLine(false);
        content.addView(homeClockText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        content.addView(Ui.spacer(this, 10));
        // Newlines stack the characters to form vertical text.
        TextView forumText = Ui.text(this, "驭\n鬼\n者\n论\n坛", 16f, Ui.TEXT);
        forumText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        forumText.setVisibility(View.VISIBLE);
        forumText.setGravity(Gravity.CENTER);
        forumText.setLetterSpacing(0.04f);
        content.addView(forumText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        homeIdText = Ui.text(this, "恭喜你进入论坛", 13f, Color.argb(190, 236, 237, 242));
        TextView idText = homeIdText;
        idText.setGravity(Gravity.CENTER);
        // The greeting starts hidden, but refreshHomeId still writes to it.
        idText.setVisibility(View.GONE);
        idText.setSingleLine(true);
        idText.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        idParams.topMargin = Ui.dp(this, 16);
        content.addView(homeIdText, idParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        contentParams.leftMargin = Ui.dp(this, 24);
        contentParams.topMargin = Ui.dp(this, 18);
        home.addView(content, contentParams);
        Ui.enter(content, 0);

        replacePage(home);
        startHomeClock();
        refreshHomeId();
    }

    private String formatHomeClock() {
        // Hours, minutes and seconds go on separate lines, so 09:05:07 shows as "09", "05", "07"
        // stacked.
        return new SimpleDateFormat("HH\nmm\nss", Locale.CHINA).format(new Date());
    }

    /**
     * Removing pending callbacks first means repeated showHome calls do not stack tickers. The
     * first tick runs at once.
     */
    private void startHomeClock() {
        main.removeCallbacks(homeClockTicker);
        homeClockTicker.run();
    }

    private void stopHomeClock() {
        main.removeCallbacks(homeClockTicker);
        // Clearing the view reference stops later updates from touching a page that is no longer
        // shown.
        homeClockText = null;
    }

    /**
     * Does nothing once the home text view is cleared. A cached name skips the network call. A
     * failed or null profile leaves the name empty, so the next call asks again.
     */
    private void refreshHomeId() {
        if (homeIdText == null) {
            return;
        }
        if (!api.isLoggedIn()) {
            homeIdText.setText("恭喜你进入驭鬼者论坛");
            return;
        }
        if (homeGreetingName.length() > 0) {
            homeIdText.setText("恭喜你进入论坛 · " + homeGreetingName);
            return;
        }
        // The profile request runs on the io pool, and the text is updated only through the
        // main-thread handler.
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.profile();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the user has left the home tab or the clock was
                        // stopped while the request ran.
                        if (activeTab != 0 || homeIdText == null) {
                            return;
                        }
                        if (result.ok && result.data != null) {
                            homeGreetingName = ((Models.User) result.data).username;
                            homeIdText.setText("恭喜你进入论坛 · " + homeGreetingName);
                        }
                    }
                });
            }
        });
    }
}
