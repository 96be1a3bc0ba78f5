package com.meldavio.ly;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {

    final class NativeAssetScreen {
        private final LinearLayout host;
        private Models.AssetState state;
        private String shopFilter = "home";
        private String marketFilter = "home";
        String bankFilter = "overview";
        private boolean busy;

        /**
         * The private constructor limits subclasses to code inside MainActivity. Every use here
         * sets a filter field and then calls render().
         */
        abstract class AssetTabListener {
            private AssetTabListener() {}

            abstract void select(String value);
        }

        /**
         * Builds the shop header and tabs from shopFilter. Only "home", "color" and "custom" add
         * further content in this method. Reads state, so state must be set before the method is
         * called.
         */
        private void addShopControls() {
            LinearLayout shopHero = Ui.column(MainActivity.this);
            shopHero.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15));
            shopHero.setBackground(Ui.bordered(Color.rgb(18, 17, 24), Color.argb(130, 154, 112, 211), 20, MainActivity.this));
            LinearLayout shopTop = Ui.row(MainActivity.this);
            LinearLayout shopTitleWrap = Ui.column(MainActivity.this);
            TextView shopEyebrow = Ui.text(MainActivity.this, "IDENTITY BOUTIQUE", 9, Color.rgb(188, 158, 226));
            shopEyebrow.setLetterSpacing(0.12f);
            shopTitleWrap.addView(shopEyebrow);
            TextView shopTitle = Ui.text(MainActivity.this, "灵异身份商店", 18, Ui.TEXT);
            shopTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            shopTitle.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
            shopTitleWrap.addView(shopTitle);
            shopTop.addView(shopTitleWrap, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView shopPoints = Ui.text(MainActivity.this, formatAmount(state.points) + " 鬼钱", 14, Color.rgb(231, 205, 145));
            shopPoints.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            shopTop.addView(shopPoints);
            shopHero.addView(shopTop);
            host.addView(shopHero);
            addAssetTabs(new String[] {"home", "title", "custom", "frame", "color"}, new String[] {"概览", "称号", "自定义", "头像框", "昵称色"}, shopFilter, new AssetTabListener() {
                @Override
                void select(String value) {
                    shopFilter = value;
                    render();
                }
            });
            // Entry cards offer the same navigation as the tabs: each one sets shopFilter to a tab
            // value and calls render().
            if ("home".equals(shopFilter)) {
                addEntryCard(R.drawable.ic_shop_title, "称号馆", "购买稀有称号，并立即同步到社区身份", "进入", Color.rgb(139, 96, 201), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "title"; render(); } });
                addEntryCard(R.drawable.ic_shop_custom, "自定义称号", "生成专属称号并使用网站同款三种样式", "定制", Color.rgb(159, 111, 131), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "custom"; render(); } });
                addEntryCard(R.drawable.ic_shop_frame, "头像框陈列室", "为头像装备动态感更强的身份边框", "进入", Color.rgb(68, 143, 205), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "frame"; render(); } });
                addEntryCard(R.drawable.ic_shop_color, "昵称配色工坊", "切换昵称颜色，帖子与评论全站互通", state.colorPrice + " 鬼钱", Color.rgb(203, 75, 119), new View.OnClickListener() { @Override public void onClick(View ignored) { shopFilter = "color"; render(); } });
            } else if ("color".equals(shopFilter)) addNicknameColorPanel();
            else if ("custom".equals(shopFilter)) addCustomTitlePanel();
        }

        /**
         * Builds the market header, balances and tabs. The metric rows and entry cards appear only
         * when marketFilter is "home".
         */
        private void addMarketControls() {
            LinearLayout marketHero = Ui.column(MainActivity.this);
            marketHero.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 15));
            marketHero.setBackground(Ui.bordered(Color.rgb(15, 16, 20), Color.argb(84, 255, 255, 255), 16, MainActivity.this));
            TextView marketEyebrow = Ui.text(MainActivity.this, "MARKET TERMINAL", 9, Color.rgb(178, 180, 189));
            marketEyebrow.setLetterSpacing(0.13f);
            marketHero.addView(marketEyebrow);
            TextView marketTitle = Ui.text(MainActivity.this, "灵异交易市场", 19, Ui.TEXT);
            marketTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            marketTitle.setPadding(0, Ui.dp(MainActivity.this, 4), 0, Ui.dp(MainActivity.this, 12));
            marketHero.addView(marketTitle);
            LinearLayout marketBalances = Ui.row(MainActivity.this);
            // Width 0 with weight 1 splits the row into equal columns. Only the later columns get
            // a left margin, so the gaps stay between cells and not at the edges.
            marketBalances.addView(marketBalance("鬼钱", formatAmount(state.points)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 54), 1));
            LinearLayout.LayoutParams balanceGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 54), 1);
            balanceGap.leftMargin = Ui.dp(MainActivity.this, 6);
            marketBalances.addView(marketBalance("黄金", formatDecimalCompact(state.goldBalance)), balanceGap);
            LinearLayout.LayoutParams balanceGap2 = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 54), 1);
            balanceGap2.leftMargin = Ui.dp(MainActivity.this, 6);
            marketBalances.addView(marketBalance("白银", formatDecimalCompact(state.silverBalance)), balanceGap2);
            marketHero.addView(marketBalances);
            host.addView(marketHero);
            addAssetTabs(new String[] {"home", "trend", "fixed", "auction", "inventory"}, new String[] {"总览", "行情", "交易", "拍卖", "挂牌"}, marketFilter, new AssetTabListener() {
                @Override
                void select(String value) {
                    marketFilter = value;
                    render();
                }
            });
            if ("home".equals(marketFilter)) {
                LinearLayout stats = Ui.row(MainActivity.this);
                stats.addView(marketMetric("在售", state.marketActive), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1));
                LinearLayout.LayoutParams statGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1);
                statGap.leftMargin = Ui.dp(MainActivity.this, 7);
                stats.addView(marketMetric("卡牌", state.marketCards), statGap);
                host.addView(stats, spacedPanelParams());
                LinearLayout statsSecond = Ui.row(MainActivity.this);
                statsSecond.addView(marketMetric("拍卖", state.marketAuctions), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1));
                LinearLayout.LayoutParams secondGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 66), 1);
                secondGap.leftMargin = Ui.dp(MainActivity.this, 7);
                statsSecond.addView(marketMetric("累计成交", state.marketSold), secondGap);
                host.addView(statsSecond, spacedPanelParams());
                addEntryCard(R.drawable.ic_market_trend, "行情中心", "查看成交均价与成交笔数", "查看行情", Color.rgb(54, 174, 180), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "trend"; render(); } });
                addEntryCard(R.drawable.ic_market_trade, "一口价交易", "浏览当前挂单，确认后即时交割", "开始交易", Color.rgb(71, 135, 203), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "fixed"; render(); } });
                addEntryCard(R.drawable.ic_market_auction, "限时拍卖", "连续出价，可选择拍卖一口价买断", "参与竞拍", Color.rgb(179, 93, 203), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "auction"; render(); } });
                addEntryCard(R.drawable.ic_market_listing, "挂牌出售", "从卡册库存选择卡牌、币种与价格", "创建挂单", Color.rgb(200, 124, 65), new View.OnClickListener() { @Override public void onClick(View ignored) { marketFilter = "inventory"; render(); } });
            }
        }

        /**
         * Builds the bank overview from state. It must be non-null here, along with
         * state.loanMessage, which is read with length().
         */
        private void addBankControls() {
            LinearLayout hero = Ui.column(MainActivity.this);
            hero.setPadding(Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17));
            hero.setBackground(Ui.bordered(Color.rgb(21, 18, 14), Color.argb(150, 213, 171, 83), 22, MainActivity.this));
            LinearLayout title = Ui.row(MainActivity.this);
            TextView eyebrow = Ui.text(MainActivity.this, "YGZ PRIVATE BANK", 9, Color.rgb(224, 189, 113));
            eyebrow.setLetterSpacing(0.15f);
            title.addView(eyebrow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            hero.addView(title);

            TextView bankTitle = Ui.text(MainActivity.this, "鬼银行", 20, Ui.TEXT);
            bankTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            bankTitle.setPadding(0, Ui.dp(MainActivity.this, 5), 0, Ui.dp(MainActivity.this, 13));
            hero.addView(bankTitle);
            hero.addView(Ui.text(MainActivity.this, "银行总资产", 10, Ui.MUTED));
            TextView totalValue = Ui.text(MainActivity.this, formatChineseCompact(state.bankBalance), 27, Color.rgb(239, 211, 147));
            totalValue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            totalValue.setPadding(0, Ui.dp(MainActivity.this, 2), 0, Ui.dp(MainActivity.this, 12));
            hero.addView(totalValue);
            LinearLayout flow = Ui.row(MainActivity.this);
            flow.addView(bankMiniStat("可用流动性", formatChineseCompact(state.bankAvailable)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 53), 1));
            LinearLayout.LayoutParams flowGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 53), 1);
            flowGap.leftMargin = Ui.dp(MainActivity.this, 7);
            flow.addView(bankMiniStat("我的鬼钱", formatChineseCompact(state.points)), flowGap);
            hero.addView(flow);
            host.addView(hero);

            LinearLayout stats = Ui.row(MainActivity.this);
            stats.addView(assetStat("黄金储备", formatChineseCompact(state.goldReserve)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams statGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1);
            statGap.leftMargin = Ui.dp(MainActivity.this, 7);
            stats.addView(assetStat("白银储备", formatChineseCompact(state.silverReserve)), statGap);
            host.addView(stats, spacedPanelParams());
            LinearLayout deposits = Ui.row(MainActivity.this);
            deposits.addView(assetStat("我的存款", formatChineseCompact(state.depositTotal)), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams depositGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1);
            depositGap.leftMargin = Ui.dp(MainActivity.this, 7);
            deposits.addView(assetStat("待还贷款", formatChineseCompact(state.loanDue)), depositGap);
            host.addView(deposits, spacedPanelParams());
            LinearLayout rates = Ui.row(MainActivity.this);
            rates.addView(bankRate("存款日利率", state.depositDailyRate), new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1));
            LinearLayout.LayoutParams rateGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1);
            rateGap.leftMargin = Ui.dp(MainActivity.this, 7);
            rates.addView(bankRate("贷款日利率", state.loanDailyRate), rateGap);
            host.addView(rates, spacedPanelParams());

            LinearLayout actions = Ui.row(MainActivity.this);
            Button deposit = Ui.button(MainActivity.this, "办理存款", false);
            Button loan = Ui.button(MainActivity.this, "申请贷款", true);
            // Loans need both an idle screen and loanAllowed. Deposits only need the screen to be
            // idle. Both are set from busy as it stands at render time.
            loan.setEnabled(!busy && state.loanAllowed);
            deposit.setEnabled(!busy);
            actions.addView(deposit, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1));
            LinearLayout.LayoutParams actionGap = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1);
            actionGap.leftMargin = Ui.dp(MainActivity.this, 8);
            actions.addView(loan, actionGap);
            host.addView(actions, spacedPanelParams());
            deposit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showBankActionDialog(false); } });
            loan.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showBankActionDialog(true); } });
            // The reason is shown only when a loan is blocked and the server gave a non-empty
            // message. Otherwise nothing is added under the buttons.
            if (!state.loanAllowed && state.loanMessage.length() > 0) {
                TextView message = Ui.text(MainActivity.this, state.loanMessage, 10, Ui.MUTED);
                message.setGravity(Gravity.CENTER);
                message.setPadding(0, Ui.dp(MainActivity.this, 7), 0, 0);
                host.addView(message);
            }
            // These tabs only change bankFilter and re-render. The sections above are drawn the
            // same for every bank tab in this method.
            addBankTextTabs(new String[] {"overview", "deposit", "loan", "flow"}, new String[] {"概览", "存款", "贷款", "流水"}, bankFilter, new AssetTabListener() {
                @Override void select(String value) { bankFilter = value; render(); }
            });
        }

        /**
         * Picks the tab whose value equals active. If none matches, the first tab is used. If
         * there are duplicates, the last match wins. The listener receives values[selected] rather
         * than the label, so values and labels must line up one to one.
         */
        private void addAssetTabs(String[] values, String[] labels, String active, final AssetTabListener listener) {
            int index = 0;
            for (int i = 0; i < values.length; i++) if (values[i].equals(active)) index = i;
            final NativeViews.UnderlineTabs tabs = new NativeViews.UnderlineTabs(MainActivity.this);
            tabs.setItems(labels, index, new NativeViews.UnderlineTabs.Listener() {
                @Override public void onSelected(final int selected) {
                    // The 245 ms delay postpones the selection callback, which rebuilds the
                    // screen, until after the tap is handled. It is the same delay the bank tabs
                    // use to match their slide.
                    tabs.postDelayed(new Runnable() { @Override public void run() { listener.select(values[selected]); } }, 245);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 48));
            params.topMargin = Ui.dp(MainActivity.this, 5);
            host.addView(tabs, params);
        }

        /**
         * Builds a text tab row with a sliding underline. Values and labels must have the same
         * length, since both are indexed by the same position. Selecting a tab recolours the
         * labels at once, slides the underline, and calls the listener 245 ms later.
         */
        private void addBankTextTabs(String[] values, String[] labels, String active, final AssetTabListener listener) {
            final FrameLayout tabRoot = new FrameLayout(MainActivity.this);
            LinearLayout row = Ui.row(MainActivity.this);
            row.setPadding(0, Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 1));
            final TextView[] labelViews = new TextView[values.length];
            final View[] indicatorHolder = new View[1];
            // Held in one-element arrays because the click listeners can only capture effectively
            // final locals but still need to change or read these values. The indicator itself is
            // created after the loop, so the listeners reach it through indicatorHolder.
            final boolean[] clicked = new boolean[] {false};
            int selected = 0;
            for (int i = 0; i < values.length; i++) {
                final String value = values[i];
                boolean isActive = value.equals(active);
                if (isActive) selected = i;
                FrameLayout cell = new FrameLayout(MainActivity.this);
                TextView label = Ui.text(MainActivity.this, labels[i], 12, isActive ? Color.rgb(235, 207, 145) : Ui.MUTED);
                labelViews[i] = label;
                label.setGravity(Gravity.CENTER);
                label.setTypeface(Typeface.DEFAULT, isActive ? Typeface.BOLD : Typeface.NORMAL);
                cell.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                cell.setOnTouchListener(NativeViews.pressScale(0.96f));
                final int displayIndex = i;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Each tab row accepts only one tap, since clicked is never reset here.
                        // Later taps are ignored until render() builds a new row with a fresh
                        // flag.
                        if (clicked[0]) return;
                        clicked[0] = true;
                        for (int k = 0; k < labelViews.length; k++) {
                            labelViews[k].setTextColor(k == displayIndex ? Color.rgb(235, 207, 145) : Ui.MUTED);
                            labelViews[k].setTypeface(Typeface.DEFAULT, k == displayIndex ? Typeface.BOLD : Typeface.NORMAL);
                        }
                        float cellWidth = tabRoot.getWidth() / (float) values.length;
                        View indicator = indicatorHolder[0];
                        // The indicator is centred in the tapped cell and rounded to whole pixels.
                        // For example, with tabRoot 400 px wide and 4 tabs, cellWidth is 100. With
                        // a 48 px indicator and displayIndex 2, the target is 200 + (100 - 48) / 2
                        // = 226.
                        float target = Math.round(displayIndex * cellWidth + (cellWidth - indicator.getWidth()) / 2f);
                        ValueAnimator slide = ValueAnimator.ofFloat(indicator.getTranslationX(), target);
                        slide.setDuration(245);
                        slide.setInterpolator(new DecelerateInterpolator());
                        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override public void onAnimationUpdate(ValueAnimator animator) {
                                indicator.setTranslationX((Float) animator.getAnimatedValue());
                                indicator.invalidate();
                            }
                        });
                        slide.start();
                        // The delay equals the 245 ms slide duration, so the selection and the
                        // re-render it triggers run only after the indicator has finished moving.
                        tabRoot.postDelayed(new Runnable() { @Override public void run() { listener.select(value); } }, 245);
                    }
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 42), 1));
            }
            tabRoot.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 42)));
            View indicator = new View(MainActivity.this);
            indicatorHolder[0] = indicator;
            indicator.setBackground(Ui.pill(Color.rgb(225, 190, 111), 0, MainActivity.this));
            // Kept invisible until the post below has placed it. Before layout, getWidth() is 0,
            // so any position computed earlier would be wrong.
            indicator.setAlpha(0f);
            // Gives the indicator its own hardware layer, so that changing its translation each
            // frame does not redraw the labels behind it.
            indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            tabRoot.addView(indicator, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 24), Ui.dp(MainActivity.this, 3), Gravity.BOTTOM | Gravity.START));
            final int initialIndex = selected;
            // Place the indicator under the active tab once the row has been measured.
            tabRoot.post(new Runnable() {
                @Override public void run() {
                    float cellWidth = tabRoot.getWidth() / (float) values.length;
                    float x = Math.round(initialIndex * cellWidth + (cellWidth - indicator.getWidth()) / 2f);
                    indicator.setTranslationX(x);
                    indicator.setAlpha(1f);
                }
            });
            host.addView(tabRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 42)));
        }
    }
}
