package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

public final class MainActivity extends Activity {

    /**
     * Builds one asset section (shop, collection, market or bank) into host from state. While busy
     * is set, action buttons are disabled.
     */
    final class NativeAssetScreen {
        private boolean busy;
        private Models.AssetState state;
        private final String section;
        private final String title;
        private final LinearLayout host;

        /**
         * A label on the left taking the spare width, with the bold formatted amount at the right.
         */
        private View marketMetric(String label, int value) {
            LinearLayout box = Ui.row(MainActivity.this);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setPadding(Ui.dp(MainActivity.this, 13), 0, Ui.dp(MainActivity.this, 13), 0);
            box.setBackground(Ui.bordered(Color.rgb(15, 18, 23), Color.argb(62, 255, 255, 255), 12, MainActivity.this));
            box.addView(Ui.text(MainActivity.this, label, 10.5f, Ui.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
            TextView v = Ui.text(MainActivity.this, formatAmount(value), 17, Ui.TEXT);
            v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            box.addView(v);
            return box;
        }

        private View marketBalance(String label, String value) {
            LinearLayout box = Ui.column(MainActivity.this);
            box.setGravity(Gravity.CENTER);
            box.setBackground(Ui.bordered(Color.argb(90, 11, 14, 18), Color.argb(52, 255, 255, 255), 12, MainActivity.this));
            TextView v = Ui.text(MainActivity.this, value, 13, Ui.TEXT);
            v.setSingleLine(true);
            v.setGravity(Gravity.CENTER);
            v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            box.addView(v);
            TextView l = Ui.text(MainActivity.this, label, 9, Ui.MUTED);
            l.setGravity(Gravity.CENTER);
            l.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
            box.addView(l);
            return box;
        }

        private View bankMiniStat(String label, String value) {
            LinearLayout box = Ui.column(MainActivity.this);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setPadding(Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 10), 0);
            box.setBackground(Ui.bordered(Color.argb(70, 5, 5, 5), Color.argb(55, 231, 201, 138), 12, MainActivity.this));
            TextView labelView = Ui.text(MainActivity.this, label, 8.5f, Ui.MUTED);
            box.addView(labelView);
            TextView valueView = Ui.text(MainActivity.this, value, 12.5f, Ui.TEXT);
            valueView.setSingleLine(true);
            valueView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            valueView.setPadding(0, Ui.dp(MainActivity.this, 2), 0, 0);
            box.addView(valueView);
            return box;
        }

        private View bankRate(String label, double value) {
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(MainActivity.this, 12), 0, Ui.dp(MainActivity.this, 12), 0);
            row.setBackground(Ui.bordered(Color.rgb(18, 18, 20), Color.argb(65, 224, 189, 113), 13, MainActivity.this));
            row.addView(Ui.text(MainActivity.this, label, 9.5f, Ui.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
            // The value is a fraction, so 0.0125 shows as "1.250%".
            TextView v = Ui.text(MainActivity.this, String.format(Locale.US, "%.3f%%", value * 100), 11.5f, Color.rgb(230, 198, 126));
            v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row.addView(v);
            return row;
        }

        private String formatDecimalCompact(double value) {
            // NaN and infinities are shown as "0" instead of being formatted.
            if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
            // Whole numbers use the shared amount format; others keep up to four decimals.
            if (Math.abs(value - Math.rint(value)) < 0.0001) return formatAmount(value);
            // Four decimals, then trailing zeros and a bare point are trimmed, e.g. 3.14159 gives
            // "3.1416" and 2.5 gives "2.5".
            return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        }

        private String formatChineseCompact(double value) {
            if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
            double abs = Math.abs(value);
            // 123456789 gives "1.23亿" and 25000 gives "2.5万". Rounding to two places can push a 万
            // value up, e.g. 99999999 shows as "10000万".
            if (abs >= 1E08) return trimCompactNumber(value / 1E08) + "亿";
            if (abs >= 10000.0) return trimCompactNumber(value / 10000.0) + "万";
            return formatDecimalCompact(value);
        }

        private String trimCompactNumber(double value) {
            // "%.2f" always writes a decimal point, so the first replace removes only fractional
            // zeros: "100.00" becomes "100." and then "100", and "2.50" becomes "2.5".
            return String.format(Locale.US, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        }

        /**
         * A tappable row of tinted icon, title and chevron. The subtitle and action arguments are
         * not displayed.
         */
        private void addEntryCard(int iconAsset, String title, String subtitle, String action, int actionColor, final View.OnClickListener listener) {
            LinearLayout card = Ui.row(MainActivity.this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 12));
            card.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(48, 255, 255, 255), 10, MainActivity.this));
            ImageView icon = new ImageView(MainActivity.this);
            icon.setImageResource(iconAsset);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setColorFilter(actionColor);
            card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 31), Ui.dp(MainActivity.this, 31)));
            TextView copy = Ui.text(MainActivity.this, title, 14, Ui.TEXT);
            copy.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.leftMargin = Ui.dp(MainActivity.this, 12);
            card.addView(copy, lp);
            NativeViews.VectorIconView arrow = new NativeViews.VectorIconView(MainActivity.this, "chevron");
            arrow.setIconColor(Ui.MUTED);
            card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 18)));
            card.setOnTouchListener(NativeViews.pressScale(0.985f));
            card.setOnClickListener(listener);
            host.addView(card, spacedPanelParams());
        }

        private void addCustomTitlePanel() {
            LinearLayout panel = assetPanel();
            // With no saved title, the preview shows a placeholder and the button offers generate
            // instead of regenerate.
            String title = state.customTitle.length() == 0 ? "专属称号" : state.customTitle;
            LinearLayout line0 = NativeViews.identityLine(MainActivity.this, "昵称", state.nicknameColor, title, state.customTitleStyle, 19);
            line0.setGravity(Gravity.CENTER);
            line0.setPadding(0, Ui.dp(MainActivity.this, 15), 0, Ui.dp(MainActivity.this, 13));
            panel.addView(line0);
            final EditText input = Ui.input(MainActivity.this, state.customTitle.length() == 0 ? "输入 1—6 个字" : state.customTitle, false);
            input.setSingleLine(true);
            panel.addView(input, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 45)));
            TextView price = Ui.text(MainActivity.this, state.customTitleUnitPrice + " 鬼钱/字\u3000·\u3000样式 " + state.customTitleStylePrice + " 鬼钱", 9.5f, Ui.MUTED);
            price.setPadding(0, Ui.dp(MainActivity.this, 7), 0, Ui.dp(MainActivity.this, 9));
            panel.addView(price);
            Button create = Ui.button(MainActivity.this, state.customTitle.length() == 0 ? "生成并佩戴" : "重新生成并佩戴", true);
            // Only the busy flag gates the button. Length and balance are checked on click.
            create.setEnabled(!busy);
            panel.addView(create, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 42)));
            create.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String value = input.getText().toString().trim();
                    // Counts Unicode code points rather than chars, so a character outside the BMP
                    // (a surrogate pair) counts as one of the six allowed.
                    int count = value.codePointCount(0, value.length());
                    if (count < 1 || count > 6) {
                        Ui.toast(MainActivity.this, "请输入 1—6 个字");
                        return;
                    }
                    // The cost covers characters only, e.g. 4 characters at a unit price of 20
                    // need 80 points. The style price shown beside it is not added here.
                    int need = count * state.customTitleUnitPrice;
                    if (state.points < need) {
                        Ui.toast(MainActivity.this, "鬼钱不足");
                        return;
                    }
                    performAssetAction("shop_custom_title", null, value);
                }
            });
            // Style tabs and the re-equip button appear only once a title exists.
            if (state.customTitle.length() > 0) {
                final String[] values = {"archive-seal", "candle-watch", "golden-containment"};
                final String[] texts = {"猩红灵印", "紫域回响", "黄金封锁"};
                int selected = 0;
                // Falls back to the first style when the saved style matches none of the values.
                for (int i = 0; i < values.length; i++) if (values[i].equals(state.customTitleStyle)) selected = i;
                final NativeViews.UnderlineTabs styles = new NativeViews.UnderlineTabs(MainActivity.this);
                styles.setItems(texts, selected, new NativeViews.UnderlineTabs.Listener() {
                    @Override public void onSelected(final int index) {
                        // The action runs 245 ms after the tab is selected rather than
                        // immediately.
                        styles.postDelayed(new Runnable() {
                            @Override public void run() {
                                String value = values[index];
                                // Re-selecting the style already worn skips the balance check but
                                // still sends shop_custom_style.
                                if (state.points < state.customTitleStylePrice && !value.equals(state.customTitleStyle)) {
                                    Ui.toast(MainActivity.this, "鬼钱不足");
                                    return;
                                }
                                performAssetAction("shop_custom_style", null, value);
                            }
                        }, 245);
                    }
                });
                LinearLayout.LayoutParams styleParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46));
                styleParams.topMargin = Ui.dp(MainActivity.this, 9);
                panel.addView(styles, styleParams);
                Button save = Ui.button(MainActivity.this, "佩戴已保存称号", false);
                LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 40));
                saveParams.topMargin = Ui.dp(MainActivity.this, 7);
                panel.addView(save, saveParams);
                save.setOnClickListener(new View.OnClickListener() {
                    // Re-equipping the saved title sends an empty value.
                    @Override public void onClick(View v) { performAssetAction("shop_custom_equip", null, ""); }
                });
            }
            host.addView(panel, spacedPanelParams());
        }

        private void addNicknameColorPanel() {
            LinearLayout panel = assetPanel();
            panel.addView(Ui.text(MainActivity.this, "当前昵称效果", 10, Ui.MUTED));
            TextView preview = Ui.text(MainActivity.this, "驭鬼者", 24, safeColor(state.nicknameColor, Ui.TEXT));
            preview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            preview.setGravity(Gravity.CENTER);
            preview.setPadding(0, Ui.dp(MainActivity.this, 16), 0, Ui.dp(MainActivity.this, 16));
            panel.addView(preview);
            TextView price = Ui.text(MainActivity.this, formatAmount(state.colorPrice) + " 鬼钱", 10.5f, Ui.MUTED);
            price.setGravity(Gravity.CENTER);
            panel.addView(price);
            Button action = Ui.button(MainActivity.this, "选择昵称颜色", true);
            // Disabled while busy or when points are below the colour price. The dialog itself
            // does not re-check the balance.
            action.setEnabled(!busy && state.points >= state.colorPrice);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            lp.topMargin = Ui.dp(MainActivity.this, 13);
            panel.addView(action, lp);
            action.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showNicknameColorDialog(); } });
            host.addView(panel, spacedPanelParams());
        }

        private void showNicknameColorDialog() {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = assetActionDialogPanel("切换昵称颜色");
            TextView hint = Ui.text(MainActivity.this, "选择预设色或输入 #RRGGBB；保存后帖子、评论与主页同步更新", 10.5f, Ui.MUTED);
            hint.setPadding(0, 0, 0, Ui.dp(MainActivity.this, 10));
            panel.addView(hint);
            final EditText color = Ui.input(MainActivity.this, state.nicknameColor, false);
            color.setSingleLine(true);
            panel.addView(color, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46)));
            final String[] presets = {"#F8F8FA", "#E0B95E", "#65B9E8", "#B78BE5", "#E57B9B", "#72D3A7"};
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER);
            for (int i = 0; i < presets.length; i++) {
                final String preset = presets[i];
                TextView dot = Ui.text(MainActivity.this, "●", 22, Color.parseColor(preset));
                dot.setGravity(Gravity.CENTER);
                row.addView(dot, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 42), 1));
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { color.setText(preset); }
                });
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 42));
            rowParams.topMargin = Ui.dp(MainActivity.this, 7);
            panel.addView(row, rowParams);
            Button apply = Ui.button(MainActivity.this, "支付 " + state.colorPrice + " 鬼钱并应用", true);
            LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            applyParams.topMargin = Ui.dp(MainActivity.this, 9);
            panel.addView(apply, applyParams);
            apply.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Upper-casing before the match lets lower-case hex through, and what is sent
                    // is always the upper-case form.
                    String selected = color.getText().toString().trim().toUpperCase(Locale.US);
                    if (!selected.matches("^#[0-9A-F]{6}$")) {
                        Ui.toast(MainActivity.this, "请输入 #RRGGBB 格式颜色");
                        return;
                    }
                    // The dialog is closed before the purchase starts, so a failed action does not
                    // reopen it.
                    Ui.dismissDialog(dialog);
                    performAssetAction("shop_color", null, selected);
                }
            });
            showAssetActionDialog(dialog, panel);
        }

        private int safeColor(String value, int fallback) {
            try {
                // Only #RRGGBB is accepted. Null, colour names and #AARRGGBB all fall back, and
                // any parse error is swallowed so a bad stored colour cannot break rendering.
                if (value != null && value.matches("^#[0-9a-fA-F]{6}$")) return Color.parseColor(value);
            } catch (Throwable ignored) {
            }
            return fallback;
        }

        private View assetItemCard(final Models.AssetItem item) {
            // Deposit, loan and flow items get the bank artwork only inside the bank section.
            // Elsewhere the same types use the generic layouts below.
            boolean depositOrLoan = "bank".equals(section) && ("deposit".equals(item.type) || "loan".equals(item.type) || "flow".equals(item.type));
            // Green for deposits and red only for active loans. Every other item gets the dark
            // neutral tone.
            int accent = "deposit".equals(item.type) ? Color.rgb(62, 184, 125)
                    : "loan".equals(item.type) && item.active ? Color.rgb(219, 78, 96) : Color.rgb(21, 23, 28);
            LinearLayout card = Ui.row(MainActivity.this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12));
            // Bank cards take their border from the accent at alpha 132. Other cards use a white
            // border that is stronger when the item is active.
            card.setBackground(Ui.bordered(Ui.CARD, depositOrLoan ? Color.argb(132, Color.red(accent), Color.green(accent), Color.blue(accent)) : Color.argb(item.active ? 92 : 62, 255, 255, 255), 14, MainActivity.this));
            // Titles are drawn as badges only in the shop and collection sections.
            boolean titleShop = "title".equals(item.type) && ("shop".equals(section) || "collection".equals(section));
            if (depositOrLoan) {
                card.addView(bankEntryArtwork(item, accent), new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 62), Ui.dp(MainActivity.this, 62)));
            } else if (titleShop) {
                FrameLayout visual = new FrameLayout(MainActivity.this);
                visual.setBackground(Ui.bordered(Color.rgb(21, 21, 27), Color.argb(item.active ? 104 : 58, 255, 255, 255), 13, MainActivity.this));
                View badge = NativeViews.titleBadge(MainActivity.this, item.title, "");
                badge.setScaleX(1.08f);
                badge.setScaleY(1.08f);
                visual.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                card.addView(visual, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 108), Ui.dp(MainActivity.this, 58)));
            } else if (item.image.length() > 0) {
                NativeViews.RoundedImageView visual = new NativeViews.RoundedImageView(MainActivity.this, 13);
                visual.setScaleType(ImageView.ScaleType.CENTER_CROP);
                visual.bind(item.image, 260);
                card.addView(visual, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 66), Ui.dp(MainActivity.this, 66)));
            } else {
                // An empty title shows "·" so the swatch is never blank.
                TextView swatch = Ui.text(MainActivity.this, item.title.length() == 0 ? "·" : item.title.substring(0, 1), 18, Ui.TEXT);
                swatch.setGravity(Gravity.CENTER);
                swatch.setBackground(Ui.bordered(Ui.CARD_2, Color.argb(item.active ? 100 : 62, 255, 255, 255), 11, MainActivity.this));
                card.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 58), Ui.dp(MainActivity.this, 58)));
            }
            LinearLayout textColumn = Ui.column(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, item.title, 13.5f, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setMaxLines(2);
            textColumn.addView(title);
            if (item.subtitle.length() > 0) {
                TextView sub = Ui.text(MainActivity.this, item.subtitle, 10.5f, Ui.MUTED);
                sub.setMaxLines(2);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                sub.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                textColumn.addView(sub);
            }
            // Bank cards omit the value line, since their artwork already carries the figures.
            if (item.value.length() > 0 && !depositOrLoan) {
                TextView meta = Ui.text(MainActivity.this, item.value, 10.5f, "market".equals(section) ? Color.rgb(204, 207, 215) : item.active ? Color.rgb(226, 177, 188) : Ui.TEXT);
                meta.setPadding(0, Ui.dp(MainActivity.this, 5), 0, 0);
                textColumn.addView(meta);
            }
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = Ui.dp(MainActivity.this, 11);
            card.addView(textColumn, tp);
            // An empty action means the card gets no button at all.
            final String action = actionForItem(item);
            if (action.length() > 0) {
                String label = actionLabel(item, action);
                // The button is drawn in the primary style only for items that are neither active
                // nor owned.
                Button button = Ui.button(MainActivity.this, label, !item.active && !item.owned);
                // Equipping is blocked for the item already worn.
                if ("collection_equip".equals(action)) {
                    button.setEnabled(!busy && !item.active);
                } else if ("shop_purchase".equals(action)) {
                    button.setEnabled(!busy && !item.owned);
                } else if ("market_create".equals(action) || "bank_withdraw".equals(action) || "bank_repay".equals(action)) {
                    button.setEnabled(!busy && item.active);
                } else {
                    button.setEnabled(!busy && !item.owned);
                }
                button.setTextSize(11.5f);
                card.addView(button, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 39)));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Bids, listings, repayments, buyouts and withdrawals first open a dialog.
                        // Every other action runs at once with an empty value.
                        if ("market_bid".equals(action)) showBidDialog(item);
                        else if ("market_create".equals(action)) showMarketListingDialog(item);
                        else if ("bank_repay".equals(action)) showBankRepayDialog(item);
                        else if ("market_buyout".equals(action)) showConfirmActionDialog("确认买入", "将支付 " + item.value + "，成交后卡牌立即进入卡册。", "market_buyout", item);
                        else if ("bank_withdraw".equals(action)) showConfirmActionDialog("确认取款", "未到期存款提前取出时，部分利息可能被扣除。", "bank_withdraw", item);
                        else performAssetAction(action, item, "");
                    }
                });
            }
            return card;
        }
    }
}
