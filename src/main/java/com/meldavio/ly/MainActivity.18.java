package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Network calls from the wallet screen run on this pool of four threads. Their results are
     * posted back through the main-thread handler, because views are only touched there.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    private ApiClient api;

    private int activeTab = 0;
    /**
     * A screen records this counter when it is built. Results for a screen whose generation no
     * longer matches are dropped.
     */
    private int assetPageGeneration;

    /**
     * One asset page's wallet view. It stays bound to the generation it was built with. While busy
     * is true, another bind or exchange cannot start.
     */
    private final class NativeWalletScreen {
        private final LinearLayout host;
        private final TextView status;
        private final int generation;
        private Models.WalletState state;
        private boolean busy;

        private void render() {
            // Each call clears the host and rebuilds everything from state. If state is null, the
            // host stays empty.
            host.removeAllViews();
            if (state == null) return;
            LinearLayout balance = Ui.column(MainActivity.this);
            balance.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 14));
            balance.setBackground(Ui.bordered(Color.rgb(17, 17, 21), Color.argb(100, 196, 177, 135), 16, MainActivity.this));
            LinearLayout header = Ui.row(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, "\u8d27\u5e01\u8d26\u6237", 15, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            balance.addView(header);

            LinearLayout cards = Ui.row(MainActivity.this);
            cards.setGravity(Gravity.TOP);
            for (int i = 0; i < state.balances.size(); i++) {
                Models.WalletBalance item = state.balances.get(i);
                // Every balance card gets the same weight, so they share the row width equally,
                // with a 7dp gap before each card after the first.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1);
                if (i > 0) params.leftMargin = Ui.dp(MainActivity.this, 7);
                cards.addView(walletBalanceCard(item), params);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 70));
            cardParams.topMargin = Ui.dp(MainActivity.this, 11);
            balance.addView(cards, cardParams);
            Button exchange = Ui.button(MainActivity.this, "\u8d27\u5e01\u5151\u6362", true);
            // An exchange needs two distinct currencies, so the button stays disabled with fewer
            // than two balances or while a request is running.
            exchange.setEnabled(!busy && state.balances.size() > 1);
            LinearLayout.LayoutParams exchangeParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 42));
            exchangeParams.topMargin = Ui.dp(MainActivity.this, 10);
            balance.addView(exchange, exchangeParams);
            host.addView(balance);
            exchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { showExchangeDialog(); }
            });

            PriceHistoryChartView chart = new PriceHistoryChartView(MainActivity.this, state.goldHistory, state.silverHistory);
            LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 184));
            chartParams.topMargin = Ui.dp(MainActivity.this, 11);
            host.addView(chart, chartParams);

            LinearLayout record = assetPanel();
            TextView recordTitle = Ui.text(MainActivity.this, "\u8d27\u5e01\u8bb0\u5f55 \u00b7 \u6700\u8fd1 " + state.recordDays + " \u5929", 15, Ui.TEXT);
            recordTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            record.addView(recordTitle);
            if (state.records.isEmpty()) {
                TextView empty = Ui.text(MainActivity.this, "\u6700\u8fd1\u4e03\u5929\u6682\u65e0\u8d27\u5e01\u53d8\u52a8", 12.5f, Ui.MUTED);
                empty.setPadding(0, Ui.dp(MainActivity.this, 13), 0, 0);
                record.addView(empty);
            } else {
                for (int i = 0; i < state.records.size(); i++) {
                    Models.WalletRecord item = state.records.get(i);
                    LinearLayout line = Ui.row(MainActivity.this);
                    line.setPadding(0, Ui.dp(MainActivity.this, 11), 0, Ui.dp(MainActivity.this, 10));
                    LinearLayout copy = Ui.column(MainActivity.this);
                    // Drop parenthesised notes (ASCII or full-width brackets) from the label
                    String cleanLabel = item.label.replaceAll("\\s*[\uff08(][^\uff09)]*[\uff09)]", "").trim();
                    TextView label = Ui.text(MainActivity.this, cleanLabel, 12.5f, Ui.TEXT);
                    label.setMaxLines(1);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    copy.addView(label);
                    TextView time = Ui.text(MainActivity.this, item.createdAt, 10.5f, Ui.DIM);
                    time.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                    copy.addView(time);
                    line.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // Only positive records get a "+" prefix. All other amounts are shown exactly
                    // as they arrive.
                    String signed = item.positive ? "+" + item.amount : item.amount;
                    TextView amount = Ui.text(MainActivity.this, signed + " " + item.currency, 12.5f, item.positive ? Color.rgb(83, 226, 190) : Color.rgb(235, 126, 137));
                    amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    amount.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    line.addView(amount);
                    record.addView(line);
                }
            }
            LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            recordParams.topMargin = Ui.dp(MainActivity.this, 11);
            host.addView(record, recordParams);
        }

        /**
         * Does nothing until wallet state has loaded.
         */
        private void showInviteDialog() {
            if (state == null) return;
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = Ui.column(MainActivity.this);
            panel.setPadding(Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 19));
            panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, MainActivity.this));
            Ui.prepareDialogEnter(panel);
            TextView title = Ui.text(MainActivity.this, "\u9080\u8bf7\u7801", 20, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            panel.addView(title);
            // If there is no invite code, a dash is shown and the copy button below is disabled.
            TextView code = Ui.text(MainActivity.this, "\u6211\u7684\u9080\u8bf7\u7801  " + (state.inviteCode.length() == 0 ? "\u2014" : state.inviteCode), 13, Ui.MUTED);
            code.setPadding(0, Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 10));
            panel.addView(code);
            Button copy = Ui.button(MainActivity.this, "\u590d\u5236\u6211\u7684\u9080\u8bf7\u7801", false);
            copy.setEnabled(state.inviteCode.length() > 0);
            panel.addView(copy, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46)));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the clipboard service is unavailable, nothing is copied and no toast is
                    // shown.
                    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (manager != null) {
                        manager.setPrimaryClip(ClipData.newPlainText("\u9a6d\u9b3c\u8005\u8bba\u575b\u9080\u8bf7\u7801", state.inviteCode));
                        Ui.toast(MainActivity.this, "\u5df2\u590d\u5236");
                    }
                }
            });
            // The entry field and bind button appear only while no code has been bound.
            // Afterwards, the bound code is shown read-only.
            if (state.boundInviteCode.length() == 0) {
                final EditText input = walletField(panel, "\u586b\u5199\u9080\u8bf7\u7801", false);
                Button bind = Ui.button(MainActivity.this, "\u786e\u8ba4\u586b\u5199", true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 47));
                params.topMargin = Ui.dp(MainActivity.this, 9);
                panel.addView(bind, params);
                bind.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        String value = input.getText().toString();
                        // The dialog closes before the value is checked, so a rejected code only
                        // produces a toast.
                        Ui.dismissDialog(dialog);
                        bindInvite(value);
                    }
                });
            } else {
                TextView bound = Ui.text(MainActivity.this, "\u5df2\u586b\u5199\uff1a" + state.boundInviteCode, 12.5f, Ui.MUTED);
                bound.setGravity(Gravity.CENTER);
                bound.setPadding(0, Ui.dp(MainActivity.this, 13), 0, 0);
                panel.addView(bound);
            }
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            dialog.show();
        }

        /**
         * Adds a 44dp input to the panel and returns it. The numeric flag allows digits only, with
         * no decimal point.
         */
        private EditText walletField(LinearLayout panel, String hint, boolean numeric) {
            EditText input = Ui.input(MainActivity.this, hint, false);
            if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            params.topMargin = Ui.dp(MainActivity.this, 8);
            panel.addView(input, params);
            return input;
        }

        private void bindInvite(final String inviteCode) {
            if (busy) return;
            // The trimmed length must be at least 4, but the value is sent as entered, without
            // trimming.
            if (inviteCode == null || inviteCode.trim().length() < 4) {
                Ui.toast(MainActivity.this, "\u9080\u8bf7\u7801\u65e0\u6548");
                return;
            }
            // busy is set before the re-render, so the rebuilt exchange button comes out disabled.
            busy = true;
            render();
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.bindInviteCode(inviteCode);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Ignore results that arrive after the asset page was rebuilt or left
                            if (generation != assetPageGeneration || activeTab != 2) return;
                            busy = false;
                            // Success needs ok, non-null data and a non-null wallet. In every
                            // other case the old state stays and the result message is shown.
                            if (result.ok && result.data != null && ((Models.WalletAction) result.data).wallet != null) {
                                state = ((Models.WalletAction) result.data).wallet;
                                Ui.toast(MainActivity.this, ((Models.WalletAction) result.data).message);
                                render();
                            } else {
                                Ui.toast(MainActivity.this, result.message);
                                render();
                            }
                        }
                    });
                }
            });
        }

        private View walletBalanceCard(Models.WalletBalance item) {
            LinearLayout card = Ui.column(MainActivity.this);
            card.setGravity(Gravity.CENTER);
            card.setPadding(Ui.dp(MainActivity.this, 4), 0, Ui.dp(MainActivity.this, 4), 0);
            card.setBackground(Ui.bordered(Color.rgb(13, 14, 18), Color.argb(54, 255, 255, 255), 10, MainActivity.this));

            TextView value = Ui.text(MainActivity.this, item.value, 15.5f, Ui.TEXT);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);
            value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            card.addView(value, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label = Ui.text(MainActivity.this, item.label, 9.5f, Ui.MUTED);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = Ui.dp(MainActivity.this, 3);
            card.addView(label, labelParams);
            return card;
        }

        private void showExchangeDialog() {
            // The from and to picks must be able to differ, so at least two balances are required.
            if (state == null || state.balances.size() < 2 || busy) return;
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = Ui.column(MainActivity.this);
            panel.setPadding(Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17), Ui.dp(MainActivity.this, 17));
            panel.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Color.argb(120, 218, 181, 93), 23, MainActivity.this));
            Ui.prepareDialogEnter(panel);
            TextView title = Ui.text(MainActivity.this, "\u8d27\u5e01\u5151\u6362", 19, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            panel.addView(title);
            TextView hint = Ui.text(MainActivity.this, "\u6309\u5f53\u524d\u6c47\u7387\u7ed3\u7b97\uff0c\u786e\u8ba4\u524d\u4f1a\u663e\u793a\u9884\u8ba1\u5230\u8d26", 10.5f, Ui.MUTED);
            hint.setPadding(0, Ui.dp(MainActivity.this, 5), 0, Ui.dp(MainActivity.this, 12));
            panel.addView(hint);
            final int[] from = new int[] { 0 };
            // The from pick starts at index 0 and the to pick at index 1. The min keeps the index
            // in range.
            final int[] to = new int[] { Math.min(1, state.balances.size() - 1) };
            LinearLayout picks = Ui.row(MainActivity.this);
            final Button fromButton = Ui.button(MainActivity.this, state.balances.get(from[0]).label, false);
            final Button toButton = Ui.button(MainActivity.this, state.balances.get(to[0]).label, false);
            picks.addView(fromButton, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1));
            TextView arrow = Ui.text(MainActivity.this, "\u2192", 18, Color.rgb(218, 181, 93));
            arrow.setGravity(Gravity.CENTER);
            picks.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 44), Ui.dp(MainActivity.this, 44)));
            picks.addView(toButton, new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 44), 1));
            panel.addView(picks);
            final EditText amount = Ui.input(MainActivity.this, "\u5151\u6362\u6570\u91cf", false);
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 47));
            amountParams.topMargin = Ui.dp(MainActivity.this, 9);
            panel.addView(amount, amountParams);
            final TextView preview = Ui.text(MainActivity.this, "\u9884\u8ba1\u5230\u8d26 \u2014", 12f, Ui.TEXT);
            preview.setGravity(Gravity.CENTER);
            preview.setPadding(0, Ui.dp(MainActivity.this, 12), 0, Ui.dp(MainActivity.this, 4));
            panel.addView(preview);
            // Converts the entered amount through both rates; non-positive rates count as 1
            final Runnable update = new Runnable() {
                @Override public void run() {
                    Models.WalletBalance fromBalance = state.balances.get(from[0]);
                    Models.WalletBalance toBalance = state.balances.get(to[0]);
                    double value = 0;
                    // Text that cannot be parsed leaves value at 0, and the preview then shows a
                    // dash.
                    try { value = Double.parseDouble(amount.getText().toString().trim()); } catch (Throwable ignored) {}
                    double fromRate = fromBalance.rate > 0 ? fromBalance.rate : 1;
                    double toRate = toBalance.rate > 0 ? toBalance.rate : 1;
                    // Example: rates of 10 (from) and 2 (to) with an amount of 5 give 10 * 5 / 2 =
                    // 25 in the target currency.
                    double result = fromRate * value / toRate;
                    preview.setText(value <= 0 ? "\u9884\u8ba1\u5230\u8d26 \u2014" : "\u9884\u8ba1\u5230\u8d26 " + formatDecimal(result, toBalance.decimals) + " " + toBalance.label);
                }
            };
            fromButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Advances cyclically and skips the currency picked on the other side. With
                    // exactly two balances, from goes 0 → 1, collides with to, and wraps back to
                    // 0, so the pick never changes.
                    from[0] = (from[0] + 1) % state.balances.size();
                    if (from[0] == to[0]) from[0] = (from[0] + 1) % state.balances.size();
                    fromButton.setText(state.balances.get(from[0]).label);
                    update.run();
                }
            });
            toButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Same cycling as the from pick. It skips the current from index, so from and
                    // to never become equal.
                    to[0] = (to[0] + 1) % state.balances.size();
                    if (to[0] == from[0]) to[0] = (to[0] + 1) % state.balances.size();
                    toButton.setText(state.balances.get(to[0]).label);
                    update.run();
                }
            });
            amount.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                // The preview is recomputed on every keystroke.
                public void onTextChanged(CharSequence value, int start, int before, int count) { update.run(); }
                public void afterTextChanged(Editable value) {}
            });
            Button confirm = Ui.button(MainActivity.this, "\u786e\u8ba4\u5151\u6362", true);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 44));
            confirmParams.topMargin = Ui.dp(MainActivity.this, 10);
            panel.addView(confirm, confirmParams);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    String value = amount.getText().toString().trim();
                    // Only empty input is rejected, and the dialog stays open. Any other text,
                    // even if it is not a number, is passed to exchange as typed.
                    if (value.length() == 0) return;
                    Models.WalletBalance fromBalance = state.balances.get(from[0]);
                    Models.WalletBalance toBalance = state.balances.get(to[0]);
                    // The dialog closes before the request starts. Progress and errors then appear
                    // in the status line, not the dialog.
                    Ui.dismissDialog(dialog);
                    exchange(fromBalance.code, toBalance.code, value);
                }
            });
            showWalletDialog(dialog, panel);
        }

        private void exchange(final String from, final String to, final String amount) {
            if (busy) return;
            busy = true;
            // This text is cleared on success and replaced with the server message on failure.
            // When the result is discarded as stale, it is left unchanged.
            status.setText("\u5151\u6362\u4e2d\u2026");
            render();
            io.execute(new Runnable() {
                @Override public void run() {
                    final ApiClient.Result result = api.exchangeCurrency(from, to, amount);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Same staleness check as in bindInvite. A discarded result also
                            // leaves busy set to true on this screen.
                            if (generation != assetPageGeneration || activeTab != 2) return;
                            busy = false;
                            if (result.ok && result.data != null && ((Models.WalletAction) result.data).wallet != null) {
                                state = ((Models.WalletAction) result.data).wallet;
                                status.setText("");
                                Ui.toast(MainActivity.this, ((Models.WalletAction) result.data).message);
                                render();
                            } else {
                                status.setText(result.message);
                                render();
                            }
                        }
                    });
                }
            });
        }

        /**
         * The window background is made transparent so the panel's rounded, bordered background
         * shows. Window animations are turned off because the entrance animation runs on the panel
         * in onShow.
         */
        private void showWalletDialog(final Dialog dialog, final LinearLayout panel) {
            dialog.setContentView(panel);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setWindowAnimations(0);
                window.setDimAmount(0.78f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface ignored) {
                    Window shown = dialog.getWindow();
                    if (shown != null) {
                        // The width is the screen width minus 30dp, capped at 390dp. Example: a
                        // 360dp-wide screen gives 330dp, and a 480dp-wide screen gives 390dp.
                        int max = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 30), Ui.dp(MainActivity.this, 390));
                        shown.setLayout(max, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    Ui.dialogEnter(panel);
                }
            });
            dialog.show();
        }

        /**
         * NaN and infinity become "0". Decimals are clamped to 0–4, negatives print as zero, and
         * Locale.US keeps '.' as the separator. Examples: (12.34567, 6) gives "12.3457", and (-3,
         * 2) gives "0.00".
         */
        private String formatDecimal(double value, int decimals) {
            if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
            int digits = Math.max(0, Math.min(4, decimals));
            return String.format(Locale.US, "%." + digits + "f", Math.max(0.0, value));
        }

    }
}
