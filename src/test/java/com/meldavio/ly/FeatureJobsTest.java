/*
 * Runs the games menu's story features and the home page's ghost archive end to end. Each test
 * gets a logged-in app from AppHost and drives it with text steps such as tap, type, until, at and
 * wait, then reads the screen text that each step returns. Effects on the server are checked in
 * its db or user records. Some preconditions are written there directly before the UI is opened.
 * The qualifiers give a 400 × 800 dp screen at xhdpi, which is 800 × 1600 px, and the px
 * coordinates in the at steps rely on that size.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Start;

/** The games menu's story features and the home page's ghost archive, run as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureJobsTest {
    // A 1x1 PNG for the ghost entry's image.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    /**
     * JUnit gives each test a fresh folder and removes it afterwards; the upload test writes its
     * image there.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void aiArchiveIsGeneratedEditedPublishedAndThenSoldAsAnUnpaidOrder() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        // Two of today's three free uses are already spent.
        app.server.userNamed("lin").put("features", new JSONObject().put("ai", new JSONObject().put("day", LocalDate.now().toString()).put("used", 2)));
        app.step("tap 游戏");
        app.step("tap AI档案");
        app.step("until 今日免费 1");
        app.step("type 厉鬼名称 = 敲门鬼");
        app.step("type 主角姓名 = 杨间");
        app.step("tap 生成档案");
        // Generating spends the last free use, so the counter drops from 1 to 0; the generated
        // text is built from both names typed above.
        assertTrue(app.step("until 今日免费 0").contains("杨间第一次听见「敲门鬼」的名字"));
        app.step("type 档案标题 = 巷中脚步");
        // The publish button lies under the menu bar until the page is scrolled to its end; there
        // its centre stands at y 1266 px. (The launcher's tap would scroll it back under the bar.)
        scrollDown(app, 400);
        // x 400 is the middle of the 800 px wide screen.
        app.step("at 400 1266");
        assertTrue(app.step("until 已发布").contains("已发布，可在故事集查看"));
        // Publishing appends to the server's stories, so the last entry carries the title typed
        // above.
        assertEquals("巷中脚步", last(app.server.db.getJSONArray("stories")).getString("title"));
        // With no free use left, regenerating becomes an order for 1.00 that opens
        // InAppBrowserActivity, posting to pay.php.
        app.step("tap 重新生成");
        app.step("tap 确认并支付");
        assertTrue(app.step("until 安全支付").contains("安全支付"));
        Intent payment = app.top().getIntent();
        assertEquals(InAppBrowserActivity.class, app.top().getClass());
        assertTrue(payment.getStringExtra("url").endsWith("pay.php"));
        assertTrue(payment.getStringExtra("post_data").contains("amount=1.00"));
    }

    @Test public void divinationDrawsOnceADay() throws Exception {
        Start app = game("每日一卦");
        app.step("until 翻牌");
        app.step("tap 翻牌");
        // Once today's draw is made the flip button is gone, and the screen shows the fortune the
        // server stored under the user's divination features.
        String drawn = app.step("until 今日已占卜");
        String fortune = app.server.userNamed("lin").getJSONObject("features").getJSONObject("divination").getString("fortune");
        assertTrue(drawn, drawn.contains(fortune) && !drawn.contains("翻牌"));
    }

    @Test public void lifeIsLivedToItsEndPublishedAndReset() throws Exception {
        Start app = game("人生模拟");
        app.step("until 开始模拟");
        app.step("type 模拟者姓名 = 阿青");
        app.step("tap 开始模拟");
        app.step("until 推门进去");
        app.step("tap 推门进去");
        app.step("until 开门");
        app.step("tap 开门");
        app.step("until 砸碎钟");
        app.step("tap 砸碎钟");
        // Three choices lead the named character to the end screen in round 4; publishing then
        // stores a story whose content records the last choice.
        String end = app.step("until 重新开始");
        assertTrue(end, end.contains("阿青在第 4 回合倒下了"));
        assertTrue(app.step("tap 发布到故事集").contains("[toast] 记录已发布到故事集"));
        assertTrue(last(app.server.db.getJSONArray("stories")).getString("content").contains("选择：砸碎钟"));
        app.step("tap 重新开始");
        // After a reset, the start page shows one free use left.
        assertTrue(app.step("until 开始模拟").contains("今日免费 1"));
    }

    @Test public void storyCollectionListsStoriesAndOpensOne() throws Exception {
        Start app = game("故事集");
        // The list counts as ready once its header text shows; it holds seed stories by other
        // users, including a life-simulation entry.
        String list = app.step("until 全服人生模拟与 AI 档案实时互通");
        assertTrue(list, list.contains("人生模拟 · 阿青") && list.contains("qiu"));
        String story = app.step("tap 人生模拟 · 阿青");
        // The list shows the excerpt; the dialog over it shows the whole story.
        assertTrue(story, story.contains("-- window --") && story.contains("选择：锁好房门"));
    }

    @Test public void guessingTakesAWrongAndARightAnswerThenTheNextPuzzle() throws Exception {
        Start app = game("角色猜谜");
        // Points are read before answering so the reward can be measured as a difference: 6 for
        // the right answer and nothing for the wrong one.
        int points = app.server.userNamed("lin").getJSONObject("balances").getInt("points");
        app.step("until 旧城怪谈");
        app.step("tap 旧城怪谈");
        app.step("until 盖头下没有脸");
        app.step("type 输入角色名称 = 敲门鬼");
        app.step("tap 提交答案");
        // A wrong name leaves the count at 0 of 2.
        assertTrue(app.step("until 答案不对").contains("已猜中 0/2"));
        app.step("type 输入角色名称 = 鬼新娘");
        app.step("tap 提交答案");
        assertTrue(app.step("until 下一题").contains("回答正确，获得 6 灵异值"));
        app.step("tap 下一题");
        String next = app.step("until 只敲三下");
        // The next puzzle's clue replaces the first one, and the solved count reads 1 of 2.
        assertTrue(next, next.contains("已猜中 1/2") && !next.contains("盖头下没有脸"));
        assertEquals(6, app.server.userNamed("lin").getJSONObject("balances").getInt("points") - points);
    }

    @Test public void ghostArchiveIsSearchedAndAGhostCommentedOn() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 厉鬼图鉴");
        app.step("type 搜索档案 = 没有这只鬼");
        // A term with no match shows the empty result; a term from the entry's text then finds it.
        assertTrue(app.step("until 没有找到").contains("没有找到相关档案"));
        app.step("type 搜索档案 = 灯亮");
        app.step("until 五楼的灯");
        app.step("tap 五楼的灯");
        String detail = app.step("until 灯亮时不要上楼");
        assertEquals(GhostDetailActivity.class, app.top().getClass());
        // The seed entry names admin as its uploader and has one comment; sending another raises
        // the count to 2.
        assertTrue(detail, detail.contains("上传者  admin") && detail.contains("评论  1"));
        app.step("type 评论图鉴 = 我也见过这盏灯");
        app.step("tap 发送评论");
        String commented = app.step("until 评论  2");
        assertTrue(commented, commented.contains("我也见过这盏灯"));
        // The user leaves while a second comment waits on a busy server: its late answer must not
        // reload the closed page.
        app.step("type 评论图鉴 = 我先下楼了");
        Activity page = app.top();
        // The latch lets the test go on only once the thread holds db's monitor, so the click
        // below meets a stalled server. The 1500 ms hold ends inside the 2500 ms wait, so the late
        // answer arrives while the test still runs.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (app.server.db) {
                held.countDown();
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            }
        }).start();
        held.await();
        ArrayList<View> send = new ArrayList<>();
        // The send button is found by its content description on the page captured above and
        // clicked directly; the back press then closes that page before the answer comes.
        page.getWindow().getDecorView().findViewsWithText(send, "发送评论", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        send.get(0).performClick();
        page.onBackPressed();
        app.step("wait 2500");
        // The page must still be destroyed after the late answer lands.
        assertTrue(page.isDestroyed());
    }

    @Test public void ghostEntryIsUploadedWithItsImage() throws Exception {
        File image = temp.newFile("ghost.png");
        // The constant is written to a real file so the pick step has something to hand back; the
        // step's screen then shows the file name.
        Files.write(image.toPath(), Base64.getDecoder().decode(PNG));
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 厉鬼图鉴");
        app.step("tap 上传厉鬼图鉴");
        app.step("type 厉鬼名称 = 敲门鬼");
        app.step("tap 危险等级: B");
        app.step("type 威胁描述 = 三点敲门");
        app.step("type 杀人规律 = 开门即死");
        app.step("tap 选择图鉴图片");
        assertTrue(app.step("pick " + image).contains("ghost.png"));
        String list = app.step("tap 提交审核");
        // The new card spans lines, which the launcher's until can't wait for.
        for (int i = 0; i < 20 && !list.contains("敲门鬼\n危险等级: A\n三点敲门"); i++) list += app.step("wait 100");
        assertTrue(list, list.contains("[toast] 档案已提交") && list.contains("敲门鬼\n危险等级: A\n三点敲门"));
        // The server stores the typed rule and a non-empty image on the last ghost added.
        JSONObject ghost = last(app.server.db.getJSONArray("ghosts"));
        assertEquals("开门即死", ghost.getString("rule"));
        assertFalse(ghost.getString("image").isEmpty());
    }

    /** Logged in as lin, on the games menu's page named label. */
    private static Start game(String label) throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 游戏");
        app.step("tap " + label);
        return app;
    }

    /** A finger on the page's left margin drags it up by dy pixels, slowly, so it scrolls without a fling. */
    private static void scrollDown(Start app, float dy) throws Exception {
        // Touch times start at the current uptime. Ten moves, 20 ms apart, each go dy/10 further
        // up: with dy 400 each step is 40 px, from 70% of the 1600 px window (1120 px) to 720 px.
        long down = SystemClock.uptimeMillis();
        float x = 10, y = app.top().getWindow().getDecorView().getHeight() * 0.7f;
        app.top().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) app.top().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
        // A last move at the end point, 400 ms after the tenth, holds the finger still before
        // lifting, so the release speed is near zero and no fling follows.
        app.top().dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        app.top().dispatchTouchEvent(MotionEvent.obtain(down, down + 620, MotionEvent.ACTION_UP, x, y - dy, 0));
        // The short wait lets the scroll settle before the next step reads positions.
        app.step("wait 100");
    }

    private static JSONObject last(JSONArray list) throws Exception {
        // Returns the last object; on an empty array the index is -1 and getJSONObject throws.
        return list.getJSONObject(list.length() - 1);
    }
}
