/*
 * Robolectric tests that drive the whole app through the launcher as a signed-in user and check
 * the jobs that span screens: the startup clock, bottom navigation and back handling,
 * section-opening intents, the background message poll and its notification, IP and location sync,
 * the update download and its checksum, pull-to-refresh, the music orb and the admin console. Each
 * test gets a Start from AppHost.loggedIn, feeds it text commands through step, and asserts on the
 * returned screen text, on shadows of the application's system services, or on app.server.db. The
 * tests also edit that db directly to play the part of other users. find and findType walk the
 * view tree, and finishDownload completes the newest DownloadManager request.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Permissions are granted on this application's shadow, and the job, notification, download
     * and content-resolver shadows are all read from its services.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test public void launchPlaysTheGlitchAndGreetsFromTheProfile() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        View root = app.top().getWindow().getDecorView();
        // The pattern matches a TextView whose whole text is three two-digit groups on separate
        // lines, for example "21\n05\n33", which is how the clock is found.
        assertNotNull(find(root, "(?s)\\d\\d\\n\\d\\d\\n\\d\\d"));
        // assertEquals(null, ...) fails if any StartupGlitchView is still in the decor view, so
        // the glitch must have left the tree by the time loggedIn returns.
        assertEquals(null, findType(root, StartupGlitchView.class));
        // The greeting line is kept hidden on the home page; it still carries the profile's name.
        assertNotNull(find(root, "恭喜你进入论坛 · lin"));
    }

    @Test public void bottomNavigationOpensTabsSubmenusAndBackLeavesChatThenMenu() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Each pair is a label to tap and a text the next screen must contain; the 返回 rows check
        // that going back from the cards, assets and games screens brings up a screen showing 打赏
        // again.
        String[][] tabs = {{"论坛", "收到一封没有寄件人的信"}, {"公告", "社区公约更新"}, {"打赏", "支持论坛"}, {"设置", "检查更新"},
                {"卡牌", "碎片商店"}, {"返回", "打赏"}, {"资产", "银行"}, {"返回", "打赏"}, {"游戏", "角色猜谜"}, {"返回", "打赏"}};
        // The tab label is the failure message, so a broken step names its tab.
        for (String[] tab : tabs) assertTrue(tab[0], app.step("tap " + tab[0]).contains(tab[1]));
        app.step("tap 我的");
        app.step("tap 好友");
        // The friends page is waited on until 私信 shows, so the following tap has a target.
        app.step("until 私信");
        String chat = app.step("tap 私信");
        // The chat must show the empty message field, which the returned text renders as "[输入消息:
        // ]", and the screen right after the tap must no longer show the menu's 个人主页 entry.
        assertTrue(chat, app.step("until 今晚还去五楼吗？").contains("[输入消息: ]") && !chat.contains("个人主页"));
        // The first back closes the chat and shows the menu again; the second leaves the menu for
        // a screen with 公告 but no 个人主页.
        assertTrue(app.step("back").contains("个人主页"));
        String home = app.step("back");
        assertTrue(home, home.contains("公告") && !home.contains("个人主页"));
    }

    @Test public void anIntentOpensTheRequestedSection() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Each row pairs an open_section value with a text that section's screen is expected to
        // show; the conversation row relies on the user_id 3 extra to pick the chat.
        String[][] sections = {{"forum", "收到一封没有寄件人的信"}, {"cards", "碎片商店"}, {"assets", "银行"}, {"games", "角色猜谜"},
                {"messages", "互动通知"}, {"conversation", "今晚还去五楼吗？"}, {"home", "驭 鬼 者 论 坛"}};
        for (String[] section : sections) {
            // The launcher's host hands a new intent to the running singleTask MainActivity.
            app.top().startActivity(new Intent(app.top(), MainActivity.class).putExtra("open_section", section[0]).putExtra("user_id", 3));
            // until is used because the section may load after startActivity returns; the failure
            // message carries the section key and the whole screen text.
            String screen = app.step("until " + section[1]);
            assertTrue(section[0] + "\n" + screen, screen.contains(section[1]));
        }
    }

    @Test public void aPollAfterTheBaselineNotifiesAndTheTapOpensTheConversation() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        Activity main = app.top();
        // Signing in asks for POST_NOTIFICATIONS as the first permission of the last request.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The user allows it in the system dialog.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is delivered straight to the activity as the dialog's answer; only after it is
        // the polling job expected in the scheduler under id 154071.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The request seen after the grant is kept so the final assertSame can show that nothing
        // was asked later.
        asked = shadowOf(main).getLastRequestedPermission();
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(154071);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        // The in-app poll has taken its baseline; qiu writes, and the scheduler runs the job.
        app.server.db.getJSONArray("messages").put(new JSONObject().put("id", 2).put("sender_id", 3).put("receiver_id", 2)
                .put("content", "楼下见").put("created_at", "2026-12-17 21:00").put("read", false).put("hidden_for", new JSONArray()).put("media", new JSONArray()));
        // true from onStartJob means the job keeps running after the call; the job parameters
        // passed here are null.
        assertTrue(Robolectric.setupService(NotificationJobService.class).onStartJob(null));
        // The 800 ms wait gives that background poll time to post its notification.
        app.step("wait 800");
        // The first notification posted is expected to be the message one, titled with the
        // sender's name.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("qiu", shown.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent does what a tap on the notification does; the conversation it
        // opens must show the new text and the other user's id 3.
        shown.contentIntent.send();
        String chat = app.step("until 楼下见");
        assertTrue(chat, chat.contains("楼下见") && chat.contains("用户 ID #3"));
        // Coming back to the front asks for no permission again.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test public void ipAndLocationSyncOncePerWindowAndTheAccountShowsTheProvince() throws Exception {
        // Both permissions are granted before launch, so sign-in can post notifications and read
        // the location without any dialog.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        // The launcher's device stands at 31.23, 121.47.
        Start app = AppHost.loggedIn("lin", "password1");
        JSONObject lin = app.server.userNamed("lin");
        // Latitude 31.23 reaching the server's user record shows that location sync ran during
        // sign-in.
        assertEquals(31.23, lin.getJSONObject("location").getDouble("latitude"), 1e-6);
        app.step("tap 我的");
        // The province comes from the server's ip_provinces table, looked up by the request's
        // remote address, so 本地 is what that table holds for the test connection.
        assertTrue(app.step("tap 个人主页").contains("IP: 本地"));
        // Both fields are deleted so that any new sync_ip or sync_location call would put them
        // back and fail the check below.
        lin.remove("ip_province");
        lin.remove("location");
        // Back from another screen within the windows: neither is sent again.
        app.step("tap 好友");
        app.step("until qiu");
        app.step("tap qiu");
        app.step("back");
        assertFalse(lin.toString(), lin.has("ip_province") || lin.has("location"));
    }

    @Test public void settingsCheckShowsAMandatoryUpdateAndVerifiesTheDownload() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // With mandatory set on the server's update record, the server reports the update as
        // mandatory whenever the offered version is newer than the client's.
        app.server.db.getJSONObject("app_update").put("mandatory", true);
        app.step("tap 设置");
        String offer = app.step("tap 检查更新");
        // A mandatory offer has no 稍后 (later) button.
        assertTrue(offer, offer.contains("发现新版本 0.7.8") && !offer.contains("稍后"));
        // Back does not dismiss a mandatory offer; the version line is still on screen.
        assertTrue(app.step("back").contains("发现新版本 0.7.8"));
        // The screen after the tap must carry the download notice while the offer stays up.
        String started = app.step("tap 下载更新");
        assertTrue(started, started.contains("安装包正在下载") && started.contains("发现新版本 0.7.8"));
        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        // The newest request's URI must be the download_url the server returned for version 0.7.8.
        assertEquals(Uri.parse("https://downloads.app-host.example/ly-0.7.8.apk"), shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri());
        // The stand-in's package hashes to the offered SHA-256; a damaged one does not.
        assertTrue(finishDownload(app, "ly-0.7.8", "请允许此应用安装更新").contains("请允许此应用安装更新"));
        // A fresh download is started so the next finishDownload answers a new request id.
        app.step("tap 下载更新");
        // The bytes of "damaged" hash to a different value, so the app reports a failed check and
        // asks for a new download.
        assertTrue(finishDownload(app, "damaged", "安装包校验失败").contains("安装包校验失败，请重新下载"));
    }

    @Test public void pullDownReloadsTheForumAndRecreatesOtherScreens() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 论坛");
        // The first post is copied through its JSON text, so changing id, title and time on the
        // copy leaves the original untouched.
        app.server.db.getJSONArray("posts").put(new JSONObject(app.server.db.getJSONArray("posts").getJSONObject(0).toString())
                .put("id", 90).put("title", "刚写好的新帖").put("created_at", "2026-12-17 22:00"));
        // A finger drags 200 dp down from near the top of the screen, past the 96 dp threshold.
        String drag = "drag 100 120 100 " + (int) (120 + 200 * context.getResources().getDisplayMetrics().density);
        // The refresh toast is already in the text returned by the drag itself.
        assertTrue(app.step(drag).contains("[toast] 正在刷新…"));
        // The new post only shows once the forum has reloaded from the server.
        String forum = app.step("until 刚写好的新帖");
        assertTrue(forum, forum.contains("刚写好的新帖"));
        app.step("tap 刚写好的新帖");
        // The detail activity is kept so it can be compared with the one on top after the next
        // drag.
        Activity post = app.top();
        String again = app.step(drag);
        // On a screen other than the forum, the same drag shows the toast and leaves a
        // PostDetailActivity on top; assertNotSame then requires a new instance, so the screen was
        // recreated.
        assertTrue(again, again.contains("[toast] 正在刷新…") && app.top() instanceof PostDetailActivity);
        assertNotSame(post, app.top());
    }

    @Test public void theMusicOrbPlaysTheFallbackAndShowsTheMediaNotification() throws Exception {
        // Here the stream cannot be reached; the bundled fallback plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example/assets/audio/song1.mp3"), new IOException("offline"));
        Start app = AppHost.loggedIn("lin", "password1");
        // The orb is found by its content description, which find compares exactly.
        View orb = find(app.top().getWindow().getDecorView(), "打开音乐控制；长按可拖动");
        int[] at = new int[2];
        orb.getLocationInWindow(at);
        // Half the orb rests beyond the screen's edge: the finger lands on the visible half.
        String panel = app.step("at " + (at[0] + orb.getWidth() / 4) + " " + (at[1] + orb.getHeight() / 2));
        // The panel must show the fallback track's title, Life Struggle, and the text 小紫万花筒.
        assertTrue(panel, panel.contains("Life Struggle") && panel.contains("小紫万花筒"));
        app.step("tap 播放或暂停");
        // The host runs the playback service the orb started; its notification shows what plays.
        Notification media = AppHost.notification("Life Struggle");
        // The second action reads 暂停 (pause), which shows playback is running after the tap.
        assertEquals("暂停", media.actions[1].title.toString());
    }

    @Test public void theAdminClockOpensTheConsoleAndACommandActs() throws Exception {
        // Signed in as admin, a tap on the centre of the home clock, found with the same pattern
        // as in the launch test, is expected to open the management console.
        Start app = AppHost.loggedIn("admin", "admin12345");
        View clock = find(app.top().getWindow().getDecorView(), "(?s)\\d\\d\\n\\d\\d\\n\\d\\d");
        int[] at = new int[2];
        clock.getLocationInWindow(at);
        app.step("at " + (at[0] + clock.getWidth() / 2) + " " + (at[1] + clock.getHeight() / 2));
        String console = app.step("until 帖子管理");
        // The console's text must include its title, the post management section and the user row
        // "qiu  #3", with two spaces.
        assertTrue(console, console.contains("管理中心") && console.contains("帖子管理") && console.contains("qiu  #3"));
        // The 置顶 (pin) tap returns the toast at once; the button is then waited on until it reads
        // 取消置顶 (unpin).
        String done = app.step("tap 置顶");
        assertTrue(done, app.step("until 取消置顶").contains("取消置顶") && done.contains("[toast] 帖子已置顶"));
        // The free-form command takes one key=value a line, the second after the Enter key.
        app.step("type 操作命令 = edit_post");
        app.step("type 目标 ID = 3");
        app.step("type 附加参数 = title=五楼的灯");
        // The cursor is moved to the end and an Enter key-down is sent, which puts a line break
        // after title=五楼的灯, so the appended content=又亮了 becomes the second line.
        EditText params = app.field("附加参数");
        params.setSelection(params.length());
        params.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        params.append("content=又亮了");
        // stepUntil is given the tap and the text 帖子已更新, which marks success.
        AppHost.stepUntil(app, "tap 执行管理操作", "帖子已更新");
        // Post #3 is the seed's third.
        JSONObject post = app.server.db.getJSONArray("posts").getJSONObject(2);
        // Both lines of the command must have taken effect on the post.
        assertEquals("五楼的灯", post.getString("title"));
        assertEquals("又亮了", post.getString("content"));
    }

    /** The system finishes the newest download with this content, and the app checks it. */
    private String finishDownload(Start app, String content, String answer) throws Exception {
        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        // The newest request's id is taken as the request count minus one, the same number used to
        // look it up with getRequest.
        long id = downloads.getRequestCount() - 1;
        // A successful status is what the app reads back when it queries the finished download.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The stream for the download's content URI is registered with the UTF-8 bytes of content,
        // so these are the bytes the app reads from the download.
        shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://downloads/all_downloads/" + id),
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        // The completion broadcast carries the same id, so the app's receiver handles this
        // request.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Waits with until for the expected answer text and returns that screen.
        return app.step("until " + answer);
    }

    /** A view in the tree, shown or hidden, whose text matches the pattern or whose description is it. */
    private static View find(View view, String label) {
        // String.matches needs the pattern to match the whole text, so plain labels match only
        // exact text while pattern labels such as the clock's also work.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches(label)) return view;
        // Content descriptions are compared with equals, not as patterns.
        if (view.getContentDescription() != null && view.getContentDescription().toString().equals(label)) return view;
        // Children are searched depth-first in index order and the first hit wins; null comes back
        // if nothing in the subtree matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findType(View view, Class<?> type) {
        // Returns the first view, in the same depth-first order, that is an instance of type or of
        // a subclass, or null when there is none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
