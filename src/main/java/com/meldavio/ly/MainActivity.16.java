package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private ApiClient api;
    private LinearLayout attachmentPreview;
    private ListView list;
    private boolean nativeConversationOpen;
    private int nativeConversationUserId;
    private int socialPageGeneration;
    /**
     * All network work for both screens shares these four threads. Results come back through main.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private int activeTab = 0;

    /**
     * One picked attachment. size is 0 when the provider does not report it.
     */
    private static final class AttachmentPick {
        Uri uri;
        String name = "附件";
        String mime = "application/octet-stream";
        long size;
    }

    /**
     * Chat screen for one other user. generation ties it to the page build that created it.
     */
    final class NativeChatScreen {
        private final int otherId;
        private final int generation;
        private final ScrollView scroll = new ScrollView(MainActivity.this);
        private final EditText input = Ui.input(MainActivity.this, "输入消息", false);
        private final Button send = Ui.button(MainActivity.this, "发送", true);
        private final TextView headerMeta = Ui.text(MainActivity.this, "正在连接…", 10, Ui.MUTED);
        private final TextView attachmentStatus = Ui.text(MainActivity.this, "", 10, Ui.MUTED);
        private final HorizontalScrollView attachmentStrip = new HorizontalScrollView(MainActivity.this);
        private final LinearLayout attachmentPreview = Ui.row(MainActivity.this);
        final List<AttachmentPick> files;
        private Models.ChatState state;
        boolean sending;

        private void addFile(Uri uri) {
            if (uri == null) return;
            // At most 6 attachments are allowed. A seventh pick gets a toast and is not added.
            if (files.size() >= 6) {
                Ui.toast(MainActivity.this, "一次最多选择 6 张图片");
                return;
            }
            for (AttachmentPick file : files) {
                // Picking a Uri that is already in the list is ignored without any message.
                if (uri.equals(file.uri)) return;
            }
            try {
                // This fails when the grant is not persistable. The pick still goes on, with read
                // access limited to what the picker granted.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
            Cursor cursor = null;
            AttachmentPick file = new AttachmentPick();
            file.uri = uri;
            file.mime = getContentResolver().getType(uri);
            file.name = "附件";
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0 && cursor.getString(nameIndex) != null) file.name = cursor.getString(nameIndex);
                    // Size stays 0 when the provider has no size column or the query fails.
                    if (sizeIndex >= 0) file.size = cursor.getLong(sizeIndex);
                }
            } catch (Throwable ignored) {
            } finally {
                if (cursor != null) cursor.close();
            }
            files.add(file);
        }

        private void submit() {
            final String content = input.getText().toString().trim();
            // Text is trimmed first, so a message of only spaces counts as empty. It can still be
            // sent if at least one attachment is picked.
            if (sending || state == null || !state.canSend || (content.length() == 0 && files.isEmpty())) return;
            sending = true;
            setControlsEnabled(false);
            send.setText("发送中…");
            // The upload loop works on this copy, not on files. The remove buttons also ignore
            // clicks while sending, so the list being sent cannot change during the upload.
            final List<AttachmentPick> selected = new ArrayList<>(files);
            io.execute(new Runnable() {
                @Override
                public void run() {
                    List<String> keys = new ArrayList<>();
                    for (int index = 0; index < selected.size(); index++) {
                        // The counter is 1-based, so the second of three files shows "正在上传 2 / 3".
                        // The text is posted to the main thread because views are changed only
                        // there.
                        final int progress = index + 1;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                attachmentStatus.setVisibility(View.VISIBLE);
                                attachmentStatus.setText("正在上传 " + progress + " / " + selected.size());
                            }
                        });
                        AttachmentPick file = selected.get(index);
                        ApiClient.Result<String> upload = api.upload(file.uri, file.name, file.mime, file.size);
                        // The first failed or empty upload ends the whole send. Keys already
                        // uploaded are not sent, and the selection stays in place so the user can
                        // try again.
                        if (!upload.ok || upload.data == null) {
                            finishSending(ApiClient.Result.fail(upload.message));
                            return;
                        }
                        keys.add(upload.data);
                    }
                    ApiClient.Result<Models.ChatAction> response = api.sendMessage(otherId, content, keys);
                    finishSending(response);
                }
            });
        }

        private void finishSending(final ApiClient.Result<Models.ChatAction> response) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // Results arriving after the page was rebuilt, the conversation was closed, or
                    // a different user's chat was opened are dropped here. This keeps a late send
                    // from writing into a screen that no longer shows this conversation.
                    if (generation != socialPageGeneration || !nativeConversationOpen || nativeConversationUserId != otherId) return;
                    sending = false;
                    send.setText("发送");
                    if (!response.ok || response.data == null || response.data.chat == null) {
                        headerMeta.setText(response.message);
                        renderSelectedFiles();
                        setControlsEnabled(state != null && state.canSend);
                        // After a failure, polling resumes sooner (2600 ms) than after a
                        // successful send (3200 ms).
                        schedulePoll(2600);
                        return;
                    }
                    input.setText("");
                    files.clear();
                    renderSelectedFiles();
                    state = response.data.chat;
                    updateLastMessageId();
                    bindHeader();
                    renderMessages();
                    schedulePoll(3200);
                }
            });
        }

        private void setControlsEnabled(boolean enabled) {
            input.setEnabled(enabled);
            send.setEnabled(enabled);
        }

        boolean isBusy() {
            return sending;
        }

        private void leaveConversation() {
            // The user cannot leave while an upload or send is running, because its result is
            // applied to this screen.
            if (sending) {
                Ui.toast(MainActivity.this, "文件或消息发送完成前不能退出");
                return;
            }
            showNativeFriends();
        }

        final void renderSelectedFiles() {
            attachmentPreview.removeAllViews();
            if (files.isEmpty()) {
                attachmentStatus.setText("");
                attachmentStatus.setVisibility(View.GONE);
                attachmentStrip.setVisibility(View.GONE);
                ViewGroup.LayoutParams scrollLoose = scroll.getLayoutParams();
                if (scrollLoose instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollLoose;
                    // 88 dp clears the input bar alone. The 156 dp below also leaves room for the
                    // attachment strip.
                    scrollParams.bottomMargin = Ui.dp(MainActivity.this, 88);
                    scroll.setLayoutParams(scrollParams);
                }
                return;
            }
            attachmentStrip.setVisibility(View.VISIBLE);
            attachmentStrip.scrollTo(0, 0);
            int count = files.size();
            for (int index = 0; index < count; index++) {
                final AttachmentPick file = files.get(index);
                FrameLayout frame = new FrameLayout(MainActivity.this);
                NativeViews.RoundedImageView preview = new NativeViews.RoundedImageView(MainActivity.this, 8);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try {
                    // loadThumbnail exists from API 29. Older versions load the full image through
                    // setImageURI. Any failure leaves the preview blank but keeps the entry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        int size = Ui.dp(MainActivity.this, 52);
                        preview.setImageBitmap(getContentResolver().loadThumbnail(file.uri, new Size(size, size), null));
                    } else {
                        preview.setImageURI(file.uri);
                    }
                } catch (Throwable ignored) {
                }
                preview.setContentDescription("已选图片 " + (index + 1));
                frame.addView(preview, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 52), Ui.dp(MainActivity.this, 52), Gravity.BOTTOM | Gravity.LEFT));
                TextView remove = Ui.text(MainActivity.this, "×", 12, Ui.WHITE);
                remove.setGravity(Gravity.CENTER);
                remove.setBackground(Ui.circle(Color.argb(232, 58, 24, 34), MainActivity.this));
                remove.setContentDescription("删除第 " + (index + 1) + " 张图片");
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sending) return;
                        // AttachmentPick does not override equals, so this removes this exact pick
                        // even if two picks look alike.
                        if (files.remove(file)) renderSelectedFiles();
                    }
                });
                frame.addView(remove, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 18), Gravity.TOP | Gravity.END));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 58), Ui.dp(MainActivity.this, 56));
                params.rightMargin = Ui.dp(MainActivity.this, 6);
                attachmentPreview.addView(frame, params);
            }
            attachmentStatus.setText("已选择 " + count + "/6 张图片");
            attachmentStatus.setVisibility(View.VISIBLE);
            attachmentStatus.setClickable(false);
            attachmentStatus.setContentDescription("已选择的图片，每张右上角按钮可单独删除");
            ViewGroup.LayoutParams scrollLoose = scroll.getLayoutParams();
            if (scrollLoose instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollLoose;
                scrollParams.bottomMargin = Ui.dp(MainActivity.this, 156);
                scroll.setLayoutParams(scrollParams);
            }
        }

    }

    /**
     * Friends or messages page, chosen by friendsMode. requestSerial tracks the newest load.
     */
    private final class NativeSocialScreen {
        private final int generation;
        private final boolean friendsMode;
        private final LinearLayout host = Ui.column(MainActivity.this);
        private final TextView status = Ui.text(MainActivity.this, "", 11, Ui.MUTED);
        private EditText search;
        private Models.SocialState state;
        private String query = "";
        private int requestSerial;
        private final Runnable searchRequest = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };

        NativeSocialScreen(int generation, boolean friendsMode) {
            this.generation = generation;
            this.friendsMode = friendsMode;
            status.setGravity(Gravity.CENTER);
        }

        View build() {
            LinearLayout content = standardContent();
            // The large bottom padding keeps the last card from being covered.
            content.setPadding(Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 15), Ui.dp(MainActivity.this, 124));
            TextView title = Ui.text(MainActivity.this, friendsMode ? "好友" : "消息", 27, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(title);
            TextView caption = Ui.text(MainActivity.this, friendsMode ? "互相关注与即时用户搜索" : "点赞、收藏、关注与交易动态", 10.5f, Ui.MUTED);
            caption.setPadding(0, Ui.dp(MainActivity.this, 4), 0, Ui.dp(MainActivity.this, 11));
            content.addView(caption);
            if (friendsMode) {
                search = Ui.input(MainActivity.this, "输入昵称，自动查找", false);
                search.setSingleLine(true);
                search.setImeOptions(EditorInfo.IME_ACTION_DONE);
                content.addView(search, new LinearLayout.LayoutParams(-1, Ui.dp(MainActivity.this, 46)));
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                        String next = sequence == null ? "" : sequence.toString().trim();
                        // The text is trimmed, so edits that only add or remove surrounding spaces
                        // do not start a new search.
                        if (next.equals(query)) return;
                        query = next;
                        // Bumping the serial here makes any load already in flight stale. Its
                        // result is then dropped by the serial check when it comes back.
                        requestSerial++;
                        main.removeCallbacks(searchRequest);
                        // Typing is debounced by 65 ms. Clearing the box reloads at once so the
                        // friends list comes back without delay. searchRequest is a single
                        // instance, so removeCallbacks cancels the pending run.
                        main.postDelayed(searchRequest, next.length() == 0 ? 0 : 65);
                    }

                    @Override
                    public void afterTextChanged(Editable sequence) {
                    }
                });
            }
            status.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 4));
            content.addView(status);
            host.addView(Ui.centerProgress(MainActivity.this));
            content.addView(host);
            return pageScroll(content);
        }

        void load() {
            // "加载中…" shows only before the first result. Later loads keep the old list visible
            // until they finish.
            status.setText(state == null ? "加载中…" : "");
            final int serial = ++requestSerial;
            io.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiClient.Result<Models.SocialState> loaded = api.socialState(query, friendsMode);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A result is applied only if it is from the newest request and this
                            // page is still current. The page must also be on tab 4 with no
                            // conversation open.
                            if (generation != socialPageGeneration || activeTab != 4 || nativeConversationOpen || serial != requestSerial) return;
                            if (!loaded.ok || loaded.data == null) {
                                status.setText(loaded.message);
                                // On failure the host is emptied, which also removes the loading
                                // spinner. Only the error text stays.
                                host.removeAllViews();
                                return;
                            }
                            state = loaded.data;
                            status.setText("");
                            render();
                        }
                    });
                }
            });
        }

        private void render() {
            host.removeAllViews();
            if (state == null) return;
            if (friendsMode) {
                // A non-empty query shows search results. An empty query shows the friend list.
                List<Models.SocialPerson> people = query.length() > 0 ? state.searchResults : state.friends;
                int delay = 0;
                for (Models.SocialPerson person : people) {
                    View card = socialPersonCard(person, !friendsMode);
                    host.addView(card, spacedPanelParams());
                    // The entry stagger stops at the ninth card: cards 9 and later all wait 8 × 24
                    // = 192 ms.
                    Ui.enter(card, Math.min(delay, 8) * 24);
                    delay++;
                }
                if (people.isEmpty()) {
                    String text = query.length() > 0 ? "没有找到该用户" : "暂无互关好友";
                    TextView empty = Ui.text(MainActivity.this, text, 13, Ui.MUTED);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(0, Ui.dp(MainActivity.this, 54), 0, 0);
                    host.addView(empty);
                }
            } else {
                if (!state.notifications.isEmpty()) {
                    TextView heading = Ui.text(MainActivity.this, "互动通知", 12, Ui.MUTED);
                    heading.setPadding(Ui.dp(MainActivity.this, 4), Ui.dp(MainActivity.this, 3), 0, Ui.dp(MainActivity.this, 7));
                    host.addView(heading);
                }
                int delay = 0;
                for (final Models.ActivityNotice notice : state.notifications) {
                    View card = activityNoticeCard(notice);
                    host.addView(card, spacedPanelParams());
                    // Same cap with a 20 ms step, so no card waits longer than 160 ms.
                    Ui.enter(card, Math.min(delay, 8) * 20);
                    delay++;
                }
                if (state.notifications.isEmpty()) {
                    TextView empty = Ui.text(MainActivity.this, "暂无互动消息", 13, Ui.MUTED);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(0, Ui.dp(MainActivity.this, 54), 0, 0);
                    host.addView(empty);
                }
            }
        }

        private View activityNoticeCard(final Models.ActivityNotice notice) {
            LinearLayout card = Ui.row(MainActivity.this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 12), Ui.dp(MainActivity.this, 13), Ui.dp(MainActivity.this, 12));
            int stroke = notice.unread ? Color.argb(125, 140, 174, 232) : Color.argb(60, 255, 255, 255);
            card.setBackground(Ui.bordered(Color.rgb(16, 17, 22), stroke, 18, MainActivity.this));
            // Notices with an actor show an avatar. Others show an icon picked from the type.
            if (notice.actorName.length() > 0) {
                NativeViews.AvatarView avatar = new NativeViews.AvatarView(MainActivity.this);
                avatar.bind(notice.avatar, "");
                // Only a positive actorId makes the avatar open a profile.
                if (notice.actorId > 0) {
                    avatar.setOnTouchListener(NativeViews.pressScale(0.94f));
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserProfile(notice.actorId);
                        }
                    });
                }
                card.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46)));
            } else {
                FrameLayout icon = new FrameLayout(MainActivity.this);
                icon.setBackground(Ui.bordered(Color.rgb(25, 27, 35), Color.argb(78, 148, 177, 223), 14, MainActivity.this));
                // "favorite" is checked before "like", so a type containing both gets the bookmark
                // icon.
                String iconName = notice.type.contains("favorite") ? "bookmark" : (notice.type.contains("like") ? "heart" : "message");
                NativeViews.VectorIconView iconView = new NativeViews.VectorIconView(MainActivity.this, iconName);
                iconView.setIconColor(Color.rgb(190, 209, 239));
                icon.addView(iconView, new FrameLayout.LayoutParams(Ui.dp(MainActivity.this, 23), Ui.dp(MainActivity.this, 23), Gravity.CENTER));
                card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46)));
            }
            LinearLayout textColumn = Ui.column(MainActivity.this);
            if (notice.actorName.length() > 0) {
                View identity = NativeViews.identityLine(MainActivity.this, notice.actorName, notice.nicknameColor, notice.activeTitle, notice.titleStyle, 13.5f);
                if (notice.actorId > 0) {
                    identity.setOnTouchListener(NativeViews.pressScale(0.97f));
                    identity.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserProfile(notice.actorId);
                        }
                    });
                }
                textColumn.addView(identity);
            }
            // Without an actor line, the verb is the first line and takes the larger size.
            TextView verb = Ui.text(MainActivity.this, notice.verb, notice.actorName.length() > 0 ? 11.5f : 13.5f, Ui.TEXT);
            verb.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            verb.setPadding(0, notice.actorName.length() > 0 ? Ui.dp(MainActivity.this, 4) : 0, 0, 0);
            textColumn.addView(verb);
            if (notice.body.length() > 0) {
                TextView body = Ui.text(MainActivity.this, notice.body, 10.5f, Ui.MUTED);
                body.setMaxLines(2);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setPadding(0, Ui.dp(MainActivity.this, 4), 0, 0);
                textColumn.addView(body);
            }
            if (notice.dateLabel.length() > 0) {
                TextView date = Ui.text(MainActivity.this, notice.dateLabel, 9.5f, Ui.DIM);
                date.setPadding(0, Ui.dp(MainActivity.this, 5), 0, 0);
                textColumn.addView(date);
            }
            // Zero width with weight 1 lets the text column take all space left between the icon
            // and the arrow.
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1);
            columnParams.leftMargin = Ui.dp(MainActivity.this, 11);
            card.addView(textColumn, columnParams);
            NativeViews.VectorIconView arrow = new NativeViews.VectorIconView(MainActivity.this, "chevron");
            arrow.setIconColor(Ui.DIM);
            card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 18), Ui.dp(MainActivity.this, 18)));
            card.setOnTouchListener(NativeViews.pressScale(0.985f));
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are routed in this order: a post with a positive id, market, bank,
                    // then the actor's profile. A notice that matches none of these does nothing.
                    if ("post".equals(notice.target) && notice.postId > 0) openPost(notice.postId);
                    else if ("market".equals(notice.target)) showNativeAsset("market", "市场", 204);
                    else if ("bank".equals(notice.target)) showNativeAsset("bank", "银行", 205);
                    else if (notice.actorId > 0) openUserProfile(notice.actorId);
                }
            });
            return card;
        }
    }

}
