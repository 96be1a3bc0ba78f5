/*
 * Builds the friends or messages screen as one scrolling view and keeps any exception from
 * reaching the hosting activity. The static build wraps the private Page in a catch-all and falls
 * back to a centred message view. Page fetches the social state on the io executor, posts the
 * result back through the main handler, and rebuilds the list off-screen before swapping it into a
 * single persistent host container. A serial counter makes sure only the newest request's answer
 * is shown. In friends mode, long-pressing a friend opens dialogs that chain into money transfer,
 * card transfer or chat deletion, each running its network call on io and reporting back on main.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/** 好友/消息页的防崩溃包装层。真实页面若抛异常，只替换本区域，不向 Activity 冒泡。 */
final class NativeSocialSafePage {
    private NativeSocialSafePage() {}

    /**
     * Any Throwable raised while building the page, including during Page construction, is caught
     * here, so the caller always gets a view. The mode chooses which failure title the error view
     * shows.
     */
    static View build(final Activity activity, final ApiClient api, final ExecutorService io, final Handler main, final boolean friendsMode) {
        try {
            return new Page(activity, api, io, main, friendsMode).build();
        } catch (Throwable t) {
            return error(activity, friendsMode ? "好友页加载失败" : "消息页加载失败");
        }
    }

    /**
     * Also used as a standalone fallback: a padded, centred column holding one muted line of text.
     * A null or blank name falls back to the generic retry message through safe.
     */
    static View error(Activity activity, String name) {
        LinearLayout root = Ui.column(activity);
        root.setGravity(Gravity.CENTER);
        int pad = Ui.dp(activity, 24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Ui.BG);
        TextView text = Ui.text(activity, safe(name, "页面加载失败，请稍后重试"), 13, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        root.addView(text, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /**
     * Trims the value and returns the fallback when the result is empty. For example, safe("  ",
     * "x") gives "x", safe(" a ", "x") gives "a", and safe(null, "x") gives "x".
     */
    private static String safe(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.length() == 0 ? fallback : text;
    }

    /**
     * Holds the state of one screen instance; every method here is meant to run on the main
     * thread, and background work only comes back through main.post.
     */
    private static final class Page {
        private final Activity activity;
        private final ApiClient api;
        private final ExecutorService io;
        private final Handler main;
        private final boolean friendsMode;
        private final TextView status;
        /**
         * The container that stays in the layout. Each refresh replaces its content, and accept
         * points this field at a scratch column for a short time while rendering.
         */
        private LinearLayout host;
        /**
         * Created only in friends mode, so it stays null on the messages screen and load then
         * treats the query as empty.
         */
        private EditText search;
        /**
         * Incremented once per load call. A response is applied only if its captured number still
         * equals this value, so older responses that arrive late are dropped.
         */
        private int serial;

        Page(Activity activity, ApiClient api, ExecutorService io, Handler main, boolean friendsMode) {
            this.activity = activity; this.api = api; this.io = io; this.main = main; this.friendsMode = friendsMode;
            // Status and host are created here rather than in build, so both exist before build
            // adds them to the layout and before the first load writes to status.
            host = Ui.column(activity); status = Ui.text(activity, "", 11.5f, Ui.MUTED);
        }

        View build() {
            LinearLayout root = Ui.column(activity); root.setBackgroundColor(Ui.BG);
            // The large bottom padding keeps the last rows scrollable past whatever sits over the
            // lower edge of the screen.
            root.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 20), Ui.dp(activity, 14), Ui.dp(activity, 126));
            root.addView(Ui.text(activity, friendsMode ? "好友" : "消息", 28, Ui.TEXT), new LinearLayout.LayoutParams(-1, -2));
            TextView subtitle = Ui.text(activity, friendsMode ? "轻触聊天，长按好友卡片查看更多操作" : "私信会话与互动通知", 11, Ui.MUTED);
            LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(-1, -2); subtitleLp.topMargin = Ui.dp(activity, 5); root.addView(subtitle, subtitleLp);
            // The search row exists only on the friends screen. Pressing its button calls load
            // again, which reads the current text as the query.
            if (friendsMode) {
                LinearLayout searchRow = Ui.row(activity); searchRow.setGravity(Gravity.CENTER_VERTICAL);
                search = Ui.input(activity, "输入昵称", false); search.setSingleLine(true);
                searchRow.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(activity, 47), 1));
                Button searchButton = Ui.button(activity, "查找", false);
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(Ui.dp(activity, 80), Ui.dp(activity, 45));
                buttonLp.leftMargin = Ui.dp(activity, 9); searchRow.addView(searchButton, buttonLp);
                LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, -2); searchLp.topMargin = Ui.dp(activity, 14); root.addView(searchRow, searchLp);
                searchButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { load(); } });
            }
            status.setGravity(Gravity.CENTER); status.setPadding(0, Ui.dp(activity, 13), 0, Ui.dp(activity, 9));
            status.setMinHeight(Ui.dp(activity, 38)); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
            root.addView(host, new LinearLayout.LayoutParams(-1, -2));
            ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setSmoothScrollingEnabled(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setVerticalScrollBarEnabled(false); scroll.setBackgroundColor(Ui.BG);
            // The first sync starts as soon as the view tree is built, so the status line shows
            // the syncing text before the caller attaches the returned ScrollView.
            scroll.addView(root, new LinearLayout.LayoutParams(-1, -2)); load(); return scroll;
        }

        private void load() {
            // The request number and the query are both captured now, so the background task and
            // accept see the values as they were when the load started.
            final int request = ++serial;
            final String query = search != null && search.getText() != null ? search.getText().toString().trim() : "";
            status.setText("正在同步…");
            try {
                // ExecutorService.execute can throw, for example when the executor rejects the
                // task; the outer catch then shows the failure text straight away.
                io.execute(new Runnable() { public void run() {
                    ApiClient.Result<Models.SocialState> result = null;
                    // A thrown call is turned into a null result, and accept shows the generic
                    // failure text for null.
                    try { result = api.socialState(query, friendsMode); } catch (Throwable ignored) {}
                    final ApiClient.Result<Models.SocialState> delivered = result;
                    // The result goes back to the main thread because accept changes views.
                    main.post(new Runnable() { public void run() { accept(request, query, delivered); } });
                } });
            } catch (Throwable ignored) { status.setText("同步失败，请稍后重试"); }
        }

        /**
         * Renders a finished response if it is still the latest. On failure it only updates the
         * status text and leaves the current list on screen.
         */
        private void accept(int request, String query, ApiClient.Result<Models.SocialState> result) {
            // A stale response returns before anything changes, including the status text, so a
            // newer request's "syncing" message is kept.
            if (request != serial) return;
            try {
                // The server message is shown when present; an empty or missing message falls back
                // to the generic failure text.
                if (result == null || !result.ok || result.data == null) { status.setText(result == null ? "同步失败，请稍后重试" : safe(result.message, "同步失败，请稍后重试")); return; }
                final LinearLayout oldHost = host;
                // add always appends to host, so host is pointed at a fresh column while
                // rendering. The new rows are built off-screen and the old list stays visible
                // until the swap.
                final LinearLayout replacement = Ui.column(activity); host = replacement; status.setText("");
                // The finally block restores host even if rendering throws, so later loads and the
                // swap below still use the container that is in the layout.
                try { if (friendsMode) renderFriends(result.data, query); else renderMessages(result.data); } finally { host = oldHost; }
                // Fixing the minimum height to the current height keeps the page from shrinking
                // for one layout pass between adding the new content and removing the old.
                int height = oldHost.getHeight(); if (height > 0) oldHost.setMinimumHeight(height);
                // The new content goes in at index 0, and the loop then removes every later child.
                // On the first load there is nothing to remove; after that, this drops the
                // previous content so host holds exactly one child.
                oldHost.addView(replacement, 0, new LinearLayout.LayoutParams(-1, -2));
                while (oldHost.getChildCount() > 1) oldHost.removeViewAt(oldHost.getChildCount() - 1);
                // The minimum height is cleared in a posted runnable so it is released only after
                // the swap has been laid out, letting a shorter list shrink the page.
                oldHost.post(new Runnable() { public void run() { oldHost.setMinimumHeight(0); } });
            } catch (Throwable error) { status.setText("部分资料异常，已跳过异常项目"); }
        }

        private void renderFriends(Models.SocialState state, String query) {
            // A non-empty query shows the search results and an empty one shows the friend list,
            // so clearing the search box and pressing the button returns to friends.
            List<Models.SocialPerson> rows = query.length() > 0 ? state.searchResults : state.friends;
            if (rows == null) rows = Collections.emptyList();
            int rendered = 0;
            // Entries that are null or have an id of zero or less are skipped. A row whose
            // building throws is also skipped, and neither kind counts toward rendered.
            for (Models.SocialPerson person : rows) if (person != null && person.id > 0) {
                try { add(personRow(person, true)); rendered++; } catch (Throwable ignored) {}
            }
            // The placeholder appears whenever no row was drawn, even when the list had entries
            // that were all skipped. With a query "abc" and no valid results, it shows the
            // not-found text.
            if (rendered == 0) add(empty(query.length() > 0 ? "没有找到该用户" : "暂无互关好友"));
        }

        private void renderMessages(Models.SocialState state) {
            List<Models.SocialPerson> conversations = state.conversations == null ? Collections.<Models.SocialPerson>emptyList() : state.conversations;
            // A section header is added when the list is non-empty, even if every entry is later
            // skipped.
            if (!conversations.isEmpty()) add(section("私信会话"));
            // One counter is shared by conversations and notices, so the empty placeholder only
            // shows when neither list produced a row.
            int rendered = 0;
            for (Models.SocialPerson person : conversations) if (person != null && person.id > 0) {
                try { add(personRow(person, false)); rendered++; } catch (Throwable ignored) {}
            }
            List<Models.ActivityNotice> notices = state.notifications == null ? Collections.<Models.ActivityNotice>emptyList() : state.notifications;
            if (!notices.isEmpty()) add(section("互动通知"));
            for (Models.ActivityNotice notice : notices) if (notice != null) {
                try { add(noticeRow(notice)); rendered++; } catch (Throwable ignored) {}
            }
            if (rendered == 0) add(empty("暂无消息"));
        }

        /**
         * Builds one card for a friend when friend is true, or for a conversation when it is
         * false. The flag changes the preview fallback, the unread prefix, the line limit, the
         * date line, the button label and whether long-press actions exist.
         */
        private View personRow(final Models.SocialPerson person, boolean friend) {
            LinearLayout row = Ui.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 14));
            row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 26, activity));
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(activity);
            avatar.bind(safe(person.avatar, "assets/default-avatar.png"), safe(person.avatarFrame, ""));
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(activity, 52), Ui.dp(activity, 52)));
            LinearLayout texts = Ui.column(activity);
            texts.addView(Ui.text(activity, safe(person.name, "好友"), 14.5f, Ui.TEXT), new LinearLayout.LayoutParams(-1, -2));
            String rawPreview = safe(person.preview, friend ? "还没有聊天消息" : "点击进入会话");
            // Only conversation rows get the unread prefix. With unread 3 and preview "hi", the
            // text becomes "3 条未读 · hi"; a friend row with the same values just shows "hi".
            String preview = !friend && person.unread > 0 ? person.unread + " 条未读 · " + rawPreview : rawPreview;
            // Any positive unread count switches to the stronger text colour in both modes.
            TextView previewView = Ui.text(activity, preview, 10.5f, person.unread > 0 ? Ui.TEXT : Ui.MUTED);
            previewView.setPadding(0, Ui.dp(activity, 4), 0, 0);
            previewView.setMaxLines(friend ? 2 : 1);
            previewView.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(previewView, new LinearLayout.LayoutParams(-1, -2));
            // The date line is added only for conversations with a non-blank date label; the label
            // itself is shown untrimmed.
            if (!friend && safe(person.dateLabel, "").length() > 0) {
                TextView dateView = Ui.text(activity, person.dateLabel, 9.5f, Ui.MUTED);
                dateView.setPadding(0, Ui.dp(activity, 3), 0, 0);
                texts.addView(dateView, new LinearLayout.LayoutParams(-1, -2));
            }
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1); textLp.leftMargin = Ui.dp(activity, 11); row.addView(texts, textLp);
            Button action = Ui.button(activity, friend ? "聊天" : "打开", false);
            // The button opens the conversation, while the avatar and text column open the
            // profile, so a row has two separate tap targets.
            action.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openConversation(person.id); } });
            row.addView(action, new LinearLayout.LayoutParams(Ui.dp(activity, 76), Ui.dp(activity, 43)));
            avatar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openProfile(person.id); } });
            texts.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openProfile(person.id); } });
            // The same long-press listener is set on the row and on each child that has its own
            // click listener, because those clickable children take the touch and the row's own
            // listener would not fire over them.
            if (friend) {
                View.OnLongClickListener more = new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        try { v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); } catch (Throwable ignored) {}
                        showFriendActions(person);
                        // Returning true consumes the long press, so no click is also delivered
                        // when the finger lifts.
                        return true;
                    }
                };
                row.setOnLongClickListener(more); avatar.setOnLongClickListener(more); texts.setOnLongClickListener(more); action.setOnLongClickListener(more);
                row.setContentDescription("好友 " + safe(person.name, "用户") + "，长按可转账、转卡或清除聊天记录");
            }
            return row;
        }

        /**
         * The actions dialog is presented before its buttons get listeners. Each listener closes
         * this dialog first and then opens the next step, so only one of these dialogs is open at
         * a time.
         */
        private void showFriendActions(final Models.SocialPerson person) {
            LinearLayout panel = dialogShell(safe(person.name, "好友"));
            TextView title = Ui.text(activity, "好友操作", 11, Ui.MUTED); panel.addView(title, new LinearLayout.LayoutParams(-1, -2));
            Button transfer = actionButton("转账"); Button cards = actionButton("转卡"); Button delete = actionButton("删除聊天记录");
            panel.addView(transfer, actionParams()); panel.addView(cards, actionParams()); panel.addView(delete, actionParams());
            final Dialog dialog = present(panel);
            transfer.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); showMoneyTransfer(person); } });
            cards.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); loadFriendCards(person); } });
            delete.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); confirmDeleteChat(person); } });
        }

        private void showMoneyTransfer(final Models.SocialPerson person) {
            LinearLayout panel = dialogShell("转账给 " + safe(person.name, "好友"));
            final EditText amount = Ui.input(activity, "输入鬼钱数量", false); amount.setSingleLine(true);
            final EditText memo = Ui.input(activity, "留言（可选）", false);
            panel.addView(amount, fieldParams()); panel.addView(memo, fieldParams());
            final Button confirm = Ui.button(activity, "确认转账", true); panel.addView(confirm, actionParams());
            final Dialog dialog = present(panel);
            confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The amount is sent to the API as the trimmed text; the only local check is that
                // it is not empty.
                final String value = amount.getText() == null ? "" : amount.getText().toString().trim();
                final String note = memo.getText() == null ? "" : memo.getText().toString().trim();
                if (value.length() == 0) { Ui.toast(activity, "请输入转账数量"); return; }
                // The confirm button stays disabled while the request runs, which stops a second
                // tap from sending a second transfer. It is enabled again whatever the outcome.
                confirm.setEnabled(false);
                io.execute(new Runnable() { public void run() {
                    // The currency is always sent as "points". A thrown call becomes a null result
                    // and shows the retry text.
                    ApiClient.Result result = null; try { result = api.transferFriendCurrency(person.id, "points", value, note); } catch (Throwable ignored) {}
                    final ApiClient.Result delivered = result;
                    // The dialog closes only on success; on failure it stays open with the input
                    // kept, so the user can correct the amount and try again.
                    main.post(new Runnable() { public void run() { confirm.setEnabled(true); if (delivered != null && delivered.ok) { dialog.dismiss(); Ui.toast(activity, safe(delivered.message, "转账成功")); } else Ui.toast(activity, delivered == null ? "转账失败，请稍后重试" : safe(delivered.message, "转账失败")); } });
                } });
            } });
        }

        /**
         * Fetches the user's transferable cards in the background and opens the picker on the main
         * thread. Any failure only shows a toast and opens no dialog.
         */
        private void loadFriendCards(final Models.SocialPerson person) {
            io.execute(new Runnable() { public void run() {
                ApiClient.Result result = null; try { result = api.friendCards(); } catch (Throwable ignored) {}
                final ApiClient.Result delivered = result;
                main.post(new Runnable() { public void run() {
                    if (delivered == null || !delivered.ok || delivered.data == null) { Ui.toast(activity, delivered == null ? "可转卡牌加载失败" : safe(delivered.message, "可转卡牌加载失败")); return; }
                    // Result is used as a raw type here, and its data is cast to a list of cards
                    // for the picker.
                    showCardPicker(person, (List<Models.FriendCard>) delivered.data);
                } });
            } });
        }

        private void showCardPicker(final Models.SocialPerson person, List<Models.FriendCard> cards) {
            final LinearLayout panel = dialogShell("转卡给 " + safe(person.name, "好友"));
            // The one-element array lets the option listeners, which are created before the dialog
            // exists, dismiss the dialog once present assigns it at the end of this method.
            final Dialog[] selector = new Dialog[1]; int listed = 0;
            for (final Models.FriendCard card : cards) {
                // Cards that are null, have no positive userCardId or nothing tradable are skipped
                // without counting. Valid cards still increase listed after the fortieth, so at
                // most 40 options appear, and listed is used only for the zero check.
                if (card == null || card.userCardId <= 0 || card.tradable <= 0 || listed++ >= 40) continue;
                View option = cardOption(card);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 88)); lp.topMargin = Ui.dp(activity, 8);
                panel.addView(option, lp);
                option.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (selector[0] != null) selector[0].dismiss(); showCardTransfer(person, card); } });
            }
            // With no valid card, the dialog still opens and shows a muted "no cards" line instead
            // of options.
            if (listed == 0) panel.addView(Ui.text(activity, "暂无可转卡牌", 13, Ui.MUTED), fieldParams());
            selector[0] = present(panel, 338, 460);
        }

        private void showCardTransfer(final Models.SocialPerson person, final Models.FriendCard card) {
            LinearLayout panel = dialogShell(safe(card.name, "卡牌"));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 88)); cardLp.bottomMargin = Ui.dp(activity, 4); panel.addView(cardOption(card), cardLp);
            // The hint shows the tradable count, raised to at least 1.
            final EditText count = Ui.input(activity, "数量（最多 " + Math.max(1, card.tradable) + "）", false); count.setSingleLine(true);
            final EditText memo = Ui.input(activity, "留言（可选）", false); panel.addView(count, fieldParams()); panel.addView(memo, fieldParams());
            final Button confirm = Ui.button(activity, "确认转卡", true); panel.addView(confirm, actionParams());
            final Dialog dialog = present(panel, 338, 420);
            confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Any parse failure, including blank or non-numeric text, falls back to 1.
                int quantity; try { quantity = Integer.parseInt(count.getText().toString().trim()); } catch (Throwable ignored) { quantity = 1; }
                // The quantity is clamped to the range from 1 to max(1, tradable). With tradable
                // 5, an input of 9 sends 5, -3 sends 1 and empty sends 1; with tradable 0, any
                // input sends 1.
                quantity = Math.max(1, Math.min(Math.max(1, card.tradable), quantity));
                final int value = quantity;
                final String note = memo.getText() == null ? "" : memo.getText().toString().trim();
                confirm.setEnabled(false);
                io.execute(new Runnable() { public void run() {
                    // The card is named by its userCardId together with the clamped quantity and
                    // the trimmed note.
                    ApiClient.Result result = null; try { result = api.transferFriendCard(person.id, card.userCardId, value, note); } catch (Throwable ignored) {}
                    final ApiClient.Result delivered = result;
                    main.post(new Runnable() { public void run() { confirm.setEnabled(true); if (delivered != null && delivered.ok) { dialog.dismiss(); Ui.toast(activity, safe(delivered.message, "转卡成功")); } else Ui.toast(activity, delivered == null ? "转卡失败，请稍后重试" : safe(delivered.message, "转卡失败")); } });
                } });
            } });
        }

        private void confirmDeleteChat(final Models.SocialPerson person) {
            LinearLayout panel = dialogShell("删除聊天记录");
            panel.addView(Ui.text(activity, "只清除你这一端与 " + safe(person.name, "好友") + " 的记录，此操作无法撤销。", 12.5f, Ui.MUTED), fieldParams());
            final Button confirm = Ui.button(activity, "确认删除", true); panel.addView(confirm, actionParams());
            final Dialog dialog = present(panel);
            confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                confirm.setEnabled(false);
                io.execute(new Runnable() { public void run() {
                    ApiClient.Result result = null; try { result = api.deleteFriendChat(person.id); } catch (Throwable ignored) {}
                    final ApiClient.Result delivered = result;
                    // After a successful delete the screen reloads, so the preview text no longer
                    // shows the cleared chat; a failure leaves the dialog open.
                    main.post(new Runnable() { public void run() { confirm.setEnabled(true); if (delivered != null && delivered.ok) { dialog.dismiss(); Ui.toast(activity, safe(delivered.message, "聊天记录已删除")); load(); } else Ui.toast(activity, delivered == null ? "删除失败，请稍后重试" : safe(delivered.message, "删除失败")); } });
                } });
            } });
        }

        /**
         * The shared dialog body: a padded, bordered column with a large heading. Callers add
         * their own fields and buttons below it.
         */
        private LinearLayout dialogShell(String title) {
            LinearLayout panel = Ui.column(activity); panel.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 18), Ui.dp(activity, 18), Ui.dp(activity, 18));
            panel.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 28, activity));
            TextView heading = Ui.text(activity, title, 20, Ui.TEXT); heading.setPadding(0, 0, 0, Ui.dp(activity, 12));
            panel.addView(heading, new LinearLayout.LayoutParams(-1, -2)); return panel;
        }

        /**
         * The default size is capped at 390 for the width; a height limit of 0 tells the general
         * overload to wrap the content.
         */
        private Dialog present(LinearLayout panel) { return present(panel, 390, 0); }

        private Dialog present(LinearLayout panel, int maxWidthDp, int maxHeightDp) {
            // The dialog can be dismissed by touching outside it. Its content is wrapped in a
            // ScrollView so tall panels can still be scrolled.
            Dialog dialog = Ui.dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(true);
            ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(panel, new LinearLayout.LayoutParams(-1, -2)); dialog.setContentView(scroll); dialog.show();
            // The window settings are applied after show(). The width is the screen width minus
            // Ui.dp(activity, 28), capped at Ui.dp of maxWidthDp.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.78f); window.setGravity(Gravity.CENTER);
                int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 28), Ui.dp(activity, maxWidthDp));
                // A positive maxHeightDp caps the height at the screen height minus
                // Ui.dp(activity, 150). For example, with a 2000 px screen where Ui.dp gives 450
                // for 150 and 1380 for 460, the height is 1380.
                int height = maxHeightDp > 0 ? Math.min(activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 150), Ui.dp(activity, maxHeightDp)) : ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setLayout(width, height);
            }
            Ui.dialogEnter(panel); return dialog;
        }

        /**
         * Builds the card tile used both as a picker option and as the header of the transfer
         * dialog: the rarity frame, the image, the name and the tradable count. A missing rarity
         * is treated as "C".
         */
        private View cardOption(Models.FriendCard card) {
            NativeViews.RarityFrameLayout frame = new NativeViews.RarityFrameLayout(activity);
            frame.setRarity(safe(card.rarity, "C")); frame.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2));
            frame.setClickable(true); frame.setOnTouchListener(NativeViews.pressScale(0.985f));
            LinearLayout row = Ui.row(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(activity, 9), Ui.dp(activity, 7), Ui.dp(activity, 12), Ui.dp(activity, 7)); row.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout imageFrame = new FrameLayout(activity);
            NativeViews.CardMediaView media = new NativeViews.CardMediaView(activity, 11);
            media.bind(safe(card.image, ""), "image", false, 320, false);
            imageFrame.addView(media, new FrameLayout.LayoutParams(-1, -1));
            row.addView(imageFrame, new LinearLayout.LayoutParams(Ui.dp(activity, 54), Ui.dp(activity, 72)));
            LinearLayout texts = Ui.column(activity);
            texts.addView(Ui.text(activity, safe(card.name, "卡牌"), 14.5f, Ui.TEXT), new LinearLayout.LayoutParams(-1, -2));
            texts.addView(Ui.text(activity, "[" + safe(card.rarity, "C") + "]  可转 " + Math.max(0, card.tradable), 11.5f, rarityColor(card.rarity)), new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1); textLp.leftMargin = Ui.dp(activity, 12); row.addView(texts, textLp);
            frame.addView(row, new FrameLayout.LayoutParams(-1, -1));
            // The count in this description and in the visible label is floored at 0, so a
            // negative tradable value shows as 0.
            frame.setContentDescription("选择卡牌 " + safe(card.name, "卡牌") + "，可转 " + Math.max(0, card.tradable));
            return frame;
        }

        private int rarityColor(String value) {
            // Upper-casing with Locale.US keeps the match independent of the device language, so
            // "ss" matches "SS". Any tag not listed, including "C" and blank, gets the last green
            // colour.
            String tag = safe(value, "C").toUpperCase(Locale.US);
            return "SS".equals(tag) ? Color.rgb(154, 226, 255) : "X".equals(tag) ? Color.rgb(25, 207, 178) :
                    "S+".equals(tag) ? Color.rgb(198, 108, 255) : "S".equals(tag) ? Color.rgb(245, 190, 65) :
                            "A".equals(tag) ? Color.rgb(176, 112, 255) : "B".equals(tag) ? Color.rgb(92, 163, 255) : Color.rgb(76, 205, 143);
        }

        private Button actionButton(String label) { Button button = Ui.button(activity, label, false); button.setBackground(Ui.bordered(Ui.CARD_3, Ui.LINE, 17, activity)); return button; }
        private LinearLayout.LayoutParams actionParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50)); lp.topMargin = Ui.dp(activity, 9); return lp; }
        private LinearLayout.LayoutParams fieldParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 48)); lp.topMargin = Ui.dp(activity, 9); return lp; }

        /**
         * Builds a notice row. The detail reads "verb · body" when the body is non-blank and just
         * the verb otherwise. When actor or verb are missing, the system-message and new-activity
         * fallbacks are used.
         */
        private View noticeRow(final Models.ActivityNotice notice) {
            LinearLayout row = Ui.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(activity, 11), Ui.dp(activity, 11), Ui.dp(activity, 11), Ui.dp(activity, 11));
            row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 18, activity));
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(activity); avatar.bind(safe(notice.avatar, "assets/default-avatar.png"), safe(notice.avatarFrame, ""));
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(activity, 46), Ui.dp(activity, 46)));
            LinearLayout texts = Ui.column(activity);
            String actor = safe(notice.actorName, "系统消息");
            texts.addView(Ui.text(activity, actor, 13.5f, Ui.TEXT), new LinearLayout.LayoutParams(-1, -2));
            String verb = safe(notice.verb, "有一条新动态");
            String detail = safe(notice.body, "").length() > 0 ? verb + " · " + notice.body : verb;
            TextView detailView = Ui.text(activity, detail, 10.5f, Ui.MUTED);
            detailView.setPadding(0, Ui.dp(activity, 4), 0, 0);
            texts.addView(detailView, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.leftMargin = Ui.dp(activity, 10); row.addView(texts, lp);
            // A post notice with a positive postId opens that post. Otherwise a positive actorId
            // opens that actor's profile, and if neither applies the tap does nothing.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if ("post".equals(notice.target) && notice.postId > 0) openPost(notice.postId); else if (notice.actorId > 0) openProfile(notice.actorId); } });
            return row;
        }

        /**
         * Appends to whatever host currently points to. While accept renders, that is the scratch
         * column rather than the visible container.
         */
        private void add(View view) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = Ui.dp(activity, 11); host.addView(view, lp); }
        private View section(String title) { TextView value = Ui.text(activity, title, 12, Ui.MUTED); value.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 8), 0, Ui.dp(activity, 5)); return value; }
        private View empty(String message) { TextView value = Ui.text(activity, message, 13, Ui.MUTED); value.setGravity(Gravity.CENTER); value.setPadding(0, Ui.dp(activity, 48), 0, Ui.dp(activity, 48)); return value; }
        /**
         * The method is looked up by name on the activity's own runtime class; getDeclaredMethod
         * does not search superclasses, and setAccessible allows a private method. Any failure,
         * including an exception thrown inside it, shows a toast.
         */
        private void openConversation(int userId) { try { Method method = activity.getClass().getDeclaredMethod("showNativeConversation", int.class); method.setAccessible(true); method.invoke(activity, Integer.valueOf(userId)); } catch (Throwable ignored) { Ui.toast(activity, "暂时无法进入会话，请稍后重试"); } }
        /**
         * Ids of zero or less are ignored without a message. The activity class is loaded by name,
         * so if it cannot be found or started the user only sees a toast.
         */
        private void openProfile(int userId) { if (userId <= 0) return; try { Intent intent = new Intent(activity, Class.forName("com.meldavio.ly.UserProfileActivity")); intent.putExtra("user_id", userId); activity.startActivity(intent); } catch (Throwable ignored) { Ui.toast(activity, "暂时无法打开用户主页"); } }
        /**
         * There is no id check here; the only caller opens a post only when postId is positive.
         */
        private void openPost(int postId) { try { Intent intent = new Intent(activity, Class.forName("com.meldavio.ly.PostDetailActivity")); intent.putExtra("post_id", postId); activity.startActivity(intent); } catch (Throwable ignored) { Ui.toast(activity, "暂时无法打开帖子"); } }
    }
}
