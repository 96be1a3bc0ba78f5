/*
 * Shows one post with its paged replies and lets the user react to it, post replies with
 * attachments, and open a dialog holding the child replies of any reply. onCreate builds a
 * scrolling column with a floating close button and reply bar, then calls load(true). Every
 * network call runs on the single io thread, and its result is posted back to the main handler,
 * where it is merged into detail and render rebuilds the whole column from it. loadSeq discards
 * stale page results. replyUploading and ThreadSession.locked block leaving while a send is in
 * progress, and threadSession tells picker results and late callbacks which dialog is current.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PostDetailActivity extends Activity {

    /**
     * The two request codes tell onActivityResult where picked files go: 19101 goes to the reply
     * bar's replyFiles, and 19102 goes to the open thread dialog's own list.
     */
    private static final int PICK_REPLY_ATTACHMENTS = 19101;
    private static final int PICK_CHILD_ATTACHMENTS = 19102;
    /**
     * With a single worker thread, page loads, reactions, uploads and thread requests run strictly
     * one after another in submit order, so a long upload delays any page load queued behind it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted here because views may only be touched on the main thread;
     * onDestroy empties this queue so late results never reach torn-down views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Attachments chosen for the bottom reply bar. They are cleared only after a reply succeeds,
     * so a failed send keeps them for another try.
     */
    private final List<AttachmentPick> replyFiles = new ArrayList<>();
    private ApiClient api;
    private int postId;
    private LinearLayout contentRoot;
    private NativeViews.ObservableScrollView scroll;

    private EditText replyInput;
    private FrameLayout replyAttachButton;
    private TextView replyAttachmentBadge;
    private FrameLayout sendButton;
    /**
     * Stays null until the first successful page arrives. Later pages append their replies into
     * this same object, so the post always comes from the latest reset load.
     */
    private Models.Detail detail;
    /**
     * The server's cursor for the next page. It is reset to 0 by a reset load and otherwise copied
     * from detail.nextCursor after each page.
     */
    private int cursor;
    /**
     * True while a page request is outstanding. Only append loads check it; a reset load runs
     * regardless.
     */
    private boolean loading;
    /**
     * Counts every load started. A result is applied only if its captured number still equals this
     * field, so the newest request wins.
     */
    private int loadSeq;
    /**
     * True from the moment a bar reply starts sending until its result is handled. While it is
     * set, the picker, close button and back key are refused.
     */
    private boolean replyUploading;
    /**
     * The dialog session currently shown, or null. Picker results for child attachments and every
     * session callback compare against it before touching views.
     */
    private ThreadSession threadSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Immersive.apply(this);
        api = ApiClient.get(this);
        // Missing extras give 0, which is passed unchanged to every API call for this screen.
        postId = getIntent().getIntExtra("post_id", 0);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        scroll = new NativeViews.ObservableScrollView(this);
        // With clipping off, cards scroll through the padded edges instead of being cut at them.
        scroll.setClipToPadding(false);
        scroll.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
        contentRoot = Ui.column(this);
        // The 66 dp top padding clears the close button (13 dp margin + 46 dp = 59 dp). The 136 dp
        // bottom padding exceeds the reply bar's 66 + 12 = 78 dp, so the last card can scroll
        // fully above the bar.
        contentRoot.setPadding(0, Ui.dp(this, 66), 0, Ui.dp(this, 136));
        scroll.addView(contentRoot);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // This must come after scroll is created, because the bar's blur view takes scroll as its
        // source.
        View replyBar = buildReplyBar();
        FrameLayout.LayoutParams inputLp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 66), Gravity.BOTTOM);
        inputLp.leftMargin = Ui.dp(this, 14);
        inputLp.rightMargin = Ui.dp(this, 14);
        inputLp.bottomMargin = Ui.dp(this, 12);
        root.addView(replyBar, inputLp);
        // The bar and close button are added after scroll, so they draw over it; their elevation
        // also casts shadows onto the content.
        replyBar.setElevation(Ui.dp(this, 18));

        FrameLayout back = iconButton("close");
        back.setContentDescription("关闭回复页");
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46), Gravity.TOP | Gravity.START);
        backLp.leftMargin = Ui.dp(this, 17);
        backLp.topMargin = Ui.dp(this, 13);
        root.addView(back, backLp);
        back.setElevation(Ui.dp(this, 14));
        back.setOnClickListener(v -> {
            // Leaving now would abandon a reply whose upload is still running, so the press is
            // refused with a toast.
            if (replyUploading) { Ui.toast(PostDetailActivity.this, "附件上传完成前不能退出"); return; }
            finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        setContentView(root);
        // Load the next page when the scroll position nears the end of the content.
        scroll.setListener((scrollY, oldScrollY) -> {
            View child = scroll.getChildAt(0);
            // For example, with 2000 dp of content in an 800 dp viewport, this fires once scrollY
            // reaches 2000 - 240 - 800 = 960 dp. load(false) filters repeated calls, so firing on
            // every scroll event is harmless.
            if (child != null && scrollY + scroll.getHeight() >= child.getHeight() - Ui.dp(this, 240)) load(false);
        });
        // Because detail is still null here, this first reset also puts a centered spinner in the
        // column.
        load(true);
    }

    /**
     * Builds a bordered square with rounded corners, a centered 24 dp glyph and press-scale
     * feedback. It is shared by the page close button and by the dialog's close and attach
     * buttons.
     */
    private FrameLayout iconButton(String icon) {
        FrameLayout button = new FrameLayout(this);
        button.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        NativeViews.VectorIconView glyph = new NativeViews.VectorIconView(this, icon);
        glyph.setIconColor(Ui.TEXT);
        button.addView(glyph, new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
        button.setOnTouchListener(NativeViews.pressScale(0.88f));
        return button;
    }

    /**
     * Stacks a blur of the scrolling content under a translucent row holding attach, input and
     * send. It assigns the replyAttachButton, replyAttachmentBadge, replyInput and sendButton
     * fields that later methods null-check.
     */
    private View buildReplyBar() {
        FrameLayout shell = new FrameLayout(this);
        shell.setClipChildren(true);
        shell.setClipToPadding(true);
        shell.addView(new NativeViews.BackdropBlurView(this, scroll, 27), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 7), Ui.dp(this, 6), Ui.dp(this, 7));
        // An alpha of 24 out of 255 keeps the row mostly see-through, so the blur underneath
        // shows.
        bar.setBackground(Ui.bordered(Color.argb(24, 17, 18, 24), Ui.LINE, 27, this));

        replyAttachButton = new FrameLayout(this);
        replyAttachButton.setContentDescription("添加回复附件");
        replyAttachButton.setBackground(Ui.circle(Ui.CARD_2, this));
        NativeViews.VectorIconView clip = new NativeViews.VectorIconView(this, "attach");
        clip.setIconColor(Ui.TEXT);
        replyAttachButton.addView(clip, new FrameLayout.LayoutParams(Ui.dp(this, 21), Ui.dp(this, 21), Gravity.CENTER));
        replyAttachmentBadge = Ui.text(this, "", 8.5f, Ui.BLACK);
        replyAttachmentBadge.setGravity(Gravity.CENTER);
        replyAttachmentBadge.setBackground(Ui.circle(Color.rgb(232, 205, 144), this));
        replyAttachmentBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(Ui.dp(this, 17), Ui.dp(this, 17), Gravity.TOP | Gravity.END);
        badgeLp.rightMargin = Ui.dp(this, 1);
        badgeLp.topMargin = Ui.dp(this, 1);
        replyAttachButton.addView(replyAttachmentBadge, badgeLp);
        LinearLayout.LayoutParams attachLp = new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 48));
        attachLp.rightMargin = Ui.dp(this, 3);
        bar.addView(replyAttachButton, attachLp);
        replyAttachButton.setOnTouchListener(NativeViews.pressScale(0.9f));
        // The picker is not opened during an upload; onActivityResult checks replyUploading again
        // before adding anything.
        replyAttachButton.setOnClickListener(v -> { if (!replyUploading) startActivityForResult(AttachmentPick.chooser(true), PICK_REPLY_ATTACHMENTS); });

        replyInput = new EditText(this);
        replyInput.setSingleLine(false);
        replyInput.setMaxLines(3);
        replyInput.setHint("回复");
        replyInput.setHintTextColor(Ui.DIM);
        replyInput.setTextColor(Ui.TEXT);
        replyInput.setTextSize(14);
        replyInput.setBackgroundColor(Color.TRANSPARENT);
        replyInput.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        // Zero width with weight 1 gives the input all the width left between the fixed 46 dp and
        // 48 dp buttons.
        bar.addView(replyInput, new LinearLayout.LayoutParams(0, -1, 1));

        sendButton = new FrameLayout(this);
        sendButton.setContentDescription("发送回复");
        sendButton.setBackground(Ui.circle(Ui.WHITE, this));
        NativeViews.VectorIconView send = new NativeViews.VectorIconView(this, "send");
        send.setIconColor(Ui.BLACK);
        sendButton.addView(send, new FrameLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23), Gravity.CENTER));
        bar.addView(sendButton, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        sendButton.setOnTouchListener(NativeViews.pressScale(0.88f));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });

        shell.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        return shell;
    }

    /**
     * Returns early if the bar is not built yet. With 0 files the badge is hidden and blank; with
     * 3 it shows "3", and the description reports the same count.
     */
    private void renderReplyAttachmentCount() {
        if (replyAttachmentBadge == null || replyAttachButton == null) return;
        int selectedCount = replyFiles.size();
        replyAttachmentBadge.setVisibility(selectedCount == 0 ? View.GONE : View.VISIBLE);
        replyAttachmentBadge.setText(selectedCount == 0 ? "" : String.valueOf(selectedCount));
        replyAttachButton.setContentDescription(selectedCount == 0 ? "添加回复附件" : "已选择 " + selectedCount + " 个附件");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PostActionDialogs gets the first look at every result; when it reports the result as its
        // own, nothing here runs.
        if (PostActionDialogs.onActivityResult(this, requestCode, resultCode, data)) return;
        // A cancelled pick or an empty result leaves both attachment lists unchanged.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PICK_REPLY_ATTACHMENTS) {
            if (!replyUploading) {
                AttachmentPick.append(this, data, replyFiles, 10);
                renderReplyAttachmentCount();
            }
        } else if (requestCode == PICK_CHILD_ATTACHMENTS && threadSession != null && !threadSession.locked) {
            AttachmentPick.append(this, data, threadSession.files, 10);
            threadSession.renderAttachmentCount();
        }
    }

    private void load(boolean reset) {
        // A reset always runs and supersedes any load in flight. An append needs no load in
        // flight and a loaded detail whose hasMore is true, so scroll events before the first
        // page or after the last one do nothing.
        if (!reset && (loading || detail == null || !detail.hasMore)) return;
        loading = true;
        // Example: if an append holds seq 4 and a reset starts, loadSeq becomes 5, so the append's
        // late result fails the check below and is ignored.
        int seq = ++loadSeq;
        if (reset) {
            cursor = 0;
            // The spinner replaces content only when nothing has loaded yet. A reset after sending
            // a reply keeps the current cards on screen until the new page replaces them.
            if (detail == null) {
                contentRoot.removeAllViews();
                contentRoot.addView(Ui.centerProgress(this));
            }
        }
        // Both the cursor and the scroll position are read now on the main thread, so the worker
        // never reads fields that later events may change.
        int cur = reset ? 0 : cursor;
        int keepY = scroll.getScrollY();
        io.execute(() -> {
            ApiClient.Result r = api.detail(postId, cur);
            main.post(() -> {
                // A result superseded by a later load is dropped; that later load clears the flag.
                if (seq != loadSeq) return;
                // Otherwise cleared before any other early return, so a failed page never blocks
                // the next scroll-triggered load.
                loading = false;
                // A payload without a post counts as a failure, just like an error result.
                if (!r.ok || r.data == null || ((Models.Detail) r.data).post == null) {
                    // With content already shown, a failure only raises a toast; on the very first
                    // load it replaces the spinner with the message.
                    if (detail != null) Ui.toast(PostDetailActivity.this, r.message);
                    else {
                        contentRoot.removeAllViews();
                        TextView err = Ui.text(PostDetailActivity.this, r.message, 14, Ui.MUTED);
                        err.setGravity(Gravity.CENTER);
                        err.setPadding(0, Ui.dp(PostDetailActivity.this, 80), 0, 0);
                        contentRoot.addView(err);
                    }
                    return;
                }
                Models.Detail page = (Models.Detail) r.data;
                // A reset swaps in the new object and drops previously appended replies. An append
                // keeps the existing post and merges only the replies and paging fields.
                if (reset) detail = page;
                else {
                    detail.replies.addAll(page.replies);
                    detail.nextCursor = page.nextCursor;
                    detail.hasMore = page.hasMore;
                }
                cursor = detail.nextCursor;
                // keepY was captured before the request, so the rebuild returns to where the user
                // was instead of jumping to the top.
                render(keepY);
            });
        });
    }

    /**
     * Rebuilds every view from detail, so changes made directly to detail, such as a reply's
     * childCount, appear at the next call. restoreY is applied after layout.
     */
    private void render(int restoreY) {
        contentRoot.removeAllViews();
        Models.Post p = detail.post;

        // Main post card.
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 24, this));
        contentRoot.addView(card);

        card.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            PostActionDialogs.show(PostDetailActivity.this, api, io, main, p,
                    new PostActionDialogs.Callback() {
                        // The title and content arguments are not read. The card is rebuilt from
                        // detail at the current scroll position.
                        @Override public void onUpdated(String title, String content) { render(scroll.getScrollY()); }
                        // After a delete there is nothing left to show, so the screen closes with
                        // the same fade used by the close button.
                        @Override public void onDeleted() { finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
                    });
            return true;
        });

        LinearLayout head = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(p.avatar, p.avatarFrame);
        head.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

        LinearLayout meta = Ui.column(this);
        meta.addView(NativeViews.identityLine(this, p.username, p.nicknameColor, p.activeTitle, p.titleStyle, 15));
        // An empty province is shown as 未知; the field is dereferenced, so it must not be null.
        String ipText = p.ipProvince.length() > 0 ? p.ipProvince : "未知";
        TextView ipLine = Ui.text(this, p.createdAt + "  ·  IP: " + ipText, 11, Ui.MUTED);
        LinearLayout.LayoutParams ipLineLp = new LinearLayout.LayoutParams(-2, -2);
        ipLineLp.topMargin = Ui.dp(this, 4);
        meta.addView(ipLine, ipLineLp);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(0, -2, 1);
        metaLp.leftMargin = Ui.dp(this, 11);
        head.addView(meta, metaLp);
        card.addView(head);
        head.setContentDescription("打开 " + p.username + " 的主页");
        head.setOnTouchListener(NativeViews.pressScale(0.985f));
        // openUser ignores ids of 0 or below, so posts without a usable author id open nothing.
        head.setOnClickListener(v -> openUser(p.userId));

        TextView title = Ui.text(this, p.title, 23, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 10));
        card.addView(title);

        // The title is always added, but the body only when it has text; the gallery likewise only
        // when there is media.
        if (p.content.length() > 0) {
            TextView body = Ui.text(this, p.content, 16, Color.rgb(226, 227, 232));
            card.addView(body);
        }
        if (!p.media.isEmpty()) card.addView(NativeViews.mediaGallery(this, p.media));

        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 15), 0, 0);
        LinearLayout stats = Ui.row(this);
        stats.addView(NativeViews.iconStat(this, "eye", p.views));
        LinearLayout.LayoutParams repliesLp = new LinearLayout.LayoutParams(-2, -2);
        repliesLp.leftMargin = Ui.dp(this, 14);
        stats.addView(NativeViews.iconStat(this, "reply", p.replies), repliesLp);
        row.addView(stats, new LinearLayout.LayoutParams(0, -2, 1));
        NativeViews.IconActionView like = new NativeViews.IconActionView(this, "heart");
        like.setState(p.liked, p.likes);
        NativeViews.IconActionView fav = new NativeViews.IconActionView(this, "bookmark");
        fav.setState(p.favorited, p.favorites);
        row.addView(like);
        row.addView(fav);
        card.addView(row);
        // One listener serves both buttons, and the kind comes from which view was tapped.
        // Logged-out users are sent to login instead. On success, only the matching pair of fields
        // is copied from the returned post into p, so a later render shows the same state.
        View.OnClickListener react = v -> {
            if (!api.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
            // The tapped button stays disabled until its response is handled, which prevents
            // overlapping requests from the same button.
            v.setEnabled(false);
            String kind = v == like ? "like" : "favorite";
            io.execute(() -> {
                ApiClient.Result r = api.react(postId, kind);
                main.post(() -> {
                    v.setEnabled(true);
                    if (!r.ok || r.data == null) { Ui.toast(PostDetailActivity.this, r.message); return; }
                    Models.Post updated = (Models.Post) r.data;
                    if ("like".equals(kind)) { p.liked = updated.liked; p.likes = updated.likes; like.setState(p.liked, p.likes); }
                    else { p.favorited = updated.favorited; p.favorites = updated.favorites; fav.setState(p.favorited, p.favorites); }
                });
            });
        };
        like.setOnClickListener(react);
        fav.setOnClickListener(react);
        // The post card passes 0 here, while reply cards pass a value that grows with their index.
        Ui.enter(card, 0);

        contentRoot.addView(Ui.spacer(this, 18));
        LinearLayout section = Ui.row(this);
        // The count shown is the post's own replies field, not the number of replies loaded so
        // far.
        TextView replyLabel = Ui.text(this, "回复  " + p.replies, 17, Ui.TEXT);
        replyLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        section.addView(replyLabel);
        View line = new View(this);
        line.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1);
        ll.leftMargin = Ui.dp(this, 12);
        section.addView(line, ll);
        contentRoot.addView(section);
        contentRoot.addView(Ui.spacer(this, 12));

        for (int i = 0; i < detail.replies.size(); i++) contentRoot.addView(replyCard(detail.replies.get(i), i));
        // This row appears only while more pages exist. Scrolling it into range meets the
        // listener's 240 dp threshold and triggers load(false).
        if (detail.hasMore) {
            LinearLayout loadMore = Ui.row(this);
            loadMore.setGravity(Gravity.CENTER);
            loadMore.addView(new ProgressBar(this), new LinearLayout.LayoutParams(Ui.dp(this, 25), Ui.dp(this, 25)));
            loadMore.setPadding(0, Ui.dp(this, 15), 0, Ui.dp(this, 18));
            contentRoot.addView(loadMore);
        }
        // Posting defers the scroll until the new children are laid out. A restoreY of 0 leaves
        // the view at the top.
        scroll.post(() -> { if (restoreY > 0) scroll.scrollTo(0, restoreY); });
    }

    /**
     * Builds one reply card: author head, text, optional gallery, and a footer with child count
     * and likes. Tapping the card opens that reply's thread dialog.
     */
    private View replyCard(Models.Reply reply, int index) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
        card.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 20, this));

        LinearLayout head = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(reply.avatar, reply.avatarFrame);
        head.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        LinearLayout meta = Ui.column(this);
        meta.addView(NativeViews.identityLine(this, reply.username, reply.nicknameColor, reply.activeTitle, reply.titleStyle, 13.5f));
        String ip = reply.ipProvince.length() > 0 ? reply.ipProvince : "未知";
        meta.addView(Ui.text(this, reply.createdAt + "  ·  IP: " + ip, 10, Ui.MUTED));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, -2, 1);
        ll.leftMargin = Ui.dp(this, 9);
        head.addView(meta, ll);
        card.addView(head);
        head.setContentDescription("打开 " + reply.username + " 的主页");
        head.setOnTouchListener(NativeViews.pressScale(0.985f));
        head.setOnClickListener(v -> openUser(reply.userId));

        TextView content = Ui.text(this, reply.content, 14, Ui.TEXT);
        content.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 5));
        card.addView(content);
        if (!reply.media.isEmpty()) card.addView(NativeViews.mediaGallery(this, reply.media));

        LinearLayout bottom = Ui.row(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        // For example, childCount 4 shows "回复 4", and 0 shows just "回复".
        TextView hint = Ui.text(this, reply.childCount > 0 ? "回复 " + reply.childCount : "回复", 11, Ui.MUTED);
        bottom.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        TextView likes = Ui.text(this, String.valueOf(reply.likes), 11, Ui.MUTED);
        likes.setGravity(Gravity.END);
        bottom.addView(likes);
        bottom.setPadding(0, Ui.dp(this, 8), 0, 0);
        card.addView(bottom);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);
        card.setContentDescription("回复 " + reply.username);
        card.setOnTouchListener(NativeViews.pressScale(0.985f));
        card.setOnClickListener(v -> showReplyThread(reply));
        // The value grows by 20 per index and caps at 150: index 5 gives 100, and index 8 would
        // give 160, so it becomes 150.
        Ui.enter(card, Math.min(150, index * 20));
        return card;
    }

    private void openUser(int uid) {
        // Non-positive ids mean there is no profile to open.
        if (uid <= 0) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", uid);
        startActivity(intent);
    }

    /**
     * Builds the dialog's views, wraps them in a new ThreadSession, makes it the current
     * threadSession, then shows the dialog and loads the thread. Replies without a positive id
     * open nothing.
     */
    private void showReplyThread(Models.Reply parent) {
        if (parent == null || parent.id <= 0) return;
        Dialog dialog = Ui.dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        root.setBackground(Ui.bordered(Color.rgb(15, 17, 23), Ui.LINE, 24, this));

        LinearLayout heading = Ui.row(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, "回复 @" + parent.username, 18, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout close = iconButton("close");
        heading.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        root.addView(heading);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout host = Ui.column(this);
        host.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 8));
        scrollView.addView(host, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the thread list take whatever height is left between the
        // heading and the editor inside the fixed-height window.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView attachmentStatus = Ui.text(this, "", 10.5f, Ui.MUTED);
        attachmentStatus.setVisibility(View.GONE);
        root.addView(attachmentStatus);

        LinearLayout editor = Ui.row(this);
        editor.setPadding(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5));
        editor.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        FrameLayout attach = iconButton("attach");
        editor.addView(attach, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        EditText input = new EditText(this);
        input.setHint("回复 " + parent.username);
        input.setHintTextColor(Ui.DIM);
        input.setTextColor(Ui.TEXT);
        input.setTextSize(13.5f);
        input.setSingleLine(false);
        input.setMaxLines(3);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 6), 0);
        editor.addView(input, new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1));
        FrameLayout send = new FrameLayout(this);
        send.setBackground(Ui.circle(Ui.WHITE, this));
        NativeViews.VectorIconView sendGlyph = new NativeViews.VectorIconView(this, "send");
        sendGlyph.setIconColor(Ui.BLACK);
        send.addView(sendGlyph, new FrameLayout.LayoutParams(Ui.dp(this, 21), Ui.dp(this, 21), Gravity.CENTER));
        editor.addView(send, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        root.addView(editor, new LinearLayout.LayoutParams(-1, -2));

        TextView sendStatus = Ui.text(this, "", 10.5f, Ui.MUTED);
        sendStatus.setPadding(Ui.dp(this, 4), Ui.dp(this, 7), 0, 0);
        root.addView(sendStatus);

        ThreadSession session = new ThreadSession(parent, dialog, scrollView, host, input, attach, attachmentStatus, send, close, sendStatus);
        // Any earlier session is replaced here. Its pending callbacks then fail their
        // threadSession == this checks and leave the views alone.
        threadSession = session;
        close.setOnClickListener(v -> {
            // A dialog that is sending a child reply cannot be closed; setLocked also disables
            // this button and back-cancel.
            if (session.locked) Ui.toast(PostDetailActivity.this, "附件上传完成前不能退出");
            else Ui.dismissDialog(dialog);
        });
        attach.setOnClickListener(v -> {
            if (!session.locked) startActivityForResult(AttachmentPick.chooser(true), PICK_CHILD_ATTACHMENTS);
        });
        send.setOnTouchListener(NativeViews.pressScale(0.88f));
        send.setOnClickListener(v -> session.send());
        dialog.setOnDismissListener(d -> {
            // The field is cleared only if it still points at this session, so a newer dialog is
            // not disconnected by an older one's dismissal.
            if (threadSession == session) threadSession = null;
            // After a child reply was sent, source.childCount changed, so the main list is rebuilt
            // to update that card's count.
            if (session.changed && detail != null) render(scroll.getScrollY());
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.67f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Resizing keeps the editor row above the soft keyboard instead of letting the
            // keyboard cover it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        Ui.prepareDialogEnter(root);
        dialog.setOnShowListener(d -> {
            Window shown = dialog.getWindow();
            // The size is set once the dialog is shown. On a 1080×2400 px screen it becomes
            // 1004×1728 px, since 1080×0.93 = 1004.4 and 2400×0.72 = 1728, truncated.
            if (shown != null) shown.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.93f),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.72f));
            Ui.dialogEnter(root);
        });
        dialog.show();
        // The load runs after show(), because its callback drops the result if the dialog is not
        // showing.
        session.load();
    }

    /**
     * Holds one dialog's views, its own attachment list and the fetched thread. locked is true
     * while a child reply is uploading or sending, and changed becomes true once any child is
     * added.
     */
    private final class ThreadSession {
        final Models.Reply source;
        final Dialog dialog;
        final ScrollView scrollView;
        final LinearLayout host;
        final EditText input;
        final FrameLayout attach;
        final TextView attachmentStatus;
        final FrameLayout sendButton;
        final FrameLayout closeButton;
        final TextView status;
        final List<AttachmentPick> files = new ArrayList<>();
        Models.ReplyThread thread;
        boolean locked;
        boolean changed;

        ThreadSession(Models.Reply source, Dialog dialog, ScrollView scrollView, LinearLayout host,
                EditText input, FrameLayout attach, TextView attachmentStatus,
                FrameLayout sendButton, FrameLayout closeButton, TextView status) {
            this.source = source; this.dialog = dialog; this.scrollView = scrollView;
            this.host = host; this.input = input; this.attach = attach;
            this.attachmentStatus = attachmentStatus; this.sendButton = sendButton;
            this.closeButton = closeButton; this.status = status;
        }

        /**
         * Shows a spinner, fetches the thread for source on the io thread, then shows either an
         * error or the thread.
         */
        void load() {
            host.removeAllViews();
            host.addView(Ui.centerProgress(PostDetailActivity.this));
            io.execute(() -> {
                ApiClient.Result r = api.replyThread(postId, source.id);
                main.post(() -> {
                    // The result is dropped if this dialog was dismissed or replaced while the
                    // request ran.
                    if (threadSession != this || !dialog.isShowing()) return;
                    host.removeAllViews();
                    if (!r.ok || r.data == null) {
                        TextView err = Ui.text(PostDetailActivity.this, r.message, 12.5f, Ui.MUTED);
                        err.setGravity(Gravity.CENTER);
                        err.setPadding(0, Ui.dp(PostDetailActivity.this, 30), 0, 0);
                        host.addView(err);
                        return;
                    }
                    thread = (Models.ReplyThread) r.data;
                    renderThread();
                });
            });
        }

        void renderThread() {
            host.removeAllViews();
            // Uses the server's parent when present, and the tapped reply otherwise, so a header
            // always shows.
            Models.Reply parent = thread != null && thread.parent != null ? thread.parent : source;
            host.addView(threadParentCard(parent));
            if (thread != null) for (int i = 0; i < thread.children.size(); i++) host.addView(childReplyCard(thread.children.get(i), i));
        }

        private View threadParentCard(Models.Reply p) {
            LinearLayout card = Ui.column(PostDetailActivity.this);
            card.setPadding(Ui.dp(PostDetailActivity.this, 13), Ui.dp(PostDetailActivity.this, 12), Ui.dp(PostDetailActivity.this, 13), Ui.dp(PostDetailActivity.this, 12));
            card.setBackground(Ui.bordered(Ui.CARD, Color.argb(100, 232, 205, 144), 18, PostDetailActivity.this));
            LinearLayout head = Ui.row(PostDetailActivity.this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(PostDetailActivity.this);
            avatar.bind(p.avatar, p.avatarFrame);
            head.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(PostDetailActivity.this, 42), Ui.dp(PostDetailActivity.this, 42)));
            LinearLayout meta = Ui.column(PostDetailActivity.this);
            View identity = NativeViews.identityLine(PostDetailActivity.this, p.username, p.nicknameColor, p.activeTitle, p.titleStyle, 13.5f);
            meta.addView(identity);
            // An empty province falls back to 未知, matching the main list.
            String ip = p.ipProvince.length() == 0 ? "未知" : p.ipProvince;
            meta.addView(Ui.text(PostDetailActivity.this, p.createdAt + "  ·  IP: " + ip, 10, Ui.MUTED));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, -2, 1);
            ll.leftMargin = Ui.dp(PostDetailActivity.this, 10);
            head.addView(meta, ll);
            card.addView(head);
            View.OnClickListener open = v -> openUser(p.userId);
            avatar.setOnClickListener(open);
            identity.setOnClickListener(open);
            avatar.setOnTouchListener(NativeViews.pressScale(0.94f));
            identity.setOnTouchListener(NativeViews.pressScale(0.97f));
            TextView content = Ui.text(PostDetailActivity.this, p.content, 14, Ui.TEXT);
            content.setPadding(0, Ui.dp(PostDetailActivity.this, 9), 0, 0);
            card.addView(content);
            if (!p.media.isEmpty()) card.addView(NativeViews.mediaGallery(PostDetailActivity.this, p.media));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(PostDetailActivity.this, 9);
            card.setLayoutParams(lp);
            return card;
        }

        private View childReplyCard(Models.ChildReply child, int index) {
            LinearLayout card = Ui.column(PostDetailActivity.this);
            card.setPadding(Ui.dp(PostDetailActivity.this, 12), Ui.dp(PostDetailActivity.this, 11), Ui.dp(PostDetailActivity.this, 12), Ui.dp(PostDetailActivity.this, 11));
            card.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 17, PostDetailActivity.this));
            LinearLayout head = Ui.row(PostDetailActivity.this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(PostDetailActivity.this);
            avatar.bind(child.avatar, child.avatarFrame);
            head.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(PostDetailActivity.this, 38), Ui.dp(PostDetailActivity.this, 38)));
            LinearLayout meta = Ui.column(PostDetailActivity.this);
            View identity = NativeViews.identityLine(PostDetailActivity.this, child.username, child.nicknameColor, child.activeTitle, child.titleStyle, 12.5f);
            meta.addView(identity);
            String ip = child.ipProvince.length() == 0 ? "未知" : child.ipProvince;
            meta.addView(Ui.text(PostDetailActivity.this, child.createdAt + " · " + ip, 9.5f, Ui.MUTED));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, -2, 1);
            ll.leftMargin = Ui.dp(PostDetailActivity.this, 9);
            head.addView(meta, ll);
            card.addView(head);
            View.OnClickListener open = v -> openUser(child.userId);
            avatar.setOnClickListener(open);
            identity.setOnClickListener(open);
            avatar.setOnTouchListener(NativeViews.pressScale(0.94f));
            identity.setOnTouchListener(NativeViews.pressScale(0.97f));
            TextView content = Ui.text(PostDetailActivity.this, child.content, 13.5f, Ui.TEXT);
            content.setPadding(0, Ui.dp(PostDetailActivity.this, 8), 0, 0);
            card.addView(content);
            if (!child.media.isEmpty()) card.addView(NativeViews.mediaGallery(PostDetailActivity.this, child.media));
            // Tapping a child only retargets the hint and focuses the input. send still posts
            // under source.id, not under this child.
            card.setOnClickListener(v -> { input.setHint("回复 " + child.username); input.requestFocus(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(PostDetailActivity.this, 7);
            card.setLayoutParams(lp);
            // The stagger value is 18 per index, capped at 120: index 6 gives 108, and index 7
            // (126) becomes 120.
            Ui.enter(card, Math.min(120, index * 18));
            return card;
        }

        void renderAttachmentCount() {
            int count = files.size();
            attachmentStatus.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            // The count line is visible only when files are pending; it stays hidden at 0.
            attachmentStatus.setText(count == 0 ? "" : "已选择 " + count + " 个附件，可继续添加或发送");
            attach.setContentDescription(count == 0 ? "添加附件" : "已选择 " + count + " 个附件");
        }

        /**
         * Besides the controls, it turns off back-key and outside-touch cancelling, so the dialog
         * cannot be dismissed while locked.
         */
        void setLocked(boolean value) {
            locked = value;
            dialog.setCancelable(!value);
            dialog.setCanceledOnTouchOutside(!value);
            input.setEnabled(!value);
            attach.setEnabled(!value);
            sendButton.setEnabled(!value);
            closeButton.setEnabled(!value);
            status.setText(value ? "正在上传并发送…" : "");
        }

        /**
         * Empty text with no files does nothing. Otherwise it locks the dialog, uploads a copy of
         * files while reporting progress, then creates the child reply. On success it appends the
         * child, updates the count, clears the inputs and scrolls to the new child.
         */
        void send() {
            if (locked) return;
            String content = input.getText().toString().trim();
            if (content.length() == 0 && files.isEmpty()) return;
            // The worker uploads this copy, so later changes to files cannot alter the list being
            // iterated.
            List<AttachmentPick> selected = new ArrayList<>(files);
            setLocked(true);
            io.execute(() -> {
                try {
                    List<String> urls = AttachmentPick.uploadAll(api, selected, (done, total) ->
                            main.post(() -> { if (threadSession == this) status.setText("正在上传附件 " + done + " / " + total); }));
                    ApiClient.Result result = api.createChildReply(postId, source.id, content, urls);
                    main.post(() -> {
                        if (threadSession != this) return;
                        // On failure the text and files are kept, so unlocking lets the user retry
                        // as is.
                        if (!result.ok || result.data == null) { setLocked(false); status.setText(result.message); return; }
                        // If the thread never loaded, a minimal one with source as parent is
                        // built, so renderThread can show the new child.
                        if (thread == null) { thread = new Models.ReplyThread(); thread.parent = source; }
                        thread.children.add((Models.ChildReply) result.data);
                        // The count is taken from the local list, so it reflects only the children
                        // this dialog knows about.
                        source.childCount = thread.children.size();
                        input.setText(""); files.clear(); renderAttachmentCount(); setLocked(false);
                        // Setting changed makes the dismiss listener rebuild the main list when
                        // the dialog closes.
                        changed = true; renderThread();
                        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                    });
                } catch (AttachmentPick.UploadFailure e) {
                    main.post(() -> { if (threadSession == this) { setLocked(false); status.setText(e.getMessage()); } });
                }
            });
        }
    }

    /**
     * Logged-out users go to login. Empty text with no files does nothing. Otherwise it locks the
     * bar, uploads a copy of replyFiles, posts the reply and reloads the first page.
     */
    private void sendReply() {
        if (!api.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
        String content = replyInput.getText().toString().trim();
        if (content.length() == 0 && replyFiles.isEmpty()) return;
        setReplyLocked(true);
        // The send glyph turns 35 degrees while sending; each outcome below animates it back to 0.
        sendButton.animate().rotationBy(35).setDuration(180).start();
        List<AttachmentPick> selected = new ArrayList<>(replyFiles);
        io.execute(() -> {
            try {
                // Passing null skips progress reporting; the bar shows only the locked state and
                // the rotation.
                List<String> urls = AttachmentPick.uploadAll(api, selected, null);
                ApiClient.Result result = api.createReply(postId, content, urls);
                main.post(() -> {
                    setReplyLocked(false);
                    sendButton.animate().rotation(0).setDuration(220).start();
                    // On failure the typed text and chosen files stay in place for another try.
                    if (!result.ok) { Ui.toast(PostDetailActivity.this, result.message); return; }
                    // A reset load replaces detail, so previously appended pages are dropped and
                    // the list starts again from the first page.
                    replyInput.setText(""); replyFiles.clear(); renderReplyAttachmentCount(); load(true);
                });
            } catch (AttachmentPick.UploadFailure e) {
                main.post(() -> { setReplyLocked(false); sendButton.animate().rotation(0).setDuration(220).start(); Ui.toast(PostDetailActivity.this, e.getMessage()); });
            }
        });
    }

    /**
     * The null checks allow this to run before the bar is built; the flag is set either way.
     */
    private void setReplyLocked(boolean value) {
        replyUploading = value;
        if (sendButton != null) sendButton.setEnabled(!value);
        if (replyAttachButton != null) replyAttachButton.setEnabled(!value);
        if (replyInput != null) replyInput.setEnabled(!value);
    }

    @Override public void onBackPressed() {
        // Back is refused while either the bar reply or the open dialog is sending.
        if (replyUploading || (threadSession != null && threadSession.locked)) { Ui.toast(this, "附件上传完成前不能退出"); return; }
        super.onBackPressed();
    }

    /**
     * Posted callbacks are removed and the executor is stopped, so no pending result touches the
     * destroyed activity. shutdownNow also drops queued tasks and interrupts the running one.
     */
    @Override protected void onDestroy() { PostActionDialogs.release(this);
        main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }

    /**
     * Every touch is passed to the two global observers before normal dispatch, and normal
     * dispatch's return value is kept.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
}
