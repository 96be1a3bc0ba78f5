package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * These four threads run the network calls. Every result is handed back to the UI thread
     * through main before touching views.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    /**
     * Each wallet screen stores the value current when it was created. A load result is applied
     * only while the two still match.
     */
    private int assetPageGeneration;
    private int activeTab = 0;

    private final class NativeSocialScreen {
        private final boolean friendsMode;

        /**
         * The row is wrapped in a FrameLayout so the unread dot can overlay its top-right corner.
         * friendActions only picks the button label; the button always opens the conversation.
         * Tapping the row itself depends on friendsMode.
         */
        private View socialPersonCard(final Models.SocialPerson person, boolean friendActions) {
            final FrameLayout slot = new FrameLayout(MainActivity.this);
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 10),
                    Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 10));
            row.setBackground(Ui.bordered(Color.rgb(16, 17, 22), Color.argb(68, 255, 255, 255),
                    13, MainActivity.this));
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(MainActivity.this);
            avatar.bind(person.avatar, "");
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46)));
            LinearLayout copy = Ui.column(MainActivity.this);
            View name = NativeViews.identityLine(MainActivity.this, person.name, person.nicknameColor,
                    person.activeTitle, person.titleStyle, 13.5f);
            copy.addView(name);
            // A non-empty preview wins. Without one, the subtitle says whether the follow is
            // mutual or invites opening the profile.
            String subtitle = person.preview.length() > 0 ? person.preview
                    : (person.mutual ? "互相关注" : "查看个人主页");
            // The date is appended after a full-width space, and only when present.
            if (person.dateLabel.length() > 0) subtitle += "　" + person.dateLabel;
            TextView preview = Ui.text(MainActivity.this, subtitle, 10f, Ui.MUTED);
            preview.setSingleLine(true);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            preview.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
            copy.addView(preview);
            // Width 0 with weight 1 gives the text whatever space is left between the 46dp avatar
            // and the 64dp button. Long previews are then ellipsized by the single-line setting.
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            copyParams.leftMargin = Ui.dp(MainActivity.this, 10);
            row.addView(copy, copyParams);
            Button action = Ui.button(MainActivity.this, friendActions ? "打开" : "私信", false);
            action.setTextSize(11);
            row.addView(action, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 64),
                    Ui.dp(MainActivity.this, 38)));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNativeConversation(person.id);
                }
            });
            View.OnClickListener openProfile = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserProfile(person.id);
                }
            };
            // The avatar and name always open the profile, whatever the row tap does.
            avatar.setOnClickListener(openProfile);
            name.setOnClickListener(openProfile);
            avatar.setOnTouchListener(NativeViews.pressScale(0.94f));
            name.setOnTouchListener(NativeViews.pressScale(0.97f));
            row.setOnTouchListener(NativeViews.pressScale(0.985f));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In friends mode a row tap opens the profile; otherwise it opens the
                    // conversation.
                    if (friendsMode) openUserProfile(person.id);
                    else showNativeConversation(person.id);
                }
            });
            slot.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The dot is added only for a positive unread count. Its content description carries
            // the count for screen readers.
            if (person.unread > 0) {
                View dot = new View(MainActivity.this);
                dot.setBackground(Ui.circle(Color.rgb(239, 65, 82), MainActivity.this));
                dot.setContentDescription(person.unread + " 条未读私信");
                FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 10),
                        Ui.dp(MainActivity.this, 10), Gravity.TOP | Gravity.END);
                dotParams.topMargin = Ui.dp(MainActivity.this, 8);
                dotParams.rightMargin = Ui.dp(MainActivity.this, 8);
                slot.addView(dot, dotParams);
            }
            // The long-press menu is offered only for mutual follows in friends mode. The row
            // consumes its own touches, so it needs the listener as well as the slot.
            if (friendsMode && person.mutual) {
                View.OnLongClickListener friendActionMenu = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        showFriendActionMenu(person);
                        // Returning true consumes the long press, so the row's click does not also
                        // fire.
                        return true;
                    }
                };
                row.setOnLongClickListener(friendActionMenu);
                slot.setOnLongClickListener(friendActionMenu);
            }
            return slot;
        }

        /**
         * Each action dismisses this menu before opening its own dialog, so only one dialog is on
         * screen at a time.
         */
        private void showFriendActionMenu(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel(person.name, "长按好友操作");
            Button transfer = Ui.button(MainActivity.this, "转账", false);
            Button giftCard = Ui.button(MainActivity.this, "转卡", false);
            Button deleteChat = Ui.button(MainActivity.this, "删除聊天记录", false);
            panel.addView(transfer, dialogActionParams());
            panel.addView(giftCard, dialogActionParams());
            panel.addView(deleteChat, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            transfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                    showFriendCurrencyDialog(person);
                }
            });
            giftCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                    showFriendCardPicker(person);
                }
            });
            deleteChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ui.dismissDialog(dialog);
                    showFriendDeleteDialog(person);
                }
            });
            dialog.show();
        }

        private void showFriendCurrencyDialog(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel("转账给 " + person.name, "资金变动由服务端事务与幂等锁确认");
            // A one-element array lets the anonymous tab listener change the chosen kind, since a
            // captured local cannot be reassigned. It starts as "points" to match the tab
            // preselected at index 0.
            final String[] kind = new String[]{"points"};
            NativeViews.UnderlineTabs tabs = new NativeViews.UnderlineTabs(MainActivity.this);
            tabs.setItems(new String[]{"鬼钱", "黄金", "白银"}, 0, new NativeViews.UnderlineTabs.Listener() {
                @Override
                public void onSelected(int index) {
                    // Index 1 maps to "gold" and index 2 to "silver". Any other index, including
                    // 0, maps to "points".
                    kind[0] = index == 1 ? "gold" : (index == 2 ? "silver" : "points");
                }
            });
            panel.addView(tabs, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 46)));
            final EditText amount = Ui.input(MainActivity.this, "转账数量", false);
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            panel.addView(amount, friendFieldParams());
            final EditText message = Ui.input(MainActivity.this, "留言（可选）", false);
            panel.addView(message, friendFieldParams());
            final TextView errorLabel = Ui.text(MainActivity.this, "", 11f, Ui.MUTED);
            errorLabel.setPadding(0, Ui.dp(MainActivity.this, 8), 0, 0);
            panel.addView(errorLabel);
            final Button confirm = Ui.button(MainActivity.this, "确认转账", true);
            panel.addView(confirm, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String money = amount.getText().toString().trim();
                    // Only emptiness is checked locally and the amount is sent as typed text.
                    // Every other rejection comes back from the server as result.message.
                    if (money.length() == 0) {
                        errorLabel.setText("请输入转账数量");
                        return;
                    }
                    // The button and back/outside cancel are disabled before the request, so a
                    // second tap cannot send a second transfer while the first is pending. On
                    // failure both are restored so the user can correct the input and retry.
                    confirm.setEnabled(false);
                    confirm.setText("转账中…");
                    // Cancel stays off while the transfer is in flight.
                    dialog.setCancelable(false);
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ApiClient.Result result = api.transferFriendCurrency(person.id,
                                    kind[0], money, message.getText().toString());
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result.ok) {
                                        dialog.setCancelable(true);
                                        confirm.setEnabled(true);
                                        confirm.setText("确认转账");
                                        errorLabel.setText(result.message);
                                        return;
                                    }
                                    // On success, result.data is the text to show in the toast.
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    Ui.dismissDialog(dialog);
                                    // The screen is reloaded only after a successful transfer. A
                                    // failure leaves it unchanged.
                                    load();
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }

        private void showFriendCardPicker(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel("转卡给 " + person.name, "上阵或使用中的卡牌不可转出");
            final LinearLayout listHost = Ui.column(MainActivity.this);
            listHost.addView(Ui.centerProgress(MainActivity.this));
            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.setFillViewport(true);
            scroll.addView(listHost);
            panel.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 320)));
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            // The dialog is shown before the fetch starts, so the spinner is visible while the
            // list loads.
            dialog.show();
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.friendCards();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The list can arrive after the user has closed the picker. In that
                            // case nothing is built into the dismissed dialog.
                            if (!dialog.isShowing()) return;
                            // This clears the progress spinner added before the fetch.
                            listHost.removeAllViews();
                            // Null data is handled as a failure and shows the server message in
                            // place of the list.
                            if (!result.ok || result.data == null) {
                                TextView error = Ui.text(MainActivity.this, result.message, 12f, Ui.MUTED);
                                error.setGravity(Gravity.CENTER);
                                listHost.addView(error, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 100)));
                                return;
                            }
                            List<Models.FriendCard> cards = (List<Models.FriendCard>) result.data;
                            if (cards.isEmpty()) {
                                TextView empty = Ui.text(MainActivity.this, "暂无可转卡牌", 12f, Ui.MUTED);
                                empty.setGravity(Gravity.CENTER);
                                listHost.addView(empty, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 100)));
                                return;
                            }
                            // Each row holds a thumbnail and a button. Tapping a row closes the
                            // picker and opens the quantity dialog for that card.
                            for (final Models.FriendCard card : cards) {
                                Button item = Ui.button(MainActivity.this, card.rarity + " · " + card.name
                                        + "　可转 " + card.tradable, false);
                                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                                LinearLayout row = new LinearLayout(MainActivity.this);
                                row.setGravity(Gravity.CENTER_VERTICAL);
                                NativeViews.RoundedImageView thumb = new NativeViews.RoundedImageView(MainActivity.this, 9);
                                thumb.bind(card.image, 360);
                                LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(
                                        Ui.dp(MainActivity.this, 44), Ui.dp(MainActivity.this, 44));
                                thumbParams.rightMargin = Ui.dp(MainActivity.this, 8);
                                row.addView(thumb, thumbParams);
                                row.addView(item, new LinearLayout.LayoutParams(0,
                                        Ui.dp(MainActivity.this, 48), 1));
                                listHost.addView(row, dialogActionParams());
                                item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Ui.dismissDialog(dialog);
                                        showFriendCardQuantity(person, card);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

        private void showFriendCardQuantity(final Models.SocialPerson person, final Models.FriendCard card) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = friendDialogPanel(card.rarity + " · " + card.name, "可转数量 " + card.tradable);
            final EditText quantity = Ui.input(MainActivity.this, "转出数量", false);
            quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
            quantity.setText("1");
            panel.addView(quantity, friendFieldParams());
            final EditText message = Ui.input(MainActivity.this, "留言（可选）", false);
            panel.addView(message, friendFieldParams());
            final TextView errorLabel = Ui.text(MainActivity.this, "", 11f, Ui.MUTED);
            errorLabel.setPadding(0, Ui.dp(MainActivity.this, 8), 0, 0);
            panel.addView(errorLabel);
            final Button confirm = Ui.button(MainActivity.this, "确认转卡", true);
            panel.addView(confirm, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count;
                    try {
                        // Empty text, non-digits and numbers beyond int range all throw. They
                        // become 0, which the range check below rejects.
                        count = Integer.parseInt(quantity.getText().toString().trim());
                    } catch (Throwable ignored) {
                        count = 0;
                    }
                    // The accepted range is 1 to card.tradable inclusive. With tradable 3, only 1,
                    // 2 and 3 pass. With tradable 0, no value passes.
                    if (count <= 0 || count > card.tradable) {
                        errorLabel.setText("请输入 1–" + card.tradable);
                        return;
                    }
                    confirm.setEnabled(false);
                    confirm.setText("转卡中…");
                    // Cancel stays off while the transfer is in flight and is restored only on
                    // failure.
                    dialog.setCancelable(false);
                    // The count is copied into a final local so the worker runnable can capture
                    // it.
                    final int selectedCount = count;
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ApiClient.Result result = api.transferFriendCard(person.id, card.userCardId,
                                    selectedCount, message.getText().toString());
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result.ok) {
                                        dialog.setCancelable(true);
                                        confirm.setEnabled(true);
                                        confirm.setText("确认转卡");
                                        errorLabel.setText(result.message);
                                        return;
                                    }
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    Ui.dismissDialog(dialog);
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }

        private void showFriendDeleteDialog(final Models.SocialPerson person) {
            final Dialog dialog = Ui.dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            String title = "删除聊天记录";
            String detail = "只清除你这一端与 " + person.name + " 的记录，不影响对方";
            LinearLayout panel = friendDialogPanel(title, "");
            final TextView status = Ui.text(MainActivity.this, "", 11f, Ui.MUTED);
            panel.addView(status);
            final Button confirm = Ui.button(MainActivity.this, "确认删除", true);
            panel.addView(confirm, dialogActionParams());
            dialog.setContentView(panel);
            prepareCompactDialog(dialog, panel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm.setEnabled(false);
                    confirm.setText("删除中…");
                    dialog.setCancelable(false);
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ApiClient.Result result = api.deleteFriendChat(person.id);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result.ok) {
                                        dialog.setCancelable(true);
                                        confirm.setEnabled(true);
                                        confirm.setText("确认删除");
                                        status.setText(result.message);
                                        return;
                                    }
                                    Ui.toast(MainActivity.this, (String) result.data);
                                    Ui.dismissDialog(dialog);
                                    // The screen is reloaded after a successful delete so the list
                                    // reflects it.
                                    load();
                                }
                            });
                        }
                    });
                }
            });
            dialog.show();
        }

        /**
         * The detail line is added only when non-empty. Passing "" gives a panel with just the
         * heading.
         */
        private LinearLayout friendDialogPanel(String title, String detail) {
            LinearLayout panel = Ui.column(MainActivity.this);
            panel.setPadding(Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 18),
                    Ui.dp(MainActivity.this, 20), Ui.dp(MainActivity.this, 19));
            panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, MainActivity.this));
            Ui.prepareDialogEnter(panel);
            TextView heading = Ui.text(MainActivity.this, title, 19f, Ui.TEXT);
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            panel.addView(heading);
            if (detail.length() > 0) {
                TextView description = Ui.text(MainActivity.this, detail, 11.5f, Ui.MUTED);
                description.setPadding(0, Ui.dp(MainActivity.this, 7), 0, Ui.dp(MainActivity.this, 8));
                panel.addView(description);
            }
            return panel;
        }

        private LinearLayout.LayoutParams dialogActionParams() {
            // -1 is MATCH_PARENT, so actions span the panel width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 48));
            params.topMargin = Ui.dp(MainActivity.this, 8);
            return params;
        }

        private LinearLayout.LayoutParams friendFieldParams() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 48));
            params.topMargin = Ui.dp(MainActivity.this, 8);
            return params;
        }
    }

    /**
     * A wallet screen is tied to one generation value. Results arriving after the page was rebuilt
     * or the tab changed are discarded in load().
     */
    private final class NativeWalletScreen {
        private final int generation;
        private final LinearLayout host;
        private final TextView status;
        private Models.WalletState state;
        private boolean busy;

        NativeWalletScreen(int generation) {
            this.generation = generation;
            host = Ui.column(MainActivity.this);
            status = Ui.text(MainActivity.this, "", 11.5f, Ui.MUTED);
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout content = standardContent();
            content.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 16),
                    Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 124));
            LinearLayout header = Ui.row(MainActivity.this);
            TextView title = Ui.text(MainActivity.this, "货币", 27f, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0,
                    Ui.dp(MainActivity.this, 44), 1));
            NativeViews.VectorIconView invite = new NativeViews.VectorIconView(MainActivity.this, "invite");
            invite.setIconColor(Ui.WHITE);
            invite.setContentDescription("邀请码");
            invite.setOnTouchListener(NativeViews.pressScale(0.9f));
            header.addView(invite, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 44),
                    Ui.dp(MainActivity.this, 44)));
            content.addView(header);
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The invite dialog needs loaded wallet state. Until then, a tap only shows a
                    // toast.
                    if (state == null) Ui.toast(MainActivity.this, "货币信息加载中");
                    else showInviteDialog();
                }
            });
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 9));
            content.addView(status);
            // The spinner stays until render() or a failed load replaces the host's contents.
            host.addView(Ui.centerProgress(MainActivity.this));
            content.addView(host);
            return pageScroll(content);
        }

        /**
         * A cached state is used only if it has at least one balance. Otherwise the spinner
         * remains and load() fills the page.
         */
        void loadCached() {
            ApiClient.Result cached = api.cachedWalletState();
            if (cached.ok && cached.data != null && !((Models.WalletState) cached.data).balances.isEmpty()) {
                state = (Models.WalletState) cached.data;
                status.setText("");
                render();
            }
        }

        void load() {
            // The loading text appears only when nothing is shown yet. With cached state rendered,
            // the refresh runs silently.
            if (state == null) status.setText("加载中…");
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result result = api.walletState();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drop results for a page that was rebuilt or left meanwhile.
                            if (generation != assetPageGeneration || activeTab != 2) return;
                            if (!result.ok || result.data == null) {
                                status.setText(result.message);
                                // A failure clears the rendered content even if cached state was
                                // shown. state itself keeps its last value, so the invite button
                                // still works.
                                host.removeAllViews();
                                return;
                            }
                            state = (Models.WalletState) result.data;
                            status.setText("");
                            render();
                        }
                    });
                }
            });
        }
    }
}
