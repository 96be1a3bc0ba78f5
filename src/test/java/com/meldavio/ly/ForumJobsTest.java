/*
 * Drives the forum screens as a user would, through AppHost's logged-in app and its text steps.
 * Each test checks both the screen text a step returns and the server's db rows afterwards. Some
 * tests first add rows straight into the db inside a block synchronized on it. The seed fixes the
 * ids the asserts use: a new post gets id 4, the seed red packet is 1, and users 1, 2 and 3 are
 * admin, the logged-in account and the other account. Tap coordinates are px on the 800 × 1600 px
 * screen the qualifiers set.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Start;

/** The forum's jobs (论坛, 公告 and 打赏 tabs): feed, posts, red packets, replies, profiles, media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class ForumJobsTest {
    /** lin on the forum tab, the seed feed shown. */
    private static Start forum() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 论坛");
        app.step("until 楼道里的灯");
        return app;
    }

    /** Adds a post by qiu to the stand-in, as another client would. */
    private static void qiuPosts(Start app, String title, int views, JSONArray likedBy, JSONArray favoritedBy) throws Exception {
        // Synchronizing on db keeps this insert from interleaving with other code that locks it;
        // nextId picks the id, which is 4 for the first insert, as the lookups below expect.
        synchronized (app.server.db) {
            JSONArray posts = app.server.db.getJSONArray("posts");
            posts.put(new JSONObject().put("id", app.server.nextId(posts)).put("user_id", 3).put("title", title).put("content", title + "的正文")
                    .put("created_at", "2026-12-16 20:00").put("views", views).put("liked_by", likedBy).put("favorited_by", favoritedBy).put("media", new JSONArray()));
        }
    }

    /**
     * Scans for a matching id; optInt gives 0 for a row with no id, and null comes back when
     * nothing matches.
     */
    private static JSONObject row(Start app, String table, int id) throws Exception {
        JSONArray rows = app.server.db.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optInt("id") == id) return rows.getJSONObject(i);
        return null;
    }

    @Test public void feedPagesInOlderPostsOnScroll() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Twelve new posts plus the seed posts overflow the ten-post first page, so the oldest
        // seed post is not shown at first.
        for (int i = 1; i <= 12; i++) qiuPosts(app, "夜话 " + i, 0, new JSONArray(), new JSONArray());
        String screen = app.step("tap 论坛") + app.step("until 夜话 12");
        assertFalse(screen, screen.contains("楼道里的灯"));
        // The first page holds ten posts; the seed's oldest post comes with the next page.
        for (int i = 0; i < 10 && !screen.contains("楼道里的灯"); i++) {
            // A finger dragged up the middle of the screen, as a user scrolls a list.
            screen = app.step("drag 400 1300 400 300");
        }
        // The loop stops once the seed post shows; after at most ten drags of 1000 px, from 1300
        // to 300 px at the screen's middle, it must be on screen.
        assertTrue(screen, screen.contains("楼道里的灯"));
    }

    @Test public void searchFiltersTheFeed() throws Exception {
        Start app = forum();
        app.step("type 搜索帖子 = 寄件人");
        // The search icon at the bar's right end.
        String found = AppHost.stepUntil(app, "at 714 80", "收到一封没有寄件人的信");
        // The result holds only the matching post; a term with no match then shows the empty
        // notice.
        assertFalse(found, found.contains("楼道里的灯"));
        app.step("type 搜索帖子 = 没有这种帖子");
        assertTrue(AppHost.stepUntil(app, "at 714 80", "没有找到相关帖子").contains("没有找到相关帖子"));
    }

    @Test public void composerPublishesAPostWithAnAttachment() throws Exception {
        Start app = forum();
        File file = Files.createTempDirectory("forum").resolve("note.txt").toFile();
        // deleteOnExit deletes in reverse order of registration, so the file goes before its
        // folder, which must be empty to be deleted.
        file.deleteOnExit();
        file.getParentFile().deleteOnExit();
        Files.write(file.toPath(), "五楼的灯又亮了".getBytes(StandardCharsets.UTF_8));
        app.step("tap 发布帖子");
        app.step("type 标题 = 五楼");
        app.step("type 内容 = 今晚又亮了");
        app.step("tap 添加附件");
        app.step("pick " + file.getAbsolutePath());
        // Publishing opens the new post's detail page, recognised by its reply button, and the
        // page shows the attachment by name.
        String screen = AppHost.stepUntil(app, "tap 发布", "发送回复");
        assertEquals(PostDetailActivity.class, app.top().getClass());
        assertTrue(screen, screen.contains("[toast] 发布成功") && screen.contains("今晚又亮了") && screen.contains("note.txt"));
        // The new post is row 4 and stores the one attachment.
        JSONObject post = row(app, "posts", 4);
        assertEquals("五楼", post.getString("title"));
        assertEquals(1, post.getJSONArray("media").length());
    }

    @Test public void composerSendsARedPacket() throws Exception {
        Start app = forum();
        app.step("tap 发布帖子");
        app.step("tap 切换为发红包");
        String screen = AppHost.stepUntil(app, "tap 发布红包", "红包发布成功");
        assertTrue(screen, screen.contains("恭喜发财，大吉大利！") && screen.contains("10 / 10 个"));
        // The default packet: 100 鬼钱 in 10 shares, paid from lin's balance.
        JSONObject packet = row(app, "red_packets", 2);
        // The seed holds packet 1, so this is row 2; user 2's points drop by 100, from 5000 to
        // 4900.
        assertEquals(2, packet.getInt("user_id"));
        assertEquals(4900, app.server.user(2).getJSONObject("balances").getInt("points"));
    }

    @Test public void claimingARedPacketShowsTheAmountAndItsDetail() throws Exception {
        Start app = forum();
        // The seed packet is claimed from the feed; its detail then shows 9 shares left and this
        // account among the claims.
        String claimed = AppHost.stepUntil(app, "tap 开", "查看领取详情");
        assertTrue(claimed, claimed.contains("你抢到") && claimed.contains("100 鬼钱"));
        String detail = AppHost.stepUntil(app, "tap 查看领取详情", "剩余 9 份");
        assertEquals(RedPacketDetailActivity.class, app.top().getClass());
        assertTrue(detail, detail.contains("admin 的红包") && detail.contains("你抢到 100 鬼钱") && detail.contains("lin"));
    }

    @Test public void likeAndFavouriteAPost() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Views 40, one like (admin), two favourites (admin, qiu): each count distinct on the page.
        qiuPosts(app, "门缝里的纸条", 40, new JSONArray().put(1), new JSONArray().put(1).put(3));
        app.step("tap 论坛");
        app.step("until 门缝里的纸条");
        // Opening the post counts one view, taking it from 40 to 41.
        AppHost.stepUntil(app, "tap 门缝里的纸条", "41");
        // In page order the counts read views 41, then 0, likes 1 and favourites 2; tapping the
        // text 2 adds this user's favourite, and tapping 1 adds the like.
        AppHost.stepUntil(app, "tap 2", "41\n0\n1\n3\n");
        String screen = AppHost.stepUntil(app, "tap 1", "41\n0\n2\n3\n");
        assertTrue(screen, screen.contains("41\n0\n2\n3\n"));
        JSONObject post = row(app, "posts", 4);
        // User 2 is appended after the existing ids in both lists.
        assertEquals("[1,2]", post.getJSONArray("liked_by").toString());
        assertEquals("[1,3,2]", post.getJSONArray("favorited_by").toString());
    }

    @Test public void postDetailShowsThePostItsAttachmentAndReplies() throws Exception {
        Start app = forum();
        String screen = AppHost.stepUntil(app, "tap 楼道里的灯", "我家楼下也是");
        assertEquals(PostDetailActivity.class, app.top().getClass());
        assertTrue(screen, screen.contains("每晚十二点，五楼的灯会自己亮一下。") && screen.contains("(lamp.png)") && screen.contains("回复  1"));
        // Opening the detail adds one view, and the seed post reads 13 afterwards.
        assertEquals(13, row(app, "posts", 1).getInt("views"));
    }

    @Test public void replyAndChildReply() throws Exception {
        Start app = forum();
        AppHost.stepUntil(app, "tap 楼道里的灯", "我家楼下也是");
        app.step("type 回复 = 我也看见了");
        // Sending a reply raises the reply count from 1 to 2.
        String replied = AppHost.stepUntil(app, "tap 发送回复", "回复  2");
        assertTrue(replied, replied.contains("我也看见了\n"));
        AppHost.stepUntil(app, "tap 我家楼下也是", "哪个小区？");
        app.step("type 回复 qiu = 就在五楼");
        // The thread's send button, at the right end of its editor; the field empties once sent.
        String thread = AppHost.stepUntil(app, "at 660 1033", "[回复 qiu: ]");
        assertTrue(thread, thread.contains("就在五楼\n"));
        // The seed already holds one child reply, so this one is row 2.
        assertEquals("就在五楼", row(app, "child_replies", 2).getString("content"));
    }

    @Test public void editOwnPost() throws Exception {
        Start app = forum();
        app.step("long 楼道里的灯");
        app.step("tap 编辑帖子");
        app.step("type 标题 = 五楼的灯");
        String screen = AppHost.stepUntil(app, "tap 保存修改", "帖子已更新");
        assertTrue(screen, screen.contains("五楼的灯\n") && !screen.contains("楼道里的灯"));
        assertEquals("五楼的灯", row(app, "posts", 1).getString("title"));
        // Changing only the title keeps the post's one attachment.
        assertEquals(1, row(app, "posts", 1).getJSONArray("media").length());
    }

    @Test public void deleteOwnPost() throws Exception {
        Start app = forum();
        app.step("long 楼道里的灯");
        app.step("tap 删除帖子");
        String screen = AppHost.stepUntil(app, "tap 确认删除", "帖子已删除");
        assertFalse(screen, screen.contains("楼道里的灯"));
        // Deleting removes the row itself, so the lookup returns null.
        assertEquals(null, row(app, "posts", 1));
    }

    @Test public void reportAnotherUsersPost() throws Exception {
        Start app = forum();
        // Long-pressing the other account's post opens a report naming that author.
        assertTrue(app.step("long 收到一封没有寄件人的信").contains("举报 @qiu 的帖子"));
        app.step("tap 辱骂攻击");
        assertTrue(AppHost.stepUntil(app, "tap 提交举报", "举报已提交").contains("[toast] 举报已提交"));
        // The first report row holds post id 2 and the reason that was tapped.
        JSONObject report = row(app, "post_reports", 1);
        assertEquals(2, report.getInt("post_id"));
        assertEquals("辱骂攻击", report.getString("reason"));
    }

    @Test public void userProfileShowsTheUserAndFollows() throws Exception {
        Start app = forum();
        String profile = AppHost.stepUntil(app, "tap admin", "暂无内容");
        assertEquals(UserProfileActivity.class, app.top().getClass());
        assertTrue(profile, profile.contains("站务") && !profile.contains("已关注"));
        // Following appends id 1 to user 2's list after the 3 already there, and the profile's
        // follower count reads 1.
        String followed = AppHost.stepUntil(app, "tap 关注", "1\n粉丝");
        assertTrue(followed, followed.contains("已关注"));
        assertEquals("[3,1]", app.server.user(2).getJSONArray("following").toString());
    }

    @Test public void imageAttachmentOpensInTheMediaViewer() throws Exception {
        Start app = forum();
        AppHost.stepUntil(app, "tap 楼道里的灯", "我家楼下也是");
        app.step("tap lamp.png");
        assertEquals(MediaViewerActivity.class, app.top().getClass());
        // The viewer's zoomable image, under its top bar; the picture loads over the network.
        ViewGroup root = (ViewGroup) ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) root.getChildAt(0);
        // Up to 30 waits of 100 ms, 3 s in all, give the image time to arrive over the network.
        for (int i = 0; i < 30 && image.getDrawable() == null; i++) app.step("wait 100");
        assertTrue(image.getDrawable() != null);
    }

    @Test public void noticesListAndDetail() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        String list = AppHost.stepUntil(app, "tap 公告", "红包功能上线");
        assertTrue(list, list.contains("社区公约更新"));
        String detail = AppHost.stepUntil(app, "tap 红包功能上线", "公告详情");
        // The detail shows the notice's author and time, and no other notice from the list.
        assertTrue(detail, detail.contains("admin   ·   2026-12-15 09:30") && !detail.contains("社区公约更新"));
    }

    @Test public void donationOpensThePaymentPage() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 打赏");
        app.step("tap ¥10");
        AppHost.stepUntil(app, "tap 前往安全支付", "‹");
        assertEquals(InAppBrowserActivity.class, app.top().getClass());
        // The tapped amount 10 is posted with kind donation to the server's pay.php in the in-app
        // browser.
        assertEquals(app.server.url() + "pay.php", app.top().getIntent().getStringExtra("url"));
        assertTrue(app.top().getIntent().getStringExtra("post_data").contains("amount=10&kind=donation"));
    }
}
