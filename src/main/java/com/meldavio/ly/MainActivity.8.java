package com.meldavio.ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Network calls run on these four worker threads, and their results are always handed back
     * through the main-looper handler before any view or list is touched.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Models.Post> posts = new ArrayList<>();
    /**
     * Holds the keys of cards that have already played their entry animation. It is shared by post
     * cards (keyed by post id) and red packet cards (keyed by an offset packet id).
     */
    private final Set<Integer> animatedPosts = new HashSet<>();
    private ApiClient api;
    private PostAdapter adapter;
    private int activeTab = 0;
    /**
     * Builds a feed card for a red packet post. Tapping the packet claims it if it is unclaimed,
     * or opens its detail if it has been claimed. Tapping the header opens the author's profile.
     */
    private View redPacketCard(final Models.Post post, int index) {
        LinearLayout wrap = Ui.column(this);
        wrap.setPadding(0, 0, 0, Ui.dp(this, 4));
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        wrap.addView(card);
        LinearLayout header = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(post.avatar, post.avatarFrame);
        header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout nameBox = Ui.column(this);
        nameBox.addView(NativeViews.identityLine(this, post.username, post.nicknameColor, post.activeTitle, post.titleStyle, 14.5f));
        TextView date = Ui.text(this, post.createdAt, 11, Ui.MUTED);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-1, -2);
        dateParams.topMargin = Ui.dp(this, 4);
        nameBox.addView(date, dateParams);
        // Zero width with weight 1 lets the name column take whatever row width the avatar leaves.
        LinearLayout.LayoutParams namesParams = new LinearLayout.LayoutParams(0, -2, 1);
        namesParams.leftMargin = Ui.dp(this, 11);
        header.addView(nameBox, namesParams);
        card.addView(header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(post.userId);
            }
        });

        LinearLayout packet = Ui.row(this);
        packet.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.rgb(181, 42, 52),
                Color.rgb(91, 22, 32)
        });
        background.setCornerRadius(Ui.dp(this, 19));
        packet.setBackground(background);
        LinearLayout text = Ui.column(this);
        TextView title = Ui.text(this, post.packetClaimed ? "已领取 · 查看详情" : "发了一个红包", 18, Ui.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(title);
        TextView content = Ui.text(this, post.content, 13, Color.rgb(255, 223, 218));
        content.setMaxLines(2);
        content.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
        contentParams.topMargin = Ui.dp(this, 7);
        text.addView(content, contentParams);
        // Shown as remaining over total, e.g. "3 / 10 个".
        TextView states = Ui.text(this, post.packetRemainingCount + " / " + post.packetCount + " 个", 11, Color.rgb(238, 189, 184));
        LinearLayout.LayoutParams statesParams = new LinearLayout.LayoutParams(-1, -2);
        statesParams.topMargin = Ui.dp(this, 9);
        text.addView(states, statesParams);
        packet.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout coin = new FrameLayout(this);
        coin.setBackground(Ui.circle(Color.rgb(237, 186, 92), this));
        TextView open = Ui.text(this, post.packetClaimed ? "详" : "开", 17, Color.rgb(109, 28, 29));
        open.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        open.setGravity(Gravity.CENTER);
        coin.addView(open, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams coinParams = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        coinParams.leftMargin = Ui.dp(this, 14);
        packet.addView(coin, coinParams);
        LinearLayout.LayoutParams packetParams = new LinearLayout.LayoutParams(-1, -2);
        packetParams.topMargin = Ui.dp(this, 15);
        card.addView(packet, packetParams);
        packet.setOnTouchListener(NativeViews.pressScale(0.985f));
        packet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.packetClaimed) {
                    openRedPacketDetail(post.packetId);
                } else {
                    claimRedPacket(post);
                }
            }
        });
        // Entry animations share one set with post ids, so packet keys are shifted down by
        // 1,000,000,000 to stay apart from them while both stay below that value. The card
        // animates only the first time its key is added, so rebuilding the list does not replay
        // it. The delay is capped at index 8, e.g. index 3 → 84 ms and any index from 8 up → 224
        // ms.
        if (animatedPosts.add(post.packetId - 1000000000)) Ui.enter(card, Math.min(index, 8) * 28);
        return wrap;
    }

    private void claimRedPacket(final Models.Post post) {
        // Without a login the user is sent to the login screen and no claim request is made.
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.claimRedPacket(post.packetId);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the response data is read as a JSONObject.
                        if (result.ok && result.data != null) {
                            post.packetClaimed = true;
                            // If "remaining_count" is missing, the current count is kept. The
                            // result is clamped so it never goes below 0.
                            post.packetRemainingCount = Math.max(0, ((JSONObject) result.data).optInt("remaining_count", post.packetRemainingCount));
                            // The adapter may still be null here, so the list is refreshed only
                            // once it exists.
                            if (adapter != null) adapter.notifyDataSetChanged();
                            showRedPacketClaimResult(post.packetId, (JSONObject) result.data);
                        } else {
                            Ui.toast(MainActivity.this, result.message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the amount from a claim response. "already" is false when absent, and the amount falls
     * back to "0" and "鬼钱" when those fields are missing.
     */
    private void showRedPacketClaimResult(final int packetId, JSONObject claim) {
        final Dialog dialog = Ui.dialog(this);
        final LinearLayout panel = Ui.column(this);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 20));
        panel.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 27, this));
        Ui.prepareDialogEnter(panel);
        boolean already = claim.optBoolean("already");
        panel.addView(Ui.text(this, already ? "你已经领取过" : "你抢到", 13, Ui.MUTED));
        TextView amount = Ui.text(this, claim.optString("amount_text", "0") + " " + claim.optString("currency_label", "鬼钱"), 30, Color.rgb(255, 104, 96));
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-2, -2);
        amountParams.topMargin = Ui.dp(this, 10);
        amountParams.bottomMargin = Ui.dp(this, 20);
        panel.addView(amount, amountParams);
        Button detail = Ui.button(this, "查看领取详情", true);
        panel.addView(detail, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's own rounded, bordered background
            // show, and 0.68 dims the screen behind the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.68f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ui.dismissDialog(dialog);
                // The detail screen opens 230 ms after the dismissal starts rather than at the
                // same moment.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openRedPacketDetail(packetId);
                    }
                }, 230L);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window activeWindow = dialog.getWindow();
                // The width is set once the dialog is showing, at 88% of the screen width, e.g.
                // 1080 px → 950 px. The height wraps the panel.
                if (activeWindow != null) activeWindow.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88f), -2);
                Ui.dialogEnter(panel);
            }
        });
        dialog.show();
    }

    private void openRedPacketDetail(int packetId) {
        // Non-positive packet ids are ignored and nothing opens.
        if (packetId <= 0) return;
        Intent intent = new Intent(this, RedPacketDetailActivity.class);
        intent.putExtra("packet_id", packetId);
        startActivity(intent);
    }

    /**
     * Builds a feed card for a normal post. A tap opens the post, a long press opens the post
     * action dialog, and the header opens the author's profile.
     */
    private View postCard(final Models.Post post, int index) {
        LinearLayout wrap = Ui.column(this);
        wrap.setPadding(0, 0, 0, Ui.dp(this, 4));
        final LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 25, this));
        wrap.addView(card);

        LinearLayout header = Ui.row(this);
        NativeViews.AvatarView avatar = new NativeViews.AvatarView(this);
        avatar.bind(post.avatar, post.avatarFrame);
        header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout names = Ui.column(this);
        LinearLayout.LayoutParams namesParams = new LinearLayout.LayoutParams(0, -2, 1);
        namesParams.leftMargin = Ui.dp(this, 11);
        header.addView(names, namesParams);
        names.addView(NativeViews.identityLine(this, post.username, post.nicknameColor, post.activeTitle, post.titleStyle, 14.5f));
        // The IP line is appended only when ipProvince is non-empty. ipProvince must not be null.
        TextView date = Ui.text(this, post.createdAt + (post.ipProvince.length() > 0 ? "   ·   IP: " + post.ipProvince : ""), 11, Ui.MUTED);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-1, -2);
        dateParams.topMargin = Ui.dp(this, 4);
        names.addView(date, dateParams);
        card.addView(header);
        header.setContentDescription("打开 " + post.username + " 的主页");
        header.setOnTouchListener(NativeViews.pressScale(0.985f));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(post.userId);
            }
        });

        // Title and content must not be null. An empty title or empty content adds no view at all.
        if (post.title.length() > 0) {
            TextView title = Ui.text(this, post.title, 18, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 16);
            card.addView(title, params);
        }
        if (post.content.length() > 0) {
            TextView content = Ui.text(this, post.content, 14, Color.rgb(216, 217, 225));
            content.setMaxLines(4);
            content.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 8);
            card.addView(content, params);
        }
        if (!post.media.isEmpty()) card.addView(NativeViews.attachmentCount(this, post.media.size()));

        LinearLayout stats = Ui.row(this);
        stats.setPadding(0, Ui.dp(this, 15), 0, 0);
        LinearLayout metrics = Ui.row(this);
        metrics.addView(NativeViews.iconStat(this, "eye", post.views));
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(-2, -2);
        replyParams.leftMargin = Ui.dp(this, 15);
        metrics.addView(NativeViews.iconStat(this, "reply", post.replies), replyParams);
        stats.addView(metrics, new LinearLayout.LayoutParams(0, -2, 1));
        final NativeViews.IconActionView likeButton = new NativeViews.IconActionView(this, "heart");
        final NativeViews.IconActionView favoriteButton = new NativeViews.IconActionView(this, "bookmark");
        likeButton.setState(post.liked, post.likes);
        favoriteButton.setState(post.favorited, post.favorites);
        stats.addView(likeButton);
        stats.addView(favoriteButton);
        card.addView(stats);
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPost(post.id);
            }
        };
        card.setOnTouchListener(NativeViews.pressScale(0.987f));
        card.setOnClickListener(open);
        // Returning true consumes the long press, so the card's click listener does not also fire.
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                PostActionDialogs.show(MainActivity.this, api, io, main, post, new PostActionDialogs.Callback() {
                    @Override
                    public void onUpdated(String title, String content) {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDeleted() {
                        // Drops this exact post from the backing list before the list is redrawn.
                        posts.remove(post);
                        adapter.notifyDataSetChanged();
                    }
                });
                return true;
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                react(post, "like", likeButton, favoriteButton);
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                react(post, "favorite", likeButton, favoriteButton);
            }
        });
        // Same one-time entry animation as packet cards, keyed by the post id itself.
        if (animatedPosts.add(post.id)) Ui.enter(card, Math.min(index, 8) * 28);
        return wrap;
    }

    /**
     * Sends a "like" or "favorite" reaction. Only the pair of fields for that kind is copied from
     * the response. Both buttons are then reset from the post, so the other button keeps its
     * current state.
     */
    private void react(final Models.Post post, final String kind, final NativeViews.IconActionView likeButton, final NativeViews.IconActionView favoriteButton) {
        if (!api.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.react(post.id, kind);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the response data is read as a Models.Post.
                        if (result.ok && result.data != null) {
                            if ("like".equals(kind)) {
                                post.liked = ((Models.Post) result.data).liked;
                                post.likes = ((Models.Post) result.data).likes;
                            } else {
                                post.favorited = ((Models.Post) result.data).favorited;
                                post.favorites = ((Models.Post) result.data).favorites;
                            }
                            likeButton.setState(post.liked, post.likes);
                            favoriteButton.setState(post.favorited, post.favorites);
                        } else {
                            Ui.toast(MainActivity.this, result.message);
                        }
                    }
                });
            }
        });
    }

    private void openPost(int postId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post_id", postId);
        startActivity(intent);
    }

    private void openUserProfile(int userId) {
        // Non-positive user ids are ignored and no profile opens.
        if (userId <= 0) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    private void openImage(String url, String name) {
        // Null or blank URLs are ignored. A null name falls back to "图片".
        if (url == null || url.trim().length() == 0) return;
        Models.Media media = new Models.Media();
        media.type = "image";
        media.url = url;
        media.name = name == null ? "图片" : name;
        MediaViewerActivity.open(this, media);
    }

    private void openCardMedia(Models.CardItem cardItem) {
        if (cardItem == null || cardItem.image == null || cardItem.image.trim().length() == 0) return;
        Models.Media media = new Models.Media();
        // The extension check is case-insensitive and ignores the query string, e.g. "A.GIF?v=2" →
        // "a.gif".
        String path = cardItem.image.toLowerCase(Locale.US).split("\\?", 2)[0];
        // The "video" media type always wins. Otherwise the animated flag or a .gif, .webp or
        // .apng path makes the item "animated", and anything else is "image".
        media.type = "video".equalsIgnoreCase(cardItem.mediaType) ? "video" : (cardItem.animated || path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".apng") ? "animated" : "image");
        media.url = cardItem.image;
        media.name = cardItem.name == null ? "卡牌" : cardItem.name;
        MediaViewerActivity.open(this, media);
    }

    private void showNotices() {
        // Tab 5 marks the notices page. The async result below checks it before touching the page.
        setActiveTab(5);
        LinearLayout content = standardContent();
        TextView title = Ui.text(this, "公告", 28, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);
        content.addView(Ui.spacer(this, 18));
        final LinearLayout host = Ui.column(this);
        host.addView(Ui.centerProgress(this));
        content.addView(host);
        replacePage(pageScroll(content));
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ApiClient.Result result = api.notices();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the user switched tabs while the request was
                        // running, so it never draws into a page that is no longer shown.
                        if (activeTab != 5) return;
                        host.removeAllViews();
                        if (result.ok && result.data != null) {
                            // An empty list shows a placeholder text, and a failed request shows
                            // the server's message instead.
                            if (((List<?>) result.data).isEmpty()) {
                                host.addView(emptyText("暂无公告"));
                                return;
                            }
                            for (int i = 0; i < ((List<?>) result.data).size(); i++) {
                                Models.Notice notice = (Models.Notice) ((List<?>) result.data).get(i);
                                View view = noticeCard(notice);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                                // The top margin is added only between cards, so the first card
                                // sits directly under the title spacer.
                                if (i > 0) params.topMargin = Ui.dp(MainActivity.this, 11);
                                host.addView(view, params);
                                // Notice entry animations are staggered 35 ms per card and capped
                                // at index 8, so the longest delay is 280 ms.
                                Ui.enter(view, Math.min(i, 8) * 35);
                            }
                        } else {
                            host.addView(emptyText(result.message));
                        }
                    }
                });
            }
        });
    }
}
