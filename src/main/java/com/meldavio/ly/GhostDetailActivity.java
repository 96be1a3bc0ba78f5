/*
 * Shows one ghost entry, chosen by the integer "ghost_id" extra, with its image, danger level,
 * detail fields, uploader row and comment list, and lets a logged-in user post a comment. onCreate
 * builds a fixed top bar, a scrolling host column and a bottom comment bar, then calls load. load
 * and submitComment run their network calls on the single-thread io executor and post results back
 * through the main-looper Handler, so view changes happen on the UI thread. A successful comment
 * clears the input and calls load again, which rebuilds host from fresh data. onDestroy drops
 * pending posts and stops the executor.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GhostDetailActivity extends Activity {
    /**
     * One worker thread, so the detail fetch and comment requests run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so worker results touch views only on the UI thread; onDestroy
     * empties its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private NativeViews.ObservableScrollView scroll;
    private LinearLayout host;
    private EditText commentInput;
    private FrameLayout sendButton;
    /**
     * Read once in onCreate; 0 when the extra is absent. Passed unchanged to both ghostDetail and
     * createGhostComment.
     */
    private int ghostId;
    /**
     * Guards against double submission. It is set before the comment request starts and cleared
     * only when that request's result is handled on the main thread.
     */
    private boolean sending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Immersive.apply(this);
        api = ApiClient.get(this);
        ghostId = getIntent().getIntExtra("ghost_id", 0);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        // The root frame holds a padded column that stacks the 50dp top bar, the scroll area and
        // the 66dp comment bar. The scroll area has height 0 and weight 1, so it takes whatever
        // height is left.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.column(this);
        page.setPadding(Ui.dp(this, 13), Ui.dp(this, 8), Ui.dp(this, 13), Ui.dp(this, 8));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
        bar.setBackground(Ui.pill(Color.rgb(18, 19, 25), Ui.LINE, this));
        bar.setElevation(Ui.dp(this, 6));
        FrameLayout back = iconButton("back");
        back.setContentDescription("返回");
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        TextView title = Ui.text(this, "厉鬼图鉴", 17, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        // An empty 44dp view mirrors the back button's width, so the weight-1 title stays centered
        // across the bar.
        bar.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        page.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        back.setOnClickListener(view -> finish());

        scroll = new NativeViews.ObservableScrollView(this);
        host = Ui.column(this);
        host.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 38));
        // host is the only child of scroll. load and render replace host's children but never
        // scroll's.
        scroll.addView(host);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        page.addView(buildCommentBar(), new LinearLayout.LayoutParams(-1, Ui.dp(this, 66)));
        setContentView(root);
        // Runs last, because load clears host, which must already exist.
        load();
    }

    /**
     * Builds a bordered frame with corner value 22 and a centered 24dp vector icon named by icon,
     * tinted Ui.TEXT. Its touch listener comes from NativeViews.pressScale(0.88f).
     */
    private FrameLayout iconButton(String icon) {
        FrameLayout button = new FrameLayout(this);
        button.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        NativeViews.VectorIconView view = new NativeViews.VectorIconView(this, icon);
        view.setIconColor(Ui.TEXT);
        button.addView(view, new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
        button.setOnTouchListener(NativeViews.pressScale(0.88f));
        return button;
    }

    /**
     * Builds the bottom input row and stores commentInput and sendButton in fields, which
     * submitComment later reads.
     */
    private View buildCommentBar() {
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 7), Ui.dp(this, 6), Ui.dp(this, 7));
        bar.setBackground(Ui.bordered(Color.argb(245, 17, 18, 24), Ui.LINE, 27, this));

        commentInput = new EditText(this);
        // Accepts line breaks but shows at most 3 lines, so a long comment does not stretch the
        // field past that.
        commentInput.setSingleLine(false);
        commentInput.setMaxLines(3);
        commentInput.setHint("评论图鉴");
        commentInput.setHintTextColor(Ui.DIM);
        commentInput.setTextColor(Ui.TEXT);
        commentInput.setTextSize(14f);
        commentInput.setBackgroundColor(Color.TRANSPARENT);
        commentInput.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        // Width 0 with weight 1 gives the input all the width left after the 48dp send button.
        bar.addView(commentInput, new LinearLayout.LayoutParams(0, -1, 1));

        sendButton = new FrameLayout(this);
        sendButton.setContentDescription("发送评论");
        sendButton.setBackground(Ui.circle(Ui.WHITE, this));
        NativeViews.VectorIconView send = new NativeViews.VectorIconView(this, "send");
        send.setIconColor(Ui.BLACK);
        sendButton.addView(send, new FrameLayout.LayoutParams(Ui.dp(this, 23), Ui.dp(this, 23), Gravity.CENTER));
        bar.addView(sendButton, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        sendButton.setOnTouchListener(NativeViews.pressScale(0.88f));
        sendButton.setOnClickListener(view -> submitComment());
        return bar;
    }

    /**
     * Puts a spinner in host, fetches the detail on io, then on the main thread removes the
     * spinner and shows either the rendered detail or an error line.
     */
    private void load() {
        host.removeAllViews();
        host.addView(Ui.centerProgress(this));
        io.execute(() -> {
            ApiClient.Result result = api.ghostDetail(ghostId);
            main.post(() -> {
                host.removeAllViews();
                // data is cast before ok is checked; null data casts to null and takes the error
                // branch below.
                Models.GhostDetail detail = (Models.GhostDetail) result.data;
                // A failed request, missing detail, missing ghost, or a ghost id of 0 or below all
                // count as not found. result.message is shown, or the default text when it is
                // empty.
                if (!result.ok || detail == null || detail.ghost == null || detail.ghost.id <= 0) {
                    host.addView(errorText(result.message));
                } else {
                    render(detail);
                }
            });
        });
    }

    private TextView errorText(String message) {
        TextView text = Ui.text(this, message == null || message.length() == 0 ? "图鉴加载失败" : message, 14, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Ui.dp(this, 70), 0, 0);
        return text;
    }

    /**
     * Appends to host, which load has just emptied. It adds an info card, then a header with the
     * comment count, then one card per comment or an empty notice.
     */
    private void render(Models.GhostDetail detail) {
        Models.Ghost ghost = detail.ghost;
        LinearLayout info = Ui.column(this);
        info.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 17));
        info.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        // image is preferred and thumb is used when image is empty; both are read with length().
        // When both are empty, no image view or spacer is added.
        String image = ghost.image.length() > 0 ? ghost.image : ghost.thumb;
        if (image.length() > 0) {
            NativeViews.RoundedImageView imageView = new NativeViews.RoundedImageView(this, 20);
            imageView.bind(image);
            imageView.setContentDescription("查看图鉴图片");
            // The tap opens the full image through openImage, using the image and name captured
            // here.
            imageView.setOnClickListener(view -> openImage(image, ghost.name));
            info.addView(imageView, new LinearLayout.LayoutParams(-1, Ui.dp(this, 235)));
            info.addView(Ui.spacer(this, 15));
        }
        TextView name = Ui.text(this, ghost.name, 25, Ui.TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        info.addView(name);
        // Upper-casing with Locale.US makes levelColor's exact matches work whatever the device
        // locale is; for example "s+" becomes "S+". A null level becomes empty, and the level row
        // is skipped.
        String level = ghost.level == null ? "" : ghost.level.toUpperCase(Locale.US);
        if (level.length() > 0) {
            String full = "危险等级: " + level;
            SpannableString span = new SpannableString(full);
            // Only the level part is colored: the span runs from full.length() - level.length() to
            // the end. For level "S+", that covers the last 2 characters.
            span.setSpan(new ForegroundColorSpan(levelColor(level)), full.length() - level.length(), full.length(), 0);
            TextView levelText = Ui.text(this, "", 13, Ui.MUTED);
            levelText.setText(span);
            levelText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 7);
            info.addView(levelText, params);
        }
        // addDetail itself skips null or blank values. source is additionally tested with length()
        // before the call.
        addDetail(info, "威胁描述", ghost.threat);
        addDetail(info, "杀人规律", ghost.rule);
        if (ghost.source.length() > 0) addDetail(info, "来源", ghost.source);

        // The row appears when there is a name or a positive user id. A tap with userId 0 does
        // nothing, because openUser returns early.
        if (ghost.uploaderName.length() > 0 || ghost.userId > 0) {
            LinearLayout uploader = Ui.row(this);
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
            avatar.bind(ghost.uploaderAvatar, ghost.uploaderFrame);
            uploader.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
            TextView uploaderName = Ui.text(this, "上传者  " + ghost.uploaderName, 12.5f, Ui.MUTED);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
            nameParams.leftMargin = Ui.dp(this, 9);
            uploader.addView(uploaderName, nameParams);
            uploader.setContentDescription("打开上传者主页");
            uploader.setOnTouchListener(NativeViews.pressScale(0.985f));
            uploader.setOnClickListener(view -> openUser(ghost.userId));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 17);
            info.addView(uploader, params);
        }
        host.addView(info);
        // The info card is passed 0 here; comment cards pass a delay that grows with their index.
        Ui.enter(info, 0);

        host.addView(Ui.spacer(this, 18));
        LinearLayout header = Ui.row(this);
        // The count comes straight from detail.comments.size(), before any cards are built.
        TextView commentsTitle = Ui.text(this, "评论  " + detail.comments.size(), 17, Ui.TEXT);
        commentsTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(commentsTitle);
        View line = new View(this);
        line.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1);
        lineParams.leftMargin = Ui.dp(this, 12);
        header.addView(line, lineParams);
        host.addView(header);
        host.addView(Ui.spacer(this, 12));

        if (detail.comments.isEmpty()) {
            host.addView(errorText("暂无评论"));
        } else {
            for (int i = 0; i < detail.comments.size(); i++) {
                View comment = commentCard(detail.comments.get(i), i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                // The 10dp gap goes only between cards, not above the first one.
                if (i > 0) params.topMargin = Ui.dp(this, 10);
                host.addView(comment, params);
            }
        }
    }

    /**
     * Adds a bold 11sp label 17dp below the previous view, then the 14sp value 6dp under it. It
     * adds nothing for null, empty or whitespace-only values.
     */
    private void addDetail(LinearLayout parent, String title, String value) {
        if (value == null || value.trim().length() == 0) return;
        TextView label = Ui.text(this, title, 11, Ui.MUTED);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = Ui.dp(this, 17);
        parent.addView(label, labelParams);
        TextView text = Ui.text(this, value, 14, Color.rgb(224, 225, 232));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
        textParams.topMargin = Ui.dp(this, 6);
        parent.addView(text, textParams);
    }

    /**
     * Builds a card with an avatar and name row that opens the author's profile, the createdAt
     * text, the content and an optional media gallery.
     */
    private View commentCard(Models.GhostComment comment, int index) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
        card.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 20, this));
        LinearLayout user = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(comment.avatar, comment.avatarFrame);
        user.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        TextView name = Ui.text(this, comment.username, 13.5f, Ui.TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
        nameParams.leftMargin = Ui.dp(this, 9);
        user.addView(name, nameParams);
        card.addView(user);
        user.setContentDescription("打开 " + comment.username + " 的主页");
        user.setOnTouchListener(NativeViews.pressScale(0.985f));
        // openUser ignores ids of 0 or below, so a tap on such a comment's row opens nothing.
        user.setOnClickListener(view -> openUser(comment.userId));

        TextView date = Ui.text(this, comment.createdAt, 10, Ui.MUTED);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-2, -2);
        dateParams.topMargin = Ui.dp(this, 4);
        card.addView(date, dateParams);

        TextView content = Ui.text(this, comment.content, 14, Ui.TEXT);
        content.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 5));
        card.addView(content);
        // The gallery is added only when the comment has media.
        if (!comment.media.isEmpty()) {
            card.addView(NativeViews.mediaGallery(this, comment.media));
        }
        // The stagger grows by 20 per card and is capped at 150. Index 3 gives 60, index 7 gives
        // 140, and index 8 or later gives 150.
        Ui.enter(card, Math.min(index * 20, 150));
        return card;
    }

    /**
     * Checks run in order. A user who is not logged in goes to LoginActivity and the typed text is
     * kept. An in-flight send, or text that is empty after trim, does nothing.
     */
    private void submitComment() {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (sending) return;
        String content = commentInput.getText().toString().trim();
        if (content.length() == 0) return;
        // Setting sending and disabling the button stop a second tap from queueing another
        // request. Both are reset on the main thread before the result is checked.
        sending = true;
        sendButton.setEnabled(false);
        // Tilts the button 35 degrees while the request runs; it is turned back to 0 when the
        // result arrives.
        sendButton.animate().rotationBy(35f).setDuration(180).start();
        io.execute(() -> {
            ApiClient.Result result = api.createGhostComment(ghostId, content);
            main.post(() -> {
                // An answer that lands after onDestroy is dropped: the page and its worker are gone.
                if (isDestroyed()) return;
                sending = false;
                sendButton.setEnabled(true);
                sendButton.animate().rotation(0f).setDuration(220).start();
                // On failure the typed text stays in the field and the server message is shown as
                // a toast.
                if (!result.ok) {
                    Ui.toast(this, result.message);
                    return;
                }
                // On success the field is cleared and load refetches everything, so the new
                // comment and the updated count come from the server's list.
                commentInput.setText("");
                load();
            });
        });
    }

    /**
     * Ids of 0 or below are ignored. Otherwise it opens UserProfileActivity with the id in the
     * "user_id" extra.
     */
    private void openUser(int userId) {
        if (userId <= 0) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    /**
     * Wraps the url in an image-type Media for MediaViewerActivity. A null or blank url is
     * ignored, and a null name gets a default caption.
     */
    private void openImage(String url, String name) {
        if (url == null || url.trim().length() == 0) return;
        Models.Media media = new Models.Media();
        media.type = "image";
        media.url = url;
        media.name = name == null ? "图鉴图片" : name;
        MediaViewerActivity.open(this, media);
    }

    /**
     * Matches the upper-cased level exactly against C, B, A, S, S+ and X. Any other value, such as
     * "SS", gets the last fallback color.
     */
    private int levelColor(String level) {
        if ("C".equals(level)) return Color.rgb(76, 205, 143);
        if ("B".equals(level)) return Color.rgb(92, 163, 255);
        if ("A".equals(level)) return Color.rgb(176, 112, 255);
        if ("S".equals(level)) return Color.rgb(245, 190, 65);
        if ("S+".equals(level)) return Color.rgb(239, 75, 88);
        if ("X".equals(level)) return Color.rgb(70, 238, 207);
        return Color.rgb(190, 220, 240);
    }

    @Override
    protected void onDestroy() {
        // Pending posts are removed first, so queued results never reach the views. shutdownNow
        // then interrupts the running request, if there is one.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
}
