package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private ApiClient api;

    /**
     * Network calls run on this pool of four threads. Their results are handed back to the UI
     * thread through main.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    /**
     * All view updates from background results are posted here, because views may only be touched
     * on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private int activeTab;

    private int assetPageGeneration;

    /**
     * Task tab page. The generation taken at construction is compared with assetPageGeneration so
     * that replies meant for an older build of the page are ignored.
     */
    private final class NativeTaskScreen {
        private final int generation;
        private final LinearLayout host;
        private final TextView status;
        private Models.TaskState state;
        private boolean busy;

        NativeTaskScreen(int generation) {
            this.generation = generation;
            host = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout body = standardContent();
            body.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16),
                    Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, "任务", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            body.addView(title);
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 9));
            body.addView(status);
            host.addView(Ui.centerProgress(MainActivity.this));
            body.addView(host);
            return pageScroll(body);
        }

        void load() {
            status.setText("加载中…");
            io.execute(new Runnable() {
                public void run() {
                    final ApiClient.Result r = api.taskState();
                    main.post(new Runnable() {
                        public void run() {
                            // Results are dropped if the page was rebuilt under a new generation
                            // or the user left tab 2 since the request started, so a late reply
                            // never writes into views that are no longer shown.
                            if (generation != assetPageGeneration || activeTab != 2) return;
                            if (r.ok && r.data != null) {
                                state = (Models.TaskState) r.data;
                                status.setText("");
                                render();
                            } else {
                                status.setText(r.message);
                                // A failed task load clears the spinner and leaves only the error
                                // message. The task screen has no cached fallback.
                                host.removeAllViews();
                            }
                        }
                    });
                }
            });
        }

        private void render() {
            host.removeAllViews();
            // No state yet means nothing is drawn, including the spinner, which removeAllViews has
            // already cleared.
            if (state == null) return;
            LinearLayout stats = Ui.row(MainActivity.this);
            stats.addView(taskStat("鬼钱", state.points),
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams spiritLp = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 70), 1);
            spiritLp.leftMargin = Ui.dp(MainActivity.this, 7);
            stats.addView(taskStat("灵异值", state.spirit), spiritLp);
            host.addView(stats);

            LinearLayout redeemStats = Ui.row(MainActivity.this);
            redeemStats.addView(taskStat("今日活跃", state.activity),
                    new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 70), 1));
            LinearLayout.LayoutParams ticketLp = new LinearLayout.LayoutParams(
                    0, Ui.dp(MainActivity.this, 70), 1);
            ticketLp.leftMargin = Ui.dp(MainActivity.this, 7);
            redeemStats.addView(taskStat("常驻券", state.tickets), ticketLp);
            LinearLayout.LayoutParams redeemStatsLp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 70));
            redeemStatsLp.topMargin = Ui.dp(MainActivity.this, 7);
            host.addView(redeemStats, redeemStatsLp);

            addTaskSectionTitle("每日任务");
            for (Models.TaskItem task : state.daily) host.addView(dailyTaskCard(task), spacedPanelParams());

            addTaskSectionTitle("活跃度奖励");
            LinearLayout activityPanel = assetPanel();
            LinearLayout head = Ui.row(MainActivity.this);
            TextView headName = Ui.text(MainActivity.this, "今日活跃度", 14, Ui.TEXT);
            headName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            head.addView(headName, new LinearLayout.LayoutParams(0, -2, 1));
            // The activity value is shown against a fixed ceiling of 100. The bar below clamps
            // anything above 100 to full.
            TextView headValue = Ui.text(MainActivity.this, state.activity + " / 100", 14, Ui.TEXT);
            headValue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            head.addView(headValue);
            activityPanel.addView(head);
            ProgressBar bar = new ProgressBar(MainActivity.this, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(state.activity);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 6));
            barLp.topMargin = Ui.dp(MainActivity.this, 10);
            activityPanel.addView(bar, barLp);
            for (final Models.ActivityReward reward : state.activityRewards) {
                LinearLayout row = Ui.row(MainActivity.this);
                row.setPadding(0, Ui.dp(MainActivity.this, 10), 0, 0);
                LinearLayout text = Ui.column(MainActivity.this);
                TextView rt = Ui.text(MainActivity.this, reward.title, 12.5f, Ui.TEXT);
                rt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                text.addView(rt);
                TextView rd = Ui.text(MainActivity.this, reward.reward, 10, Ui.MUTED);
                rd.setPadding(0, Ui.dp(MainActivity.this, 3), 0, 0);
                text.addView(rd);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                // The label shows claimed first, then claimable, then the milestone still to be
                // reached, for example "40活跃". Only a claimable reward gets the primary style.
                Button claim = Ui.button(MainActivity.this, reward.claimed ? "已领取"
                        : reward.canClaim ? "领取" : reward.milestone + "活跃", reward.canClaim);
                claim.setTextSize(11.5f);
                // A claimable reward is still disabled while any claim is in flight.
                claim.setEnabled(!busy && reward.canClaim);
                row.addView(claim, new LinearLayout.LayoutParams(
                        Ui.dp(MainActivity.this, 82), Ui.dp(MainActivity.this, 38)));
                claim.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Activity rewards are identified by their milestone, passed in the
                        // milestone slot.
                        claim("activity", reward.milestone, 0, "");
                    }
                });
                activityPanel.addView(row);
            }
            host.addView(activityPanel, spacedPanelParams());

            if (!state.newbieRewards.isEmpty()) {
                addTaskSectionTitle("新手七天奖励");
                for (final Models.NewbieReward reward : state.newbieRewards) {
                    LinearLayout panel = assetPanel();
                    LinearLayout row = Ui.row(MainActivity.this);
                    LinearLayout text = Ui.column(MainActivity.this);
                    TextView title = Ui.text(MainActivity.this, "第 " + reward.day + " 天", 13, Ui.TEXT);
                    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    text.addView(title);
                    TextView detail = Ui.text(MainActivity.this,
                            reward.points + "鬼钱" + (reward.needsCard ? " · A级卡" : ""), 10.5f, Ui.MUTED);
                    detail.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                    text.addView(detail);
                    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                    Button claim = Ui.button(MainActivity.this, reward.claimed ? "已领取" :
                            reward.available ? (reward.needsCard ? "领取随机A级卡" : "领取") : "未解锁", reward.available);
                    claim.setTextSize(11);
                    claim.setEnabled(!busy && reward.available);
                    row.addView(claim, new LinearLayout.LayoutParams(
                            Ui.dp(MainActivity.this, reward.needsCard ? 112 : 82), Ui.dp(MainActivity.this, 38)));
                    panel.addView(row);
                    claim.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Newbie rewards reuse the milestone slot to carry the day number. The
                            // card id and code stay zero and empty for every action except redeem.
                            claim("newbie", reward.day, 0, "");
                        }
                    });
                    host.addView(panel, spacedPanelParams());
                }
            }

            addTaskSectionTitle("兑换码");
            LinearLayout redeem = assetPanel();
            final EditText code = Ui.input(MainActivity.this, "输入兑换码", false);
            code.setSingleLine(true);
            redeem.addView(code, new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 46)));
            Button redeemButton = Ui.button(MainActivity.this, busy ? "兑换中…" : "兑换", true);
            redeemButton.setEnabled(!busy);
            LinearLayout.LayoutParams codeButtonLp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 42));
            codeButtonLp.topMargin = Ui.dp(MainActivity.this, 9);
            redeem.addView(redeemButton, codeButtonLp);
            redeemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The input is trimmed first, so a code of only spaces is rejected locally and
                    // never sent.
                    String c = code.getText().toString().trim();
                    if (c.length() == 0) {
                        Ui.toast(MainActivity.this, "请输入兑换码");
                        return;
                    }
                    claim("redeem", 0, 0, c);
                }
            });
            host.addView(redeem, spacedPanelParams());
        }

        private View taskStat(String label, int value) {
            LinearLayout cell = Ui.column(MainActivity.this);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(78, 255, 255, 255), 14, MainActivity.this));
            TextView number = Ui.text(MainActivity.this, String.valueOf(value), 17, Ui.TEXT);
            number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            number.setGravity(Gravity.CENTER);
            cell.addView(number);
            TextView text = Ui.text(MainActivity.this, label, 10, Ui.MUTED);
            text.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            text.setGravity(Gravity.CENTER);
            cell.addView(text);
            return cell;
        }

        private View dailyTaskCard(Models.TaskItem task) {
            LinearLayout panel = assetPanel();
            LinearLayout head = Ui.row(MainActivity.this);
            LinearLayout text = Ui.column(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, task.title, 14, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            text.addView(title);
            TextView desc = Ui.text(MainActivity.this, task.desc, 10.5f, Ui.MUTED);
            desc.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            text.addView(desc);
            head.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView count = Ui.text(MainActivity.this, task.count + "/" + task.max, 11,
                    task.done ? Ui.TEXT : Ui.MUTED);
            count.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            head.addView(count);
            panel.addView(head);
            TextView reward = Ui.text(MainActivity.this, task.reward, 10.5f, Ui.TEXT);
            reward.setPadding(0, Ui.dp(MainActivity.this, 9), 0, 0);
            panel.addView(reward);
            // Only sign-in tasks get an action button. Other daily tasks just display their
            // progress and reward.
            if ("signin".equals(task.action)) {
                Button button = Ui.button(MainActivity.this, task.done ? "今日已打卡" : "打卡", !task.done);
                button.setEnabled(!busy && !task.done);
                button.setTextSize(13);
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                        -1, Ui.dp(MainActivity.this, 40));
                buttonLp.topMargin = Ui.dp(MainActivity.this, 10);
                panel.addView(button, buttonLp);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        claim("signin", 0, 0, "");
                    }
                });
            }
            return panel;
        }

        private void addTaskSectionTitle(String value) {
            TextView title = Ui.text(MainActivity.this, value, 15, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(Ui.dp(MainActivity.this, 3), Ui.dp(MainActivity.this, 18),
                    0, Ui.dp(MainActivity.this, 2));
            host.addView(title);
        }

        private void claim(final String action, final int milestone, final int cardId, final String code) {
            // Guards against double submission. Only one claim of any kind may be in flight per
            // screen until the reply clears busy.
            if (busy) return;
            busy = true;
            status.setText("处理中…");
            // Re-rendering before the request starts redraws every claim and redeem button
            // disabled, because each one reads busy. It also rebuilds the redeem input empty, but
            // the code has already been captured as a string.
            render();
            io.execute(new Runnable() {
                public void run() {
                    final ApiClient.Result r = api.claimTask(action, milestone, cardId, code);
                    main.post(new Runnable() {
                        public void run() {
                            // A reply dropped here leaves busy set on this instance. That is
                            // harmless only because a mismatched generation or tab means this
                            // screen is no longer displayed.
                            if (generation != assetPageGeneration || activeTab != 2) return;
                            // busy is cleared before either branch renders, so both success and
                            // failure re-enable the buttons.
                            busy = false;
                            // Success requires the returned action to carry a fresh task state.
                            // Otherwise the old state is re-rendered so the buttons become enabled
                            // again, and the server message is shown.
                            if (r.ok && r.data != null && ((Models.TaskAction) r.data).tasks != null) {
                                state = ((Models.TaskAction) r.data).tasks;
                                status.setText(((Models.TaskAction) r.data).message);
                                render();
                            } else {
                                status.setText(r.message);
                                render();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Asset page for one section, which switches which controls and filters render() uses. It
     * shares the generation and tab check with the task screen.
     */
    final class NativeAssetScreen {
        private final int generation;
        private final String section;
        private final String title;
        private final int target;
        private final LinearLayout host;
        private final TextView status;
        private Models.AssetState state;
        private String collectionFilter = "title";
        private String shopFilter = "home";
        private String marketFilter = "home";
        String bankFilter = "overview";
        private boolean busy;

        NativeAssetScreen(int generation, String section, String title, int target) {
            this.generation = generation;
            this.section = section;
            this.title = title;
            this.target = target;
            host = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout body = standardContent();
            body.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16),
                    Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            TextView page = Ui.text(MainActivity.this, title, 27, Ui.TEXT);
            page.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            body.addView(page);
            status.setPadding(0, Ui.dp(MainActivity.this, 6), 0, Ui.dp(MainActivity.this, 8));
            body.addView(status);
            host.addView(Ui.centerProgress(MainActivity.this));
            body.addView(host);
            return pageScroll(body);
        }

        void loadCached() {
            ApiClient.Result r = api.cachedAssetSection(section);
            // Reads the cached section on the calling thread. A cache with no items is ignored so
            // the loading spinner stays in place.
            if (r.ok && r.data != null && !((Models.AssetState) r.data).items.isEmpty()) {
                state = (Models.AssetState) r.data;
                status.setText("");
                render();
            }
        }

        void load() {
            // When cached content is already rendered, no loading text is shown and the network
            // result replaces it silently.
            if (state == null) status.setText("加载中…");
            io.execute(new Runnable() {
                public void run() {
                    final ApiClient.Result r = api.assetSection(section);
                    main.post(new Runnable() {
                        public void run() {
                            if (generation != assetPageGeneration || activeTab != 2) return;
                            if (r.ok && r.data != null) {
                                state = (Models.AssetState) r.data;
                                status.setText("");
                                render();
                            } else {
                                status.setText(r.message);
                                // On failure, cached content stays visible. The spinner is cleared
                                // only when there was nothing to show.
                                if (state == null) host.removeAllViews();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Rebuilds the whole list from state on every call. Filters, busy flags and cached data
         * all take effect only through this method.
         */
        private void render() {
            host.removeAllViews();
            if (state == null) return;
            if ("collection".equals(section)) addCollectionFilters();
            else if ("shop".equals(section)) {
                addShopControls();
                // These shop filters show only the controls, so the item list and the empty
                // message are skipped.
                if ("home".equals(shopFilter) || "color".equals(shopFilter)
                        || "custom".equals(shopFilter)) return;
            } else if ("market".equals(section)) {
                addMarketControls();
                // The market home view likewise shows only its controls.
                if ("home".equals(marketFilter)) return;
            }
            else if ("bank".equals(section)) addBankControls();
            int shown = 0;
            for (Models.AssetItem item : state.items) {
                if ("collection".equals(section) && !collectionFilter.equals(item.type)) continue;
                if ("shop".equals(section) && !shopFilter.equals(item.type)) continue;
                if ("market".equals(section) && !marketFilter.equals(item.type)) continue;
                // The overview filter admits every item type. Any other bank filter must equal the
                // item type.
                if ("bank".equals(section) && !"overview".equals(bankFilter) && !bankFilter.equals(item.type)) continue;
                // The bank overview shows at most 8 cards of any type. Filtered bank views and the
                // other sections have no cap.
                if ("bank".equals(section) && "overview".equals(bankFilter) && shown >= 8) break;
                View card = assetItemCard(item);
                host.addView(card, spacedPanelParams());
                // The entry delay is staggered at 28 ms per card and stops growing after the
                // eighth. For example, card 3 waits 84 ms and every card from the ninth on waits
                // 224 ms.
                Ui.enter(card, Math.min(shown, 8) * 28);
                shown++;
            }
            // The empty text depends on section and filter. The market trend and inventory views
            // get their own wording, and bank gets a record-oriented message.
            if (shown == 0) {
                String text = "market".equals(section) && "trend".equals(marketFilter)
                        ? "暂无成交行情"
                        : "market".equals(section) && "inventory".equals(marketFilter)
                        ? "暂无可挂牌卡牌"
                        : "bank".equals(section) ? "暂无记录" : "暂无内容";
                TextView empty = Ui.text(MainActivity.this, text, 13, Ui.MUTED);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, Ui.dp(MainActivity.this, 46), 0, 0);
                host.addView(empty);
            }
        }

        private View assetStat(String label, String value) {
            LinearLayout cell = Ui.column(MainActivity.this);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.bordered(Color.rgb(16, 17, 23), Color.argb(82, 255, 255, 255), 15, MainActivity.this));
            TextView number = Ui.text(MainActivity.this, value, 18, Ui.TEXT);
            number.setGravity(Gravity.CENTER);
            number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            cell.addView(number);
            TextView text = Ui.text(MainActivity.this, label, 10.5f, Ui.MUTED);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            cell.addView(text);
            return cell;
        }

        private void addCollectionFilters() {
            final NativeViews.UnderlineTabs filters = new NativeViews.UnderlineTabs(MainActivity.this);
            // Any filter other than "title" selects the second tab, which matches the "frame"
            // value set on selection.
            filters.setItems(new String[] { "称号", "头像框" },
                    "title".equals(collectionFilter) ? 0 : 1, new NativeViews.UnderlineTabs.Listener() {
                        public void onSelected(final int index) {
                            // Let the underline animation finish before rebuilding the list.
                            filters.postDelayed(new Runnable() {
                                public void run() {
                                    collectionFilter = index == 0 ? "title" : "frame";
                                    render();
                                }
                            }, 245);
                        }
                    });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(MainActivity.this, 44));
            lp.bottomMargin = Ui.dp(MainActivity.this, 4);
            host.addView(filters, lp);
        }
    }

}
