/*
 * UI tests of the 我的 menu's jobs. Each test drives a fresh launcher session as lin (user 2)
 * through text steps, then checks both the screen text and the server's JSON db. The Config
 * qualifiers fix a 400 by 800 dp screen at xhdpi, so raw coordinates such as "at 400 250" land on
 * the same view on each run. friends opens the shared starting page, png makes files for the
 * picker, qiuSays writes incoming messages straight into the db, and first finds a tap target the
 * launcher would not choose.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Start;

/** The 我的 menu's jobs: profile, friends, transfers, chat, message centre, message reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class SocialJobsTest {
    /** lin on the friends page, qiu's row shown with the seed message as its preview. */
    private static Start friends() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 我的");
        app.step("tap 好友");
        app.step("until 今晚还去五楼吗");
        return app;
    }

    /** The first view in layout order that shows the text; the launcher's tap takes the last. */
    private static View first(View view, String text) {
        // The text must be equal, not a pattern match; the tree is searched depth-first in child
        // order, so the earliest view in layout order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The instanceof check sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A small PNG in a temp dir, for the file picker to answer with. */
    private static String png() throws Exception {
        // A new temp directory for each call keeps every pic.png a separate file, so repeated
        // picks in one test get distinct paths.
        File file = Files.createTempDirectory("social").resolve("pic.png").toFile();
        file.deleteOnExit();
        file.getParentFile().deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 by 4 ARGB bitmap is written as PNG; the quality 100 has no effect on PNG, which
            // is lossless.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Writes a message from qiu to lin into the stand-in, as qiu's own client would. */
    private static void qiuSays(Start app, String text) throws Exception {
        // The db is locked while the id is chosen and the message appended, so nextId and put work
        // on the same array.
        synchronized (app.server.db) {
            JSONArray messages = app.server.db.getJSONArray("messages");
            // Sender 3 and receiver 2 make this qiu's message to lin, unread and hidden from no
            // one.
            messages.put(new JSONObject().put("id", app.server.nextId(messages)).put("sender_id", 3).put("receiver_id", 2).put("content", text)
                    .put("media", new JSONArray()).put("created_at", "2026-12-16 21:00").put("read", false).put("hidden_for", new JSONArray()));
        }
    }

    @Test public void profilePageShowsStatsAndItsTabs() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 我的");
        app.step("tap 个人主页");
        String page = app.step("until 楼道里的灯");
        // The posts list comes first: the step waits for the post 楼道里的灯, and the page must also
        // show 粉丝 (followers) and the two other profile texts.
        assertTrue(page, page.contains("夜里不关灯") && page.contains("粉丝") && page.contains("每晚十二点"));
        // The favourites tab replaces the list: the favourited post appears and lin's own post is
        // gone.
        String favorites = AppHost.stepUntil(app, "tap 收藏", "收到一封没有寄件人的信");
        assertTrue(favorites, favorites.contains("收到一封没有寄件人的信") && !favorites.contains("楼道里的灯"));
        // The likes tab is empty for lin and shows 暂无内容.
        String likes = AppHost.stepUntil(app, "tap 点赞", "暂无内容");
        assertTrue(likes, likes.contains("暂无内容"));
    }

    @Test public void editProfileUploadsAvatarAndBackgroundAndSavesNameAndBio() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        String picture = png();
        app.step("tap 我的");
        app.step("tap 个人主页");
        app.step("until 编辑");
        app.step("tap 编辑");
        app.step("tap 更换头像");
        // pick answers the file picker that the tap opened with the PNG path; 已同步网站 marks the
        // upload as done.
        app.step("pick " + picture);
        app.step("until 已同步网站");
        // At xhdpi these pixel coordinates are 200 by 125 dp.
        app.step("at 400 250"); // the background preview above "点击背景图直接从手机选择"
        app.step("pick " + picture);
        app.step("until 已同步网站");
        app.step("type 昵称 = 林夜");
        app.step("type 个人简介 = 五楼常客");
        // stepUntil runs the save tap and waits for 资料已保存.
        assertTrue(AppHost.stepUntil(app, "tap 保存", "资料已保存").contains("资料已保存"));
        String page = app.step("until 五楼常客");
        // The new nickname shows on the profile once the new bio appears.
        assertTrue(page, page.contains("林夜"));
        // Both images must be stored in user 2's record under /uploads/ paths.
        assertTrue(app.server.user(2).toString(), app.server.user(2).optString("avatar").contains("/uploads/") && app.server.user(2).optString("background").contains("/uploads/"));
    }

    @Test public void friendsListSearchesUsersAsOneTypes() throws Exception {
        Start app = friends();
        // Typing "adm" lists admin with a profile link, and the friend rows with their previews
        // leave the list.
        app.step("type 输入昵称 = adm");
        String found = app.step("until admin");
        assertTrue(found, found.contains("admin") && found.contains("查看个人主页") && !found.contains("今晚还去五楼吗"));
        app.step("type 输入昵称 = zzz");
        // A name with no match gives 没有找到该用户 (user not found).
        assertTrue(app.step("until 没有找到该用户").contains("没有找到该用户"));
        // Clearing the box brings back the friends list and its preview.
        app.step("type 输入昵称 = ");
        assertTrue(app.step("until qiu").contains("今晚还去五楼吗"));
    }

    @Test public void longPressTransfersGoldToAFriend() throws Exception {
        Start app = friends();
        // A long press on qiu's row, found by its preview text, opens the menu holding the
        // transfer actions.
        app.step("long 今晚还去五楼吗");
        app.step("tap 转账");
        app.step("tap 黄金");
        app.step("type 转账数量 = 12.5");
        String done = AppHost.stepUntil(app, "tap 确认转账", "已向 qiu 转账");
        assertTrue(done, done.contains("已向 qiu 转账 12.50 黄金"));
        // 12.5 gold moves from a start of 3000 on each side: lin keeps 2987.5 and qiu has 3012.5.
        assertEquals(2987.5, app.server.user(2).getJSONObject("balances").getDouble("gold"), 1e-9);
        assertEquals(3012.5, app.server.user(3).getJSONObject("balances").getDouble("gold"), 1e-9);
    }

    @Test public void longPressTransfersCardsToAFriend() throws Exception {
        Start app = friends();
        app.step("long 今晚还去五楼吗");
        app.step("tap 转卡");
        // The card list is waited for before choosing 鬼烛.
        app.step("until 鬼烛");
        app.step("tap 鬼烛");
        app.step("type 转出数量 = 2");
        String done = AppHost.stepUntil(app, "tap 确认转卡", "转给 qiu");
        assertTrue(done, done.contains("已将 2 张「鬼烛」转给 qiu"));
        int qiuCandles = 0;
        JSONArray cards = app.server.db.getJSONArray("user_cards");
        for (int i = 0; i < cards.length(); i++) {
            // qiu's 鬼烛 counts are summed over all his rows with that name, since the transfer may
            // add a row or raise an existing count.
            if (cards.getJSONObject(i).optInt("user_id") == 3 && "鬼烛".equals(cards.getJSONObject(i).optString("name"))) qiuCandles += cards.getJSONObject(i).optInt("count");
        }
        // The check is at least 2, not exactly 2, so candles qiu already held still pass.
        assertTrue("qiu holds the candles: " + cards, qiuCandles >= 2);
    }

    @Test public void deletingAChatClearsOnlyMySide() throws Exception {
        Start app = friends();
        app.step("long 今晚还去五楼吗");
        String confirm = app.step("tap 删除聊天记录");
        // The confirm dialog says that only lin's side of the chat with qiu is cleared.
        assertTrue(confirm, confirm.contains("只清除你这一端与 qiu 的记录"));
        assertTrue(AppHost.stepUntil(app, "tap 确认删除", "聊天记录已删除").contains("聊天记录已删除"));
        // Once the list shows 互相关注 (mutual follow) again, qiu's row no longer carries the deleted
        // preview.
        String after = app.step("until 互相关注");
        assertFalse(after, after.contains("今晚还去五楼吗"));
        // The seeded message stays in the db; only lin's id 2 is added to its hidden_for list.
        JSONArray hidden = app.server.db.getJSONArray("messages").getJSONObject(0).getJSONArray("hidden_for");
        assertEquals("[2]", hidden.toString());
    }

    @Test public void messageCentreShowsInteractionNotices() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 我的");
        app.step("tap 消息");
        String page = app.step("until 赞了你的帖子");
        assertTrue(page, page.contains("互动通知") && page.contains("qiu") && page.contains("赞了你的帖子") && page.contains("楼道里的灯"));
        // Opening the message centre clears the unread flag on the first activity entry.
        assertFalse("the centre reads the notices", app.server.db.getJSONArray("activity").getJSONObject(0).optBoolean("unread"));
    }

    @Test public void privateChatSendsTextAndImagesAndPollsTheReply() throws Exception {
        Start app = friends();
        app.step("tap 私信");
        app.step("until 用户 ID #3");
        app.step("type 输入消息 = 去，带手电");
        app.step("tap 发送");
        // The text message shows with 已发送 (sent) before qiu has read it.
        assertTrue(app.step("until 已发送").contains("去，带手电"));
        // Six pictures, one pick each: the most one message takes.
        String picked = "";
        for (int i = 0; i < 6; i++) {
            app.step("tap 添加文件");
            // Each pick adds one picture; the text after the last pick holds the count.
            picked = app.step("pick " + png());
        }
        assertTrue(picked, picked.contains("已选择 6/6 张图片"));
        app.step("tap 发送");
        String sent = app.step("until 查看原图");
        assertTrue(sent, sent.contains("查看原图"));
        JSONArray stored = app.server.db.getJSONArray("messages");
        // The six pictures went out as one message whose media list has six entries.
        assertEquals(6, stored.getJSONObject(stored.length() - 1).getJSONArray("media").length());
        // qiu reads lin's messages and answers from his own phone.
        synchronized (app.server.db) {
            JSONArray messages = app.server.db.getJSONArray("messages");
            // Every message to user 3 is marked read, as if qiu had opened them.
            for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).optInt("receiver_id") == 3) messages.getJSONObject(i).put("read", true);
        }
        qiuSays(app, "好，十二点楼下见");
        // The reply appears in the chat that is still open.
        assertTrue(app.step("until 十二点楼下见").contains("十二点楼下见"));
        app.step("tap 返回消息页");
        app.step("until 私信");
        app.step("tap 私信");
        String reopened = app.step("until 已读");
        // After reopening, lin's messages read 已读 (read) instead of 已发送.
        assertTrue(reopened, reopened.contains("已读") && reopened.contains("十二点楼下见") && !reopened.contains("已发送"));
    }

    @Test public void reportPageSendsPickedMessagesReasonAndEvidence() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // A second message from qiu is added so the report form lists two messages to choose from.
        qiuSays(app, "加我微信领福利");
        String picture = png();
        // Nothing in the present UI opens the report page, so it is started as its
        // manifest entry allows: with the reported message's id.
        app.top().startActivity(new Intent(app.top(), NativeMessageReportActivity.class).putExtra("message_id", 1));
        String form = app.step("until 选择私信证据");
        // The form names qiu and lists both the seeded message and the new one.
        assertTrue(form, form.contains("正在举报 qiu") && form.contains("今晚还去五楼吗？") && form.contains("加我微信领福利"));
        // Tapping the new message adds it to the reported ones; two message_ids are expected at
        // the end.
        app.step("tap 加我微信领福利");
        // The chosen reason is stored as given.
        app.step("tap 暴力威胁");
        app.step("type 补充 = 反复发广告");
        app.step("tap 选择图片或视频");
        app.step("pick " + picture);
        app.step("tap 选择图片或视频");
        app.step("pick " + png());
        // A file added after the first is removed gets a name of its own.
        View remove = first(app.top().getWindow().getDecorView(), "移除");
        int[] at = new int[2];
        remove.getLocationInWindow(at);
        app.step("at " + (at[0] + remove.getWidth() / 2) + " " + (at[1] + remove.getHeight() / 2));
        app.step("tap 选择图片或视频");
        String picked = app.step("pick " + png());
        // After evidence_1 is removed, the list holds evidence_2 and the new evidence_3, so the
        // number 1 is not reused.
        assertTrue(picked, picked.contains("evidence_2.png") && picked.contains("evidence_3.png"));
        assertTrue(AppHost.stepUntil(app, "tap 提交给管理员审核", "举报已提交").contains("举报已提交"));
        JSONArray reports = app.server.db.getJSONArray("post_reports");
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertEquals("暴力威胁", report.optString("reason"));
        assertEquals(2, report.getJSONArray("message_ids").length());
        // Two files remain after the removal, so two evidence items are counted.
        assertEquals(2, report.optInt("evidence_count"));
    }
}
