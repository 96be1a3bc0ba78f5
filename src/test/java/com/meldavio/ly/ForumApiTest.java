/*
 * Checks ApiClient's forum calls against a StandInServer: feed paging by cursor, the post, reply
 * and child-reply lifecycle, reactions and red packets, plus a direct check of ForumHtmlCompat's
 * detail parsing. setUp starts the server and builds the client but does not log in. Each test
 * therefore logs in itself and switches accounts to test ownership and per-user rules. Balances
 * are read through server.user(id), where 2 is the first account used and 3 the second.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumApiTest {
    private StandInServer server;
    private ApiClient api;

    @Before public void setUp() throws Exception {
        server = StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a four-byte file and uploads it as image/png with a declared size of 4; the result's
     * data is the media URL that createPost and editPost take.
     */
    private String uploadPng(String name) throws Exception {
        File file = File.createTempFile("pick", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return api.upload(Uri.fromFile(file), name, "image/png", 4).data;
    }

    @Test public void feedPagesByCursorAndCarriesRedPacketRows() {
        api.login("lin", "password1");
        // Ten new posts exactly fill the first page, newest first, and push the seed rows onto the
        // second page.
        for (int i = 0; i < 10; i++) assertTrue(api.createPost("标题" + i, "正文" + i, Collections.<String>emptyList()).ok);
        ApiClient.Result<Models.Feed> first = api.feed("", 0, "latest");
        assertEquals(10, first.data.posts.size());
        assertEquals("标题9", first.data.posts.get(0).title);
        assertTrue(first.data.hasMore);
        // A cursor above zero means more can be fetched; the last page reports hasMore false and
        // cursor 0.
        assertTrue(first.data.nextCursor > 0);
        Models.Feed second = api.feed("", first.data.nextCursor, "latest").data;
        assertFalse(second.hasMore);
        assertEquals(0, second.nextCursor);
        // The seed red packet (id 1, all 10 shares left, unclaimed) comes through the feed as a
        // row of kind red_packet.
        Models.Post packet = second.posts.get(0);
        assertEquals("red_packet", packet.kind);
        assertEquals(1, packet.packetId);
        assertEquals(10, packet.packetRemainingCount);
        assertFalse(packet.packetClaimed);
        // A keyword search from cursor 0 finds the single seed post that contains it.
        assertEquals(1, api.feed("没有寄件人", 0, "latest").data.posts.size());
    }

    @Test public void aPostPagesTextKeepsItsLineBreaksBesideEntities() {
        // The parser turns br into a newline and decodes the ampersand entity, so the text keeps
        // both lines.
        Models.Post post = ForumHtmlCompat.parseDetail("<div class=\"post-content\">一楼<br>二楼 &amp; 三楼</div>", 7);
        assertEquals("一楼\n二楼 & 三楼", post.content);
    }

    @Test public void aPostWithItsRepliesAppearsChangesAndGoes() throws Exception {
        api.login("lin", "password1");
        String image = uploadPng("night.png");
        ApiClient.Result<Integer> created = api.createPost("新帖", "第一行", Arrays.asList(image));
        assertTrue(created.message, created.ok);
        int id = created.data;
        assertEquals(id, api.feed("", 0, "latest").data.posts.get(0).id);
        assertTrue(api.createReply(id, "沙发", Collections.<String>emptyList()).ok);
        Models.Detail detail = api.detail(id, 0).data;
        assertEquals("第一行", detail.post.content);
        // The author sees the post as mine, the image is served under the server's URL, and the
        // one reply is counted.
        assertTrue(detail.post.mine);
        assertEquals("image", detail.post.media.get(0).type);
        assertTrue(detail.post.media.get(0).url.startsWith(server.url()));
        assertEquals("沙发", detail.replies.get(0).content);
        assertEquals(1, detail.post.replies);

        int replyId = detail.replies.get(0).id;
        ApiClient.Result<Models.ChildReply> child = api.createChildReply(id, replyId, "楼中楼", Collections.<String>emptyList());
        assertEquals("lin", child.data.username);
        Models.ReplyThread thread = api.replyThread(id, replyId).data;
        assertEquals(replyId, thread.parent.id);
        assertEquals("楼中楼", thread.children.get(0).content);
        // The detail counts the child under its parent reply, and the thread view lists it there.
        assertEquals(1, api.detail(id, 0).data.replies.get(0).childCount);

        // Dropping the image in an edit leaves only the new upload.
        String other = uploadPng("day.png");
        // An empty fourth argument plus the new URL in the fifth leaves exactly one media entry:
        // that URL.
        Models.Post edited = api.editPost(id, "改过", "第二行", Collections.<String>emptyList(), Arrays.asList(other)).data;
        assertEquals(1, edited.media.size());
        assertEquals(other, edited.media.get(0).url);
        assertEquals("改过", api.detail(id, 0).data.post.title);

        api.login("qiu", "password2");
        // Another account may report the post but not delete it; back as the owner, the delete
        // succeeds and the detail is refused as missing.
        assertEquals("只能操作自己的帖子", api.deletePost(id).message);
        assertEquals("举报已提交", api.reportPost(id, "其他", "测试").data);
        api.login("lin", "password1");
        assertTrue(api.deletePost(id).ok);
        ApiClient.Result<Models.Detail> gone = api.detail(id, 0);
        assertFalse(gone.ok);
        assertEquals("帖子不存在或已删除", gone.message);
    }

    @Test public void reactionsToggleAndCount() {
        api.login("lin", "password1");
        // Post 1 starts with one like from another user: the first react adds this user's like,
        // and the second takes it away.
        Models.Post liked = api.react(1, "like").data;
        assertTrue(liked.liked);
        assertEquals(2, liked.likes);
        Models.Post unliked = api.react(1, "like").data;
        assertFalse(unliked.liked);
        assertEquals(1, unliked.likes);
        // Post 2 starts out favourited by this user as its only favourite, so one react removes it
        // and leaves 0.
        Models.Post unfavorited = api.react(2, "favorite").data;
        assertFalse(unfavorited.favorited);
        assertEquals(0, unfavorited.favorites);
    }

    @Test public void aRedPacketIsChargedOnceAndClaimedOncePerUser() throws Exception {
        api.login("lin", "password1");
        assertEquals("鬼钱余额不足", api.createRedPacket("points", "99999", 10, 60, "").message);
        // 100.05 gold in 10 shares is charged once: the identical second request comes back
        // flagged duplicate, and user 2's gold is 3000 − 100.05 = 2899.95.
        ApiClient.Result<JSONObject> sent = api.createRedPacket("gold", "100.05", 10, 60, "拿去");
        assertTrue(sent.message, sent.ok);
        assertFalse(sent.data.optBoolean("duplicate"));
        assertTrue(api.createRedPacket("gold", "100.05", 10, 60, "拿去").data.optBoolean("duplicate"));
        assertEquals(2899.95, server.user(2).getJSONObject("balances").getDouble("gold"), 0.001);
        int packetId = sent.data.getInt("packet_id");

        api.login("qiu", "password2");
        // A share is 100.05 / 10 = 10.005, shown as 10.01; claiming again returns the same amount
        // flagged already, and user 3's gold ends at 3010.01.
        JSONObject claim = api.claimRedPacket(packetId).data;
        assertFalse(claim.optBoolean("already"));
        assertEquals("10.01", claim.getString("amount_text"));
        assertEquals("黄金", claim.getString("currency_label"));
        assertEquals(9, claim.getInt("remaining_count"));
        JSONObject again = api.claimRedPacket(packetId).data;
        assertTrue(again.optBoolean("already"));
        assertEquals("10.01", again.getString("amount_text"));
        assertEquals(3010.01, server.user(3).getJSONObject("balances").getDouble("gold"), 0.001);
        // The new packet heads the feed and shows this account's claim and the 9 shares left.
        Models.Post row = api.feed("", 0, "latest").data.posts.get(0);
        assertTrue(row.packetClaimed);
        assertEquals(9, row.packetRemainingCount);

        JSONObject detail = api.redPacketDetail(packetId).data;
        assertEquals("qiu", detail.getJSONArray("claims").getJSONObject(0).getString("username"));
        // What is left is 100.05 − 10.01 = 90.04.
        assertEquals("90.04", detail.getString("remaining_text"));
        assertEquals("红包不存在", api.claimRedPacket(999).message);
    }
}
