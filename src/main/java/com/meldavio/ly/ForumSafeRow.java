/*
 * Builds a plain native list row for a forum post or a red packet from a Models.Post, tolerating a
 * null post. Red packets get a red palette, a remaining/total count and an action strip. Other
 * posts show view, reply and attachment counts. The card becomes clickable only when the post or
 * the packet has a positive id. The card sits inside an outer column, which is what gets returned.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Plain native forum row for a post or a red packet.
final class ForumSafeRow {
    private ForumSafeRow() {}

    static View create(final Activity activity, final Models.Post post) {
        LinearLayout wrap = Ui.column(activity);
        // The outer column's bottom padding, of Ui.dp(activity, 4), gives the spacing between
        // rows; the card fills its width.
        wrap.setPadding(0, 0, 0, Ui.dp(activity, 4));
        LinearLayout card = Ui.column(activity);
        int pad = Ui.dp(activity, 16);
        card.setPadding(pad, pad, pad, Ui.dp(activity, 14));
        // isPacket is true only for a non-null post, which the packet-only dereferences below rely
        // on.
        boolean isPacket = post != null && "red_packet".equals(post.kind);
        int fill = isPacket ? Color.rgb(119, 22, 34) : Ui.CARD;
        int line = isPacket ? Color.rgb(229, 85, 101) : Ui.LINE;
        card.setBackground(Ui.bordered(fill, line, 25, activity));
        wrap.addView(card, new LinearLayout.LayoutParams(-1, -2));

        String username = safe(post == null ? null : post.username, "用户");
        String time = safe(post == null ? null : post.createdAt, "");
        // The header shows the user alone, or "user  ·  time" when a time is present.
        card.addView(Ui.text(activity, time.length() == 0 ? username : username + "  ·  " + time, 14, Ui.TEXT), new LinearLayout.LayoutParams(-1, -2));

        String title = safe(post == null ? null : post.title, isPacket ? "发了一个红包" : "帖子");
        TextView heading = Ui.text(activity, title, 18, isPacket ? Color.rgb(255, 247, 248) : Ui.TEXT);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(-1, -2);
        headingLp.topMargin = Ui.dp(activity, 14);
        card.addView(heading, headingLp);

        // The body view is added only for non-empty trimmed content, and is capped at five lines.
        String body = safe(post == null ? null : post.content, "");
        if (body.length() > 0) {
            TextView content = Ui.text(activity, body, 14, isPacket ? Color.rgb(255, 211, 216) : Ui.MUTED);
            content.setMaxLines(5);
            content.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(activity, 8);
            card.addView(content, lp);
        }

        // Negative counts show as 0. Examples: a packet with 2 of 5 left shows "2 / 5 个红包". A post
        // with 120 views, 3 replies and 2 media items shows "浏览 120  ·  回复 3  ·  附件 2".
        String stats = isPacket
                ? Math.max(0, post.packetRemainingCount) + " / " + Math.max(0, post.packetCount) + " 个红包"
                : "浏览 " + Math.max(0, post == null ? 0 : post.views) + "  ·  回复 " + Math.max(0, post == null ? 0 : post.replies)
                + (post != null && post.media != null && post.media.size() > 0 ? "  ·  附件 " + post.media.size() : "");
        TextView stat = Ui.text(activity, stats, 11, Ui.MUTED);
        LinearLayout.LayoutParams statLp = new LinearLayout.LayoutParams(-1, -2);
        statLp.topMargin = Ui.dp(activity, 13);
        card.addView(stat, statLp);

        if (isPacket) {
            // The label depends on whether the user has already claimed the packet.
            TextView action = Ui.text(activity, post.packetClaimed ? "查看红包详情" : "点击领取红包", 13, Color.rgb(255, 242, 191));
            action.setGravity(android.view.Gravity.CENTER);
            action.setBackground(Ui.bordered(Color.rgb(144, 33, 45), Color.rgb(242, 114, 126), 15, activity));
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 44));
            actionLp.topMargin = Ui.dp(activity, 12);
            card.addView(action, actionLp);
        }

        // Without a positive post id or packet id, the row stays non-interactive.
        if (post != null && (post.id > 0 || post.packetId > 0)) {
            card.setClickable(true);
            card.setContentDescription(isPacket ? "打开红包详情" : "打开帖子详情");
            card.setOnTouchListener(NativeViews.pressScale(0.987f));
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // Red packets are handed to NativeRedPacketGate and return here. Other
                        // posts open PostDetailActivity, looked up by class name, with post_id as
                        // the extra. Any Throwable, including a class-lookup failure, is
                        // swallowed, so the tap does nothing.
                        if (isPacket) {
                            NativeRedPacketGate.open(activity, post);
                            return;
                        }
                        String target = isPacket ? "com.meldavio.ly.RedPacketDetailActivity" : "com.meldavio.ly.PostDetailActivity";
                        Intent intent = new Intent(activity, Class.forName(target));
                        intent.putExtra(isPacket ? "packet_id" : "post_id", isPacket ? post.packetId : post.id);
                        activity.startActivity(intent);
                    } catch (Throwable ignored) {}
                }
            });
        }
        // The outer wrap is returned, so layout parameters set by the caller apply around the card
        // and its bottom spacing.
        return wrap;
    }

    private static String safe(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.length() == 0 ? fallback : text;
    }
}
