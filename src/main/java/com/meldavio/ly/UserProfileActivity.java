/*
 * Shows one user's profile screen. It reads a user id from the launching intent, shows a spinner
 * and fetches the profile on a single background thread, then posts the result to the main thread
 * to build the header card, the follow button and a three-tab feed. Each tab maps to a section
 * key, and choosing one refetches only the feed container. Toggling follow uses the same
 * background-then-main pattern and then reloads the whole profile. onDestroy drops pending
 * main-thread posts and stops the executor.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UserProfileActivity extends Activity {
    /**
     * A single worker thread runs every network call in the order it was submitted, so a profile
     * reload and feed loads never run at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Every background result is posted through this main-looper handler, so views are only
     * touched on the UI thread; onDestroy clears its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Indexed to match the tab labels set in renderProfile, so tab 1 maps to "likes" and tab 2 to
     * "favorites".
     */
    private final String[] sections = new String[]{"activity", "likes", "favorites"};
    private ApiClient api;
    /**
     * Stays 0 when the intent has no "user_id" extra; the feed requests and openUser both use it.
     */
    private int userId;
    private LinearLayout host;
    /**
     * Null until renderProfile first runs, which makes loadFeed a no-op before then.
     */
    private LinearLayout feedHost;
    private Models.User profile;
    /**
     * A new button is created and stored here on every renderProfile call.
     */
    private Button followButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Immersive.apply(this);
        api = ApiClient.get(this);
        userId = getIntent().getIntExtra("user_id", 0);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout shell = Ui.column(this);
        shell.setPadding(Ui.dp(this, 13), Ui.dp(this, 8), Ui.dp(this, 13), 0);
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        NativeViews.ObservableScrollView scroll = new NativeViews.ObservableScrollView(this);
        host = Ui.column(this);
        host.setPadding(0, 0, 0, Ui.dp(this, 42));
        scroll.addView(host);
        // Height 0 with weight 1 lets the scroll view fill all of the shell's remaining height.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Placeholder spinner; the callback in loadProfile removes it.
        host.addView(Ui.centerProgress(this));
        loadProfile();
    }

    /**
     * Builds a bordered frame of radius 22 with a 24dp vector icon centred in it, which shrinks to
     * 0.88 scale while pressed.
     */
    private FrameLayout iconButton(String icon) {
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 22, this));
        NativeViews.VectorIconView view = new NativeViews.VectorIconView(this, icon);
        view.setIconColor(Ui.TEXT);
        wrap.addView(view, new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
        wrap.setOnTouchListener(NativeViews.pressScale(0.88f));
        return wrap;
    }

    /**
     * Fetches the profile in the background, then on the main thread clears host and shows either
     * error text or the rendered profile. It runs again after every follow toggle, so each call
     * rebuilds the whole screen, with a new follow button, new tabs and the feed reset to
     * "activity".
     */
    private void loadProfile() {
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.profile(userId);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears whatever was there before, either the first spinner or the
                        // previous render.
                        host.removeAllViews();
                        if (!result.ok || result.data == null) {
                            host.addView(errorText(result.message));
                            return;
                        }
                        profile = (Models.User) result.data;
                        renderProfile();
                    }
                });
            }
        });
    }

    private TextView errorText(String message) {
        // A null or empty message falls back to the default load-failure text.
        TextView text = Ui.text(this, message == null || message.length() == 0 ? "资料加载失败" : message, 14, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Ui.dp(this, 70), 0, 0);
        return text;
    }

    /**
     * Builds every view from the profile field, so profile must already be set.
     */
    private void renderProfile() {
        // A final local copy lets the click listeners keep using this user object even after a
        // reload replaces profile.
        final Models.User user = profile;
        LinearLayout header = Ui.column(this);
        header.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 27, this));
        header.setClipChildren(false);

        FrameLayout cover = new FrameLayout(this);
        NativeViews.RoundedImageView background = new NativeViews.RoundedImageView(this, 27);
        background.setBackground(Ui.glassLight(this, 27));
        background.bind(user.background);
        background.setContentDescription("查看背景图");
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImage(user.background, "背景图");
            }
        });
        cover.addView(background, new FrameLayout.LayoutParams(-1, -1));
        View tint = new View(this);
        // A black overlay at alpha 72 out of 255 darkens the cover image behind the back button.
        tint.setBackgroundColor(Color.argb(72, 0, 0, 0));
        cover.addView(tint, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout back = iconButton("back");
        back.setContentDescription("返回");
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.START | Gravity.TOP);
        backParams.leftMargin = Ui.dp(this, 12);
        backParams.topMargin = Ui.dp(this, 12);
        cover.addView(back, backParams);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        header.addView(cover, new LinearLayout.LayoutParams(-1, Ui.dp(this, 194)));

        FrameLayout card = new FrameLayout(this);
        LinearLayout info = Ui.column(this);
        info.setPadding(Ui.dp(this, 20), Ui.dp(this, 37), Ui.dp(this, 20), Ui.dp(this, 20));
        card.addView(info, new FrameLayout.LayoutParams(-1, -2));

        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(user.avatar, user.avatarFrame);
        avatar.setContentDescription("查看头像");
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImage(user.avatar, "头像");
            }
        });
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64), Gravity.START | Gravity.TOP);
        avatarParams.leftMargin = Ui.dp(this, 19);
        // The negative top margin places the 64dp avatar 35dp above the card's top edge so it
        // overlaps the cover; the info column's 37dp top padding leaves room below it.
        avatarParams.topMargin = -Ui.dp(this, 35);
        card.addView(avatar, avatarParams);

        followButton = Ui.button(this, "关注", false);
        FrameLayout.LayoutParams followParams = new FrameLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 40), Gravity.END | Gravity.TOP);
        followParams.rightMargin = Ui.dp(this, 18);
        followParams.topMargin = Ui.dp(this, 15);
        card.addView(followButton, followParams);

        info.addView(NativeViews.identityLine(this, user.username, user.nicknameColor, user.activeTitle, user.titleStyle, 24));
        // An empty province shows the fallback label instead.
        TextView ip = Ui.text(this, "IP: " + (user.ipProvince.length() > 0 ? user.ipProvince : "未知"), 11, Ui.MUTED);
        LinearLayout.LayoutParams ipParams = new LinearLayout.LayoutParams(-1, -2);
        ipParams.topMargin = Ui.dp(this, 5);
        info.addView(ip, ipParams);
        // The bio view is added only when the text is non-empty, so no blank gap is left.
        if (user.bio.length() > 0) {
            TextView bio = Ui.text(this, user.bio, 13, Color.rgb(214, 215, 222));
            bio.setPadding(0, Ui.dp(this, 13), 0, 0);
            info.addView(bio);
        }
        info.addView(Ui.spacer(this, 19));
        LinearLayout stats = Ui.row(this);
        stats.addView(stat("动态", user.activity));
        stats.addView(stat("关注", user.following));
        stats.addView(stat("粉丝", user.followers));
        info.addView(stats);
        header.addView(card);
        host.addView(header);
        Ui.enter(header, 0);

        if (followButton != null) {
            // The viewer's own profile hides the follow button and attaches no click handler.
            if (user.own) {
                followButton.setVisibility(View.INVISIBLE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(user.isFollowing ? "已关注" : "关注");
                followButton.setTextColor(user.isFollowing ? Ui.MUTED : Ui.TEXT);
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled until the response arrives, so repeated taps cannot queue
                        // several toggles.
                        followButton.setEnabled(false);
                        // A 90ms press-in to 0.92 scale, then a 180ms spring back to full size.
                        followButton.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                followButton.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
                            }
                        }).start();
                        io.execute(new Runnable() {
                            @Override
                            public void run() {
                                // On success, data holds the new follow state as a Boolean.
                                final ApiClient.Result result = api.toggleFollow(user.id);
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        followButton.setEnabled(true);
                                        if (!result.ok || result.data == null) {
                                            Ui.toast(UserProfileActivity.this, result.message);
                                            return;
                                        }
                                        // Writes the new state into the captured user and updates
                                        // the label and colour at once, before the reload
                                        // finishes.
                                        user.isFollowing = (Boolean) result.data;
                                        followButton.setText(user.isFollowing ? "已关注" : "关注");
                                        followButton.setTextColor(user.isFollowing ? Ui.MUTED : Ui.TEXT);
                                        // Refetches the profile so counts such as followers match
                                        // the server, which rebuilds all of host.
                                        loadProfile();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }

        host.addView(Ui.spacer(this, 14));
        NativeViews.SlidingSegmentedControl tabs = new NativeViews.SlidingSegmentedControl(this);
        tabs.setItems(new String[]{"动态", "点赞", "收藏"}, new NativeViews.SlidingSegmentedControl.Listener() {
            @Override
            public void onSelected(int index) {
                // Turns the tab index into its section key; tab 0 loads "activity".
                loadFeed(sections[index]);
            }
        });
        host.addView(tabs);
        host.addView(Ui.spacer(this, 12));
        feedHost = Ui.column(this);
        host.addView(feedHost);
        // Loads the first section right away, without waiting for a tab selection.
        loadFeed("activity");
    }

    /**
     * Builds one count-over-label cell; width 0 with weight 1 gives each of the three stats an
     * equal share of the row.
     */
    private View stat(String label, int value) {
        LinearLayout column = Ui.column(this);
        column.setGravity(Gravity.CENTER);
        TextView count = Ui.text(this, String.valueOf(value), 18, Ui.TEXT);
        count.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        count.setGravity(Gravity.CENTER);
        column.addView(count);
        TextView text = Ui.text(this, label, 10.5f, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        column.addView(text);
        column.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return column;
    }

    private void loadFeed(final String section) {
        // Returns early before renderProfile has created the feed container.
        if (feedHost == null) return;
        feedHost.removeAllViews();
        feedHost.addView(Ui.centerProgress(this));
        io.execute(new Runnable() {
            @Override
            public void run() {
                // Requests by the userId field, not by the loaded profile's id.
                final ApiClient.Result result = api.profileFeed(section, userId);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The executor runs requests in order and the handler delivers results in
                        // order, so when tabs are switched quickly each result replaces the last
                        // and the most recently chosen section finishes last.
                        feedHost.removeAllViews();
                        if (!result.ok || result.data == null) {
                            feedHost.addView(errorText(result.message));
                            return;
                        }
                        List<Models.ProfileEntry> entries = (List<Models.ProfileEntry>) result.data;
                        // An empty list shows a "no content" message instead of an empty area.
                        if (entries.isEmpty()) {
                            feedHost.addView(errorText("暂无内容"));
                            return;
                        }
                        for (int i = 0; i < entries.size(); i++) {
                            View row = entryCard(entries.get(i));
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                            // Rows after the first get an 18dp gap above them; the first sits
                            // flush.
                            if (i > 0) rowParams.topMargin = Ui.dp(UserProfileActivity.this, 18);
                            feedHost.addView(row, rowParams);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one feed card: an optional actor line, a title, optional content, a media count and a
     * timestamp, plus tap handling.
     */
    private View entryCard(final Models.ProfileEntry entry) {
        LinearLayout row = Ui.column(this);
        row.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
        row.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, this));
        // The actor line appears only if the entry has a name or an avatar; tapping it opens that
        // actor's profile.
        if (entry.actorName.length() > 0 || entry.actorAvatar.length() > 0) {
            LinearLayout actor = Ui.row(this);
            NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
            avatar.bind(entry.actorAvatar, entry.actorFrame);
            actor.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
            TextView name = Ui.text(this, entry.actorName, 13, Ui.TEXT);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, -2, 1);
            nameLp.leftMargin = Ui.dp(this, 9);
            actor.addView(name, nameLp);
            actor.setContentDescription("打开 " + entry.actorName + " 的主页");
            actor.setOnTouchListener(NativeViews.pressScale(0.985f));
            actor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUser(entry.actorId);
                }
            });
            row.addView(actor);
        }
        // An empty title falls back to a label chosen by kind: one for "reply" and another for
        // every other kind.
        TextView title = Ui.text(this, entry.title.length() > 0 ? entry.title : ("reply".equals(entry.kind) ? "回复" : "动态"), 14, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = Ui.dp(this, 10);
        row.addView(title, titleLp);
        if (entry.content.length() > 0) {
            TextView content = Ui.text(this, entry.content, 12.5f, Color.rgb(205, 206, 216));
            content.setMaxLines(4);
            content.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(-1, -2);
            contentLp.topMargin = Ui.dp(this, 7);
            row.addView(content, contentLp);
        }
        // Attachments are not previewed; only their count is shown, and only when there is at
        // least one.
        if (!entry.media.isEmpty()) row.addView(NativeViews.attachmentCount(this, entry.media.size()));
        TextView meta = Ui.text(this, entry.createdAt, 10.5f, Ui.DIM);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-2, -2);
        metaLp.topMargin = Ui.dp(this, 10);
        row.addView(meta, metaLp);
        row.setOnTouchListener(NativeViews.pressScale(0.985f));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only entries with a positive targetId and a targetType other than "user" open a
                // post detail; any other tap gives press feedback only.
                if (entry.targetId > 0 && !"user".equals(entry.targetType)) {
                    Intent intent = new Intent(UserProfileActivity.this, PostDetailActivity.class);
                    intent.putExtra("post_id", entry.targetId);
                    startActivity(intent);
                }
            }
        });
        return row;
    }

    private void openUser(int id) {
        // Ignores ids of zero or below and the id already shown here, so tapping an actor cannot
        // stack another copy of this profile.
        if (id <= 0 || id == userId) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", id);
        startActivity(intent);
    }

    private void openImage(String url, String name) {
        // A null, empty or whitespace-only URL opens nothing.
        if (url == null || url.trim().length() == 0) return;
        Models.Media media = new Models.Media();
        media.type = "image";
        media.url = url;
        media.name = name;
        // The image is wrapped as a single image media item so the viewer can show it like a post
        // attachment.
        MediaViewerActivity.open(this, media);
    }

    @Override
    protected void onDestroy() {
        // Dropping queued callbacks stops results that arrive late from touching views after the
        // activity is destroyed.
        main.removeCallbacksAndMessages(null);
        // Interrupts the running request and discards any queued ones.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes first to two screen-wide observers, then through normal dispatch, whose
        // result is returned unchanged.
        NativeMusicOrb.onGlobalTouch(this, event);
        YgzPullRefresh.observe(this, event);
        return super.dispatchTouchEvent(event);
    }
}
