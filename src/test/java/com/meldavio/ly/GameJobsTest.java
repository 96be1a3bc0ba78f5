package com.meldavio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void cityIsChosenRunAndRanked() throws Exception {
        Start app = games();
        app.step("tap 城市养成");
        app.step("until 中洲市");
        app.step("tap 选择");
        String city = app.step("until 灵异压力");
        assertTrue(city, city.contains("中洲市") && city.contains("2000"));
        ImageView scene = (ImageView) ((ViewGroup) find(app.top().getWindow().getDecorView(), CityWeatherSceneView.class)).getChildAt(0);
        assertTrue(scene.getDrawable() instanceof BitmapDrawable);
        // An hour's output waits, and the hall stands at level 2 for the level reward.
        JSONObject lin = app.server.userNamed("lin");
        lin.getJSONObject("city").put("last_collect", 0).getJSONObject("profile").put("level", 2);
        run(app, "收益", "小时鬼钱", "领取鬼钱");
        run(app, "任务", "每日签到", "签到领取");
        run(app, "任务", "城市奖励", "领取");
        run(app, "收益", "城市产出", "领取产出");
        run(app, "建筑", "升级");
        run(app, "情报", "事件", "派人调查");
        app.step("tap 情报");
        app.step("tap 排行");
        String ranking = app.step("until 我的排名");
        assertTrue(ranking, ranking.contains("#1  lin") && ranking.contains("1720") && ranking.contains("75%"));
        assertEquals(5000 + 30 + 100 + 200, lin.getJSONObject("balances").getLong("points"));
    }

    @Test public void identityWheelSpinsSavesItsPosterRespinsAndIsAbandoned() throws Exception {
        Start app = games();
        app.step("tap 身份转盘");
        app.step("until 开始抽取");
        String screen = app.step("tap 开始抽取 · 免费 1");
        // One wheel a tap, until the whole result stands.
        for (int i = 0; i < 40 && !screen.contains("本次结果"); i++) screen = app.step("tap 抽取");
        assertTrue(screen, screen.contains("本次结果") && screen.contains("鬼钱 5000"));
        scrollDown(app, "保存结果图");
        app.step("tap 保存结果图");
        File poster = new File(temp.getRoot(), "poster.png");
        String saved = app.step("pick " + poster);
        // The 1080 × 1920 poster is drawn and encoded off the main thread.
        if (!saved.contains("结果图已保存")) saved = app.step("until 结果图已保存");
        assertTrue(saved, saved.contains("[toast] 结果图已保存"));
        byte[] png = Files.readAllBytes(poster.toPath());
        assertTrue(png.length > 1000 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        screen = app.step("tap 重新抽取 · 100鬼钱");
        assertTrue(screen, screen.contains("鬼钱 4900") && screen.contains("身份 · "));
        screen = app.step("tap 放弃");
        assertTrue(screen, screen.contains("开始抽取 · 100鬼钱") && !screen.contains("身份 · "));
    }

    @Test public void rouletteBetOnAPickedCellSettlesAndIsRanked() throws Exception {
        Start app = games();
        app.step("tap 轮盘赌");
        app.step("until 暂无记录");
        app.step("tap ▾");
        assertTrue(app.step("tap 困难").contains("困难  ·  鬼格 6  ·  安全 6  ·  ×2"));
        // The first of the board's 4 × 3 cells.
        View board = find(app.top().getWindow().getDecorView(), RouletteBoardView.class);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        assertTrue(app.step("at " + (at[0] + board.getWidth() / 8) + " " + (at[1] + board.getHeight() / 6)).contains("已选 1 号格"));
        app.step("type 下注金额 = 200");
        app.step("tap 下注");
        String settled = app.step("until 继续");
        boolean won = settled.contains("安全结算");
        assertTrue(settled, won ? settled.contains("本局到账 400 鬼钱") : settled.contains("厉鬼命中") && settled.contains("本局失去 200 鬼钱"));
        assertEquals(won ? 5200 : 4800, app.server.userNamed("lin").getJSONObject("balances").getLong("points"));
        app.step("tap 继续");
        String ranked = app.step("tap 下注榜");
        assertTrue(ranked, ranked.contains("鬼钱 " + (won ? 5200 : 4800)) && ranked.contains("1  lin") && ranked.contains("200 鬼钱"));
    }

    @Test public void cleaningSlotsFillEarnAndClear() throws Exception {
        Start app = games();
        JSONObject lin = app.server.userNamed("lin");
        // A plain day: no daily status bends the rates (A 20, B 10, C 6 an hour).
        app.server.db.getJSONObject("cleaning").put("statuses", new JSONArray("[{\"name\": \"阴气平稳\", \"effect\": 0}]"));
        app.step("tap 灵异清扫");
        app.step("until 选择鬼卡第1槽位");
        place(app, "鬼卡", "提灯人");
        place(app, "道具卡", "鬼烛");
        // The ghost and the item have been at work for an hour when the scene goes in.
        lin.getJSONObject("cleaning").put("since", System.currentTimeMillis() / 1000 - 3600);
        scrollDown(app, "场景卡");
        String placed = place(app, "场景卡", "大昌老街");
        assertTrue(placed, placed.contains("30\n待领取\n36\n每小时"));
        app.step("tap 领取收益");
        app.step("until 冷却");
        assertEquals(5030, lin.getJSONObject("balances").getLong("points"));
        app.step("tap 清空卡槽");
        String cleared = app.step("until 选择鬼卡第1槽位");
        assertTrue(cleared, cleared.contains("0\n待领取\n0\n每小时") && !cleared.contains("更换"));
    }

    /** Puts the card in the first slot of its row, and waits until the slot shows it. */
    private static String place(Start app, String row, String card) throws Exception {
        app.step("tap 选择" + row + "第1槽位");
        app.step("tap " + card);
        return app.step("until 更换" + row + "第1槽位");
    }

    /** Logged in, on the games menu. */
    private static Start games() throws Exception {
        Start app = AppHost.loggedIn("lin", "password1");
        app.step("tap 游戏");
        return app;
    }

    /** Opens a menu and a dialog on it, then taps its action and lets the answer land. */
    private static void run(Start app, String... taps) throws Exception {
        for (String tap : taps) app.step("tap " + tap);
        app.step("wait 300");
    }

    /** A swipe up: the page's last rows, with the view showing text, come out from under the floating game menu. */
    private static void scrollDown(Start app, String text) throws Exception {
        View view = find(app.top().getWindow().getDecorView(), text);
        while (!(view instanceof ScrollView)) view = (View) view.getParent();
        view.scrollTo(0, ((ScrollView) view).getChildAt(0).getHeight());
        app.step("wait 100");
    }

    /** The first view of the type, or (a String) showing the text. */
    private static View find(View view, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(view) : view instanceof TextView && ((TextView) view).getText().toString().equals(what)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null) return found;
        }
        return null;
    }
}
