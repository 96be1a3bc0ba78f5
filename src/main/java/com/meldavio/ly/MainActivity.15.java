package com.meldavio.ly;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    private ApiClient api;
    private LinearLayout attachmentPreview;
    private ListView list;
    private int socialPageGeneration;
    private boolean nativeConversationOpen;
    private int nativeConversationUserId;
    private boolean loading;

    /**
     * One open private conversation. It is built once per open and tagged with the outer
     * socialPageGeneration value current at creation. Async responses compare that tag,
     * nativeConversationOpen and nativeConversationUserId so a screen that has been left stops
     * updating views and stops polling.
     */
    final class NativeChatScreen {
        private final int otherId;
        private final int generation;
        private final LinearLayout messages = Ui.column(MainActivity.this);
        private final ScrollView scroll = new ScrollView(MainActivity.this);
        private final EditText input = Ui.input(MainActivity.this, "输入消息", false);
        private final Button send = Ui.button(MainActivity.this, "发送", true);
        private final NativeViews.AvatarView headerAvatar = new NativeViews.AvatarView(MainActivity.this);
        private final TextView headerName = Ui.text(MainActivity.this, "私信", 15, Ui.TEXT);
        private final TextView headerMeta = Ui.text(MainActivity.this, "正在连接…", 10, Ui.MUTED);
        private final TextView attachmentStatus = Ui.text(MainActivity.this, "", 10, Ui.MUTED);
        private final HorizontalScrollView attachmentStrip = new HorizontalScrollView(MainActivity.this);
        private final LinearLayout attachmentPreview = Ui.row(MainActivity.this);
        final List<AttachmentPick> files = new ArrayList<>();
        private final Set<Integer> animatedMessageIds = new HashSet<>();
        private Models.ChatState state;
        private int lastMessageId;
        private String lastDate = "";
        private boolean loading;
        boolean sending;
        /**
         * A single Runnable instance is kept so schedulePoll can cancel it with removeCallbacks
         * before re-posting it.
         */
        private final Runnable poll = new Runnable() { @Override public void run() { loadIncremental(); } };

        NativeChatScreen(int otherId, int generation) {
            this.otherId = otherId;
            this.generation = generation;
        }

        View build() {
            FrameLayout page = new FrameLayout(MainActivity.this);
            page.setBackgroundColor(Ui.BG);

            LinearLayout header = Ui.row(MainActivity.this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 8));
            header.setBackground(Ui.bordered(Color.rgb(12, 13, 18), Color.argb(48, 255, 255, 255), 20, MainActivity.this));
            FrameLayout back = new FrameLayout(MainActivity.this);
            back.setBackground(Ui.circle(Color.argb(90, 42, 44, 55), MainActivity.this));
            NativeViews.VectorIconView backIcon = new NativeViews.VectorIconView(MainActivity.this, "back");
            backIcon.setIconColor(Ui.TEXT);
            back.addView(backIcon, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 22), Ui.dp(MainActivity.this, 22), Gravity.CENTER));
            back.setContentDescription("返回消息页");
            back.setOnTouchListener(NativeViews.pressScale(0.94f));
            header.addView(back, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 42), Ui.dp(MainActivity.this, 42)));
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 42), Ui.dp(MainActivity.this, 42));
            avatarLp.leftMargin = Ui.dp(MainActivity.this, 8);
            header.addView(headerAvatar, avatarLp);
            LinearLayout titleColumn = Ui.column(MainActivity.this);
            headerName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            headerName.setSingleLine(true);
            headerName.setEllipsize(TextUtils.TruncateAt.END);
            titleColumn.addView(headerName);
            headerMeta.setSingleLine(true);
            headerMeta.setEllipsize(TextUtils.TruncateAt.END);
            headerMeta.setPadding(0, Ui.dp(MainActivity.this, 2), 0, 0);
            titleColumn.addView(headerMeta);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
            titleLp.leftMargin = Ui.dp(MainActivity.this, 10);
            header.addView(titleColumn, titleLp);
            FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 62), Gravity.TOP);
            headerLp.leftMargin = headerLp.rightMargin = Ui.dp(MainActivity.this, 10);
            headerLp.topMargin = Ui.dp(MainActivity.this, 8);
            page.addView(header, headerLp);
            header.setElevation(Ui.dp(MainActivity.this, 10));
            View.OnClickListener openProfile = new View.OnClickListener() { @Override public void onClick(View view) { openUserProfile(otherId); } };
            headerAvatar.setOnTouchListener(NativeViews.pressScale(0.94f));
            titleColumn.setOnTouchListener(NativeViews.pressScale(0.98f));
            headerAvatar.setOnClickListener(openProfile);
            titleColumn.setOnClickListener(openProfile);
            back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { leaveConversation(); } });

            LinearLayout messageColumn = Ui.column(MainActivity.this);
            messageColumn.setPadding(Ui.dp(MainActivity.this, 14), Ui.dp(MainActivity.this, 7), Ui.dp(MainActivity.this, 14), 0);
            messages.addView(Ui.centerProgress(MainActivity.this));
            messageColumn.addView(messages);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            scroll.addView(messageColumn, new FrameLayout.LayoutParams(-1, -2));
            FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(-1, -1);
            // The 76 dp top margin clears the header, which is 62 dp tall plus an 8 dp top margin.
            // The 88 dp bottom margin keeps messages above the composer.
            scrollLp.topMargin = Ui.dp(MainActivity.this, 76);
            scrollLp.bottomMargin = Ui.dp(MainActivity.this, 88);
            page.addView(scroll, scrollLp);

            LinearLayout composer = Ui.column(MainActivity.this);
            composer.setPadding(Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 6), Ui.dp(MainActivity.this, 7), Ui.dp(MainActivity.this, 7));
            composer.setBackground(Ui.bordered(Color.rgb(17, 18, 23), Color.argb(92, 255, 255, 255), 20, MainActivity.this));
            attachmentStrip.setHorizontalScrollBarEnabled(false);
            attachmentStrip.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            attachmentStrip.setVisibility(android.view.View.GONE);
            attachmentPreview.setGravity(Gravity.CENTER_VERTICAL);
            composer.addView(attachmentStrip, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 64)));

            attachmentStatus.setSingleLine(true);
            attachmentStatus.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            attachmentStatus.setGravity(Gravity.CENTER_VERTICAL);
            attachmentStatus.setPadding(Ui.dp(MainActivity.this, 9), 0, Ui.dp(MainActivity.this, 7), Ui.dp(MainActivity.this, 4));
            attachmentStatus.setVisibility(android.view.View.GONE);
            attachmentStatus.setContentDescription("已选择的私信图片，可逐张删除");
            composer.addView(attachmentStatus, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 23)));
            LinearLayout inputRow = Ui.row(MainActivity.this);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout attach = new FrameLayout(MainActivity.this);
            attach.setBackground(Ui.circle(Color.argb(120, 42, 44, 55), MainActivity.this));
            NativeViews.VectorIconView attachIcon = new NativeViews.VectorIconView(MainActivity.this, "attach");
            attachIcon.setIconColor(Ui.TEXT);
            attach.addView(attachIcon, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 21), Ui.dp(MainActivity.this, 21), Gravity.CENTER));
            attach.setContentDescription("添加文件");
            attach.setOnTouchListener(NativeViews.pressScale(0.92f));
            inputRow.addView(attach, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 44), Ui.dp(MainActivity.this, 44)));
            input.setSingleLine(false);
            input.setMaxLines(3);
            // The input is multi-line, but the IME send action submits the message, as the send
            // button does.
            input.setImeOptions(EditorInfo.IME_ACTION_SEND);
            LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 48), 1);
            inputLp.leftMargin = Ui.dp(MainActivity.this, 7);
            inputRow.addView(input, inputLp);
            LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 78), Ui.dp(MainActivity.this, 46));
            sendLp.leftMargin = Ui.dp(MainActivity.this, 7);
            send.setSingleLine(true);
            send.setTextSize(11f);
            inputRow.addView(send, sendLp);
            composer.addView(inputRow);
            FrameLayout.LayoutParams composerLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            composerLp.leftMargin = composerLp.rightMargin = Ui.dp(MainActivity.this, 11);
            composerLp.bottomMargin = Ui.dp(MainActivity.this, 11);
            page.addView(composer, composerLp);
            composer.setElevation(Ui.dp(MainActivity.this, 16));
            send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { submit(); } });
            attach.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { pickFiles(); } });
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) { submit(); return true; }
                    return false;
                }
            });
            // Controls start disabled. bindHeader enables them only after state arrives with
            // canSend.
            setControlsEnabled(false);
            Ui.enter(composer, 70);
            return page;
        }

        void load() { loadConversation(true); }
        private void loadIncremental() { loadConversation(false); }
        private void loadConversation(final boolean full) {
            // Any overlapping load, or any load while a send is in flight, is deferred by 1.8 s
            // rather than run. This keeps at most one conversation request per screen and avoids
            // merging a poll into state that a send is changing.
            if (loading || sending) { schedulePoll(1800); return; }
            loading = true;
            io.execute(new Runnable() {
                @Override public void run() {
                    // A full load passes 0 as the cursor. An incremental poll passes the highest
                    // message id this screen has accepted.
                    final ApiClient.Result result = api.conversation(otherId, full ? 0 : lastMessageId);
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Drop the response if this chat screen is no longer the open one.
                            if (generation != socialPageGeneration || !nativeConversationOpen || nativeConversationUserId != otherId) { loading = false; return; }
                            loading = false;
                            if (result.ok && result.data != null) {
                                // If no state exists yet, an incremental result is treated as a
                                // full load. This covers a first full load that failed and was
                                // followed by a poll.
                                if (full || state == null) {
                                    state = (Models.ChatState) result.data;
                                    updateLastMessageId();
                                    bindHeader();
                                    renderMessages();
                                } else {
                                    Models.ChatState data = (Models.ChatState) result.data;
                                    // An incremental result only refreshes the header fields here.
                                    // Its messages are merged by id in appendIncoming rather than
                                    // replacing the list, so views already shown are kept.
                                    state.other = data.other;
                                    state.me = data.me;
                                    state.canSend = data.canSend;
                                    state.sendHint = data.sendHint;
                                    bindHeader();
                                    appendIncoming(data.messages);
                                }
                            } else {
                                headerMeta.setText(result.message);
                                // On failure with state already bound, the controls keep their
                                // current state. Only a screen that never loaded stays disabled.
                                if (state == null) setControlsEnabled(false);
                            }
                            // The next poll is scheduled after both success and failure, so
                            // polling survives errors. Only the stale-screen return above ends the
                            // chain.
                            schedulePoll(3200);
                        }
                    });
                }
            });
        }
        /**
         * The pending poll is removed first so at most one is queued. Without it, every load would
         * start another parallel chain.
         */
        private void schedulePoll(long delay) { main.removeCallbacks(poll); main.postDelayed(poll, delay); }
        private void bindHeader() {
            if (state == null) return;
            headerName.setText(state.other == null ? "私信" : state.other.name);
            headerAvatar.bind(state.other == null ? "" : state.other.avatar, "");
            String meta = "用户 ID #" + otherId;
            if (state.sendHint.length() > 0) meta += "  ·  " + state.sendHint;
            headerMeta.setText(meta);
            // The composer is usable only when the server allows sending and no send is in
            // progress.
            setControlsEnabled(state.canSend && !sending);
        }
        private void renderMessages() {
            // lastDate is reset so the first message of a fresh render always gets its date
            // separator.
            messages.removeAllViews(); lastDate = "";
            for (Models.ChatMessage item : state.messages) addMessageView(item, false);
            if (state.messages.isEmpty()) {
                TextView empty = Ui.text(MainActivity.this, "可以从这里开始对话", 12, Ui.MUTED);
                empty.setGravity(Gravity.CENTER); empty.setPadding(0, Ui.dp(MainActivity.this, 60), 0, 0);
                messages.addView(empty);
            }
            scrollToBottom();
        }
        private void appendIncoming(List<Models.ChatMessage> incoming) {
            if (incoming == null || incoming.isEmpty()) return;
            boolean wasEmpty = state.messages.isEmpty();
            // This is measured before any view is added, because new rows grow the content height
            // and would make the check fail.
            boolean shouldScroll = isNearBottom();
            Set<Integer> seen = new HashSet<>();
            for (Models.ChatMessage item : state.messages) seen.add(item.id);
            // When the list was empty, it shows the empty-state text or the progress view, which
            // must go before real rows are added.
            if (wasEmpty) { messages.removeAllViews(); lastDate = ""; }
            for (Models.ChatMessage item : incoming) {
                // Messages with non-positive ids and ids already present are skipped.
                // lastMessageId advances only for accepted messages.
                if (item.id <= 0 || seen.contains(item.id)) continue;
                state.messages.add(item); seen.add(item.id); lastMessageId = Math.max(lastMessageId, item.id);
                addMessageView(item, true);
            }
            if (shouldScroll || wasEmpty) scrollToBottom();
        }
        private void addMessageView(Models.ChatMessage item, boolean animate) {
            // A date separator is emitted only when the label differs from the previous message's
            // label. An empty label never emits one and leaves lastDate unchanged.
            if (item.dateLabel.length() > 0 && !item.dateLabel.equals(lastDate)) {
                lastDate = item.dateLabel;
                TextView date = Ui.text(MainActivity.this, lastDate, 9.5f, Ui.MUTED);
                date.setGravity(Gravity.CENTER); date.setPadding(0, Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 6)); messages.addView(date);
            }
            View row = messageBubble(item); messages.addView(row);
            // Each id animates at most once per screen. Full renders pass false and never animate.
            if (animate && !animatedMessageIds.contains(item.id)) { animatedMessageIds.add(item.id); Ui.enter(row, 0); }
        }
        /**
         * With no messages this stays 0, so the next incremental poll sends the same cursor as a
         * full load.
         */
        private void updateLastMessageId() {
            lastMessageId = 0;
            if (state == null) return;
            for (Models.ChatMessage item : state.messages) lastMessageId = Math.max(lastMessageId, item.id);
        }
        private boolean isNearBottom() {
            View child = scroll.getChildAt(0); if (child == null) return true;
            // The view counts as near the bottom within 110 dp of the end. Example at density 1:
            // content 2000 px and viewport 800 px gives a threshold of 1090 px for scrollY.
            return scroll.getScrollY() + scroll.getHeight() >= child.getHeight() - Ui.dp(MainActivity.this, 110);
        }
        /**
         * The scroll is posted so it runs after the newly added rows have been laid out. Otherwise
         * it would stop at the old bottom.
         */
        private void scrollToBottom() { scroll.post(new Runnable() { @Override public void run() { scroll.fullScroll(ScrollView.FOCUS_DOWN); } }); }
        private View messageBubble(Models.ChatMessage item) {
            LinearLayout row = Ui.row(MainActivity.this);
            // Own messages align to the end with the avatar after the bubble. Others align to the
            // start with the avatar before it.
            row.setGravity((item.mine ? Gravity.END : Gravity.START) | Gravity.TOP);
            final int profileId = item.senderId;
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(MainActivity.this);
            Models.SocialPerson person = item.mine ? (state == null ? null : state.me) : (state == null ? null : state.other);
            avatar.bind(person == null ? "" : person.avatar, "");
            avatar.setContentDescription("查看" + (person == null ? "用户" : person.name) + "主页");
            avatar.setOnTouchListener(NativeViews.pressScale(0.92f));
            // Senders with non-positive ids do not open a profile.
            avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (profileId > 0) openUserProfile(profileId); } });
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 34), Ui.dp(MainActivity.this, 34));
            if (!item.mine) {
                avatarLp.rightMargin = Ui.dp(MainActivity.this, 7);
                row.addView(avatar, avatarLp);
            }
            LinearLayout bubble = Ui.column(MainActivity.this);
            bubble.setPadding(Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 8), Ui.dp(MainActivity.this, 11), Ui.dp(MainActivity.this, 8));
            bubble.setBackground(Ui.bordered(item.mine ? Color.rgb(36, 40, 51) : Color.rgb(22, 23, 29), Color.argb(item.mine ? 92 : 60, 255, 255, 255), 12, MainActivity.this));
            // A media gallery takes priority. The single image is shown only when the media list
            // is empty.
            if (!item.media.isEmpty()) {
                bubble.addView(NativeViews.chatMediaGallery(MainActivity.this, item.media));
            } else if (item.image.length() > 0) {
                NativeViews.RoundedImageView image = new NativeViews.RoundedImageView(MainActivity.this, 9);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.bind(item.image, 240);
                bubble.addView(image, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 68), Ui.dp(MainActivity.this, 68)));
            }
            // A message with only a video and no text shows the "[视频]" label instead.
            String content = item.content.length() > 0 ? item.content : (item.video.length() > 0 ? "[视频]" : "");
            if (content.length() > 0) {
                TextView text = Ui.text(MainActivity.this, content, 12.5f, Ui.TEXT);
                text.setMaxWidth(Ui.dp(MainActivity.this, 245)); text.setLineSpacing(0, 1.15f);
                bubble.addView(text);
                // The text is moved to index 0 so it sits above any gallery or image already added
                // to the bubble.
                bubble.removeView(text); bubble.addView(text, 0);
            }
            TextView status = Ui.text(MainActivity.this, item.mine ? (item.read ? "已读" : "已发送") : "", 8.5f, Ui.DIM);
            if (item.mine) { status.setGravity(Gravity.END); status.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0); bubble.addView(status); }
            // Text-only bubbles wrap their content. Media bubbles get min(250 dp, screen width −
            // 105 dp); at density 2 on a 600 px screen that is min(500, 390) = 390 px.
            row.addView(bubble, new LinearLayout.LayoutParams(
                    item.media.isEmpty() ? -2 : Math.min(Ui.dp(MainActivity.this, 250), getResources().getDisplayMetrics().widthPixels - Ui.dp(MainActivity.this, 105)), -2));
            if (item.mine) {
                avatarLp.leftMargin = Ui.dp(MainActivity.this, 7);
                row.addView(avatar, avatarLp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(MainActivity.this, 5); row.setLayoutParams(lp);
            return row;
        }
        private void pickFiles() {
            // The picker opens only when a conversation is loaded, sending is allowed and no send
            // is running.
            if (sending || state == null || !state.canSend) return;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*","audio/*","application/pdf","text/plain","application/zip","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 706);
        }
        void onFilesPicked(Intent data) {
            // Picks that arrive while sending are dropped entirely.
            if (data == null || sending) return;
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // Multiple selections arrive in ClipData, and a single selection arrives in
                // getData. Selection stops at 5 files in total, including ones already chosen, so
                // extra picks are ignored.
                for (int i = 0; i < clipData.getItemCount() && files.size() < 5; i++) addFile(clipData.getItemAt(i).getUri());
            } else if (data.getData() != null && files.size() < 5) {
                addFile(data.getData());
            }
            renderSelectedFiles();
        }
    }
}
