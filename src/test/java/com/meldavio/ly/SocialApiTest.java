/*
 * API tests that call ApiClient directly, with no screens, against a fresh StandInServer for each
 * test, switching the signed-in user by calling login again. The seeded accounts used are admin
 * with id 1, lin with id 2 and qiu with id 3. Each call's Result is checked through ok, message
 * and data, and balances are read from the server through server.user(id).
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    private StandInServer server;
    private ApiClient api;

    /**
     * StandIn.start stops the previous server, sets ly.server to the new URL and clears
     * ApiClient's private instance field, so ApiClient.get makes a new instance instead of reusing
     * one from an earlier test.
     */
    @Before public void setUp() throws Exception {
        server = StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear search by id. It returns null when the id is absent, and the callers then fail on a
     * NullPointerException when they read its fields.
     */
    private Models.SocialPerson person(List<Models.SocialPerson> people, int id) {
        for (Models.SocialPerson person : people) if (person.id == id) return person;
        return null;
    }

    @Test public void aSentMessageReachesTheOthersConversationAndPoll() {
        api.login("qiu", "password2");
        // qiu's latest message id is taken before anything is sent and serves as the baseline the
        // later poll counts from.
        int baseline = api.notificationPoll(0, 0).data.latestMessageId;
        api.login("lin", "password1");
        // Content made only of spaces is refused with this message.
        assertEquals("消息不能为空", api.sendMessage(3, "  ", Collections.<String>emptyList()).message);
        ApiClient.Result<Models.ChatAction> sent = api.sendMessage(3, "在吗", Collections.<String>emptyList());
        assertTrue(sent.message, sent.ok);
        // The returned chat ends with the message just sent, flagged as mine for the sender.
        Models.ChatMessage last = sent.data.chat.messages.get(sent.data.chat.messages.size() - 1);
        assertTrue(last.mine);
        assertEquals("在吗", last.content);

        api.login("qiu", "password2");
        // Polling from the baseline as qiu reports one conversation event from actor 2 whose body
        // is the text, and moves latestMessageId to the new message's id.
        Models.NotificationSnapshot poll = api.notificationPoll(baseline, 0).data;
        assertEquals(last.id, poll.latestMessageId);
        assertEquals("conversation", poll.events.get(0).section);
        assertEquals(2, poll.events.get(0).actorId);
        assertEquals("在吗", poll.events.get(0).body);
        Models.SocialState messages = api.socialState("", false).data;
        // Until qiu opens the chat, lin's row shows one unread message and the text as its
        // preview.
        assertEquals(1, person(messages.conversations, 2).unread);
        assertEquals("在吗", person(messages.conversations, 2).preview);
        // Asking with last.id - 1 returns just the new message, which from qiu's side is not his
        // own.
        Models.ChatState chat = api.conversation(2, last.id - 1).data;
        assertEquals(1, chat.messages.size());
        assertFalse(chat.messages.get(0).mine);
        assertEquals("lin", chat.other.name);
        // Opening the conversation marks it read: the row's unread count drops to 0 and the same
        // baseline poll now has no events.
        assertEquals(0, person(api.socialState("", false).data.conversations, 2).unread);
        assertTrue(api.notificationPoll(baseline, 0).data.events.isEmpty());

        // Deleting only clears qiu's side.
        assertEquals("聊天记录已删除", api.deleteFriendChat(2).data);
        assertTrue(api.conversation(2, 0).data.messages.isEmpty());
        api.login("lin", "password1");
        assertFalse(api.conversation(3, 0).data.messages.isEmpty());
    }

    @Test public void transfersMoveCurrencyAndCardsBetweenFriendsOnly() throws Exception {
        api.login("lin", "password1");
        // User 3 is in lin's friends list as mutual, which the transfers below need.
        assertTrue(person(api.socialState("", true).data.friends, 3).mutual);
        // User 1 is not a mutual friend of lin, so the transfer is refused.
        assertEquals("只能与互关好友进行转赠", api.transferFriendCurrency(1, "points", "10", "").message);
        // A points amount of 1.5 is refused as invalid, while silver accepts 12.5 below.
        assertEquals("请输入有效的数量", api.transferFriendCurrency(3, "points", "1.5", "").message);
        ApiClient.Result<String> paid = api.transferFriendCurrency(3, "silver", "12.5", "茶钱");
        assertTrue(paid.message, paid.ok);
        // On success the message and data are the same text, which shows the amount with two
        // decimals.
        assertEquals(paid.message, paid.data);
        assertTrue(paid.data.contains("12.50 白银"));
        // Both started with 3000 silver: 3000 - 12.5 = 2987.5 for lin and 3000 + 12.5 = 3012.5 for
        // qiu.
        assertEquals(2987.5, server.user(2).getJSONObject("balances").getDouble("silver"), 0.001);
        assertEquals(3012.5, server.user(3).getJSONObject("balances").getDouble("silver"), 0.001);

        Models.FriendCard card = api.friendCards().data.get(0);
        assertEquals(2, card.tradable);
        // With 2 tradable, asking for 3 is refused; sending 2 then leaves 0.
        assertEquals("可转数量不足", api.transferFriendCard(3, card.userCardId, 3, "").message);
        assertTrue(api.transferFriendCard(3, card.userCardId, 2, "").ok);
        assertEquals(0, api.friendCards().data.get(0).tradable);
        api.login("qiu", "password2");
        boolean received = false;
        // The loop ORs the check over all of qiu's cards, so it passes if any entry is 提灯人 owned
        // twice.
        for (Models.FriendCard mine : api.friendCards().data) received |= "提灯人".equals(mine.name) && mine.owned == 2;
        assertTrue(received);
        // The newest notification on qiu's side is of type transfer.
        assertEquals("transfer", api.socialState("", false).data.notifications.get(0).type);
    }

    @Test public void followsProfilesAndTheGhostArchiveKeepWhatUsersAdd() throws Exception {
        api.login("qiu", "password2");
        // The first toggle follows and returns true; the second unfollows and returns false.
        assertTrue(api.toggleFollow(1).data);
        Models.User admin = api.profile(1).data;
        assertTrue(admin.isFollowing);
        assertFalse(admin.own);
        assertEquals(1, admin.followers);
        assertFalse(api.toggleFollow(1).data);
        // User 3 is qiu himself.
        assertEquals("不能关注自己", api.toggleFollow(3).message);
        assertEquals("楼道里的灯", api.profileFeed("likes").data.get(0).title);

        // The same three-byte file is sent both as the avatar and as the ghost image.
        File file = File.createTempFile("ghost", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Models.User me = api.updateProfileImage("avatar", Uri.fromFile(file), "me.png", "image/png").data;
        // The stored avatar is a URL on this server, and profile() returns the same one.
        assertTrue(me.avatar.startsWith(server.url()));
        assertEquals(me.avatar, api.profile().data.avatar);

        // Level Z is refused; S is accepted below.
        assertEquals("等级无效", api.createGhost(Uri.fromFile(file), "g.png", "image/png", "红衣", "Z", "", "", "无").message);
        assertTrue(api.createGhost(Uri.fromFile(file), "g.png", "image/png", "红衣", "S", "见者失声", "别回头", "无").ok);
        Models.Ghost ghost = api.ghostsAll("红衣").data.items.get(0);
        assertEquals("S", ghost.level);
        assertEquals("qiu", ghost.uploaderName);
        // Page 1 with no filter totals two ghosts, so one other ghost exists besides the new one.
        assertEquals(2, api.ghosts(1, "").data.total);
        assertTrue(api.createGhostComment(ghost.id, "记下了").ok);
        Models.GhostDetail detail = api.ghostDetail(ghost.id).data;
        assertEquals("记下了", detail.comments.get(0).content);
        // The new comment raises the listed commentCount to 1.
        assertEquals(1, api.ghostsAll("红衣").data.items.get(0).commentCount);
        assertEquals("公告不存在", api.notice(99).message);
        assertEquals("红包功能上线", api.notices().data.get(0).title);
    }
}
