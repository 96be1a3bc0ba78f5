/*
 * Builds a native admin screen that fetches one JSON state object per section from the backend and
 * turns it into counters, section chips, a search bar, record cards and a free-form command form.
 * load sends the active section and query as a native_admin_state request on a background thread,
 * then posts back to the UI thread. There, render rebuilds everything below the header;
 * renderDenied does so instead when the call fails or the data lacks a true is_admin flag. Every
 * button, whether a card action or the command form, goes through execute, which sends a
 * native_admin_action request and reloads the current section on success. The loading flag is
 * shared by both request paths, and activeSection and activeQuery carry the current view across
 * reloads.
 */
package com.meldavio.ly;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAdminActivity extends Activity {
    /**
     * Fifteen section keys, paired by index with the fifteen display labels below; the chip row
     * itself is built from the server's sections array, not from these.
     */
    private static final String[] SECTION_KEYS = {"overview", "posts", "users", "replies", "reports", "notices", "guess", "redeem", "appearance", "bank", "rates", "tools", "system", "admins", "permissions"};
    private static final String[] SECTION_LABELS = {"总览", "帖子", "用户", "回复", "举报", "公告", "猜谜", "兑换码", "文案", "银行", "汇率", "工具", "系统", "管理员", "权限"};

    /**
     * Single worker thread, so requests run one after another in submission order; it is shut down
     * in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where views may be touched.
     */
    private final Handler main = new Handler();
    private ApiClient api;
    /**
     * Root column of the page. Its first two children are the header row and a spacer; everything
     * from index 2 on is body that clearBody removes.
     */
    private LinearLayout host;
    /**
     * Replaced each time renderSearchBar runs, so it points at the input from the latest render.
     */
    private EditText search;
    /**
     * Set on the UI thread when a request starts and cleared in the posted callback. While it is
     * true, load and execute return at once, and section chips ignore taps.
     */
    private boolean loading;
    /**
     * Sent as the section parameter; render replaces it with the section field of a response when
     * that field is non-empty.
     */
    private String activeSection = "overview";
    /**
     * Trimmed query reused by refresh, section switches and reloads after actions.
     */
    private String activeQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ApiClient.get(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        // host must exist before renderHeader, which appends the two header views that clearBody
        // keeps.
        host = Ui.column(this);
        host.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 52));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the column fills the width and grows with
        // its content inside the scroll view.
        scroll.addView(host, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        renderHeader();
        // The waiting tip is placed below the header before the first request starts.
        showLoading();
        // First request uses an empty query and the default overview section.
        load("");
    }

    /**
     * Adds exactly two views to host, the top row and a spacer. clearBody's fixed index of 2
     * depends on that count, so adding a header view means changing both.
     */
    private void renderHeader() {
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 34, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 21, this));
        back.setOnTouchListener(NativeViews.pressScale(0.9f));
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        TextView title = Ui.text(this, "管理中心", 22, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.leftMargin = Ui.dp(this, 12);
        top.addView(title, tl);
        TextView refresh = Ui.text(this, "刷新", 13, Ui.TEXT);
        refresh.setGravity(Gravity.CENTER);
        refresh.setBackground(Ui.bordered(Ui.CARD_2, Ui.LINE, 15, this));
        refresh.setOnTouchListener(NativeViews.pressScale(0.92f));
        // Refresh reuses the last query without showing the waiting tip; if a request is
        // outstanding, load returns and the tap does nothing.
        refresh.setOnClickListener(v -> load(activeQuery));
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 40)));
        host.addView(top, new LinearLayout.LayoutParams(-1, -2));
        host.addView(Ui.spacer(this, 16));
    }

    // Keeps the header row and its spacer, removes everything below.
    private void clearBody() {
        while (host.getChildCount() > 2) host.removeViewAt(2);
    }

    /**
     * Swaps the body for a centred waiting message; callers pair it with load, whose callback
     * later replaces the body again.
     */
    private void showLoading() {
        clearBody();
        TextView tip = Ui.text(this, "正在同步管理数据…", 14, Ui.MUTED);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, Ui.dp(this, 80), 0, Ui.dp(this, 80));
        host.addView(tip, new LinearLayout.LayoutParams(-1, -2));
    }

    private void load(String query) {
        // Ignores the call while another load or action request is still outstanding.
        if (loading) return;
        loading = true;
        // Null becomes empty and surrounding spaces are removed, e.g. "  bob " is stored and sent
        // as "bob".
        activeQuery = query == null ? "" : query.trim();
        io.execute(() -> {
            ApiClient.Result result;
            Map<String, String> params = new HashMap<>();
            // activeQuery and activeSection are read when the task runs on the worker thread, not
            // captured when load is called.
            params.put("query", activeQuery);
            params.put("section", activeSection);
            // Any exception, network failures included, becomes a failed Result carrying its
            // message or a fixed fallback text, so a UI callback is always posted.
            try { result = api.nativeFeature("native_admin_state", params); }
            catch (Throwable throwable) { result = ApiClient.Result.fail(throwable.getMessage() == null ? "管理数据加载失败" : throwable.getMessage()); }
            final ApiClient.Result response = result;
            try {
                main.post(() -> {
                    // The flag is cleared before the finishing check, so it never stays set when
                    // the callback arrives after the screen closed.
                    loading = false;
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        // A successful call still shows the denied view unless data holds is_admin
                        // true; a missing flag reads as false. The casts assume data is a
                        // JSONObject; anything else throws into the catch below, which shows a
                        // render-failure message.
                        if (response == null || !response.ok || response.data == null || !((JSONObject) response.data).optBoolean("is_admin")) renderDenied(response == null || response.message == null ? "管理数据加载失败" : response.message);
                        else render((JSONObject) response.data);
                    } catch (Throwable ignored) { renderDenied("管理页面渲染失败，请刷新重试"); }
                });
            } catch (Throwable ignored) { loading = false; }
        });
    }

    /**
     * Shows one centred message in place of the body; it is used for failed loads, non-admin
     * accounts and render errors.
     */
    private void renderDenied(String message) {
        clearBody();
        TextView text = Ui.text(this, message, 15, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        text.setPadding(Ui.dp(this, 16), Ui.dp(this, 82), Ui.dp(this, 16), Ui.dp(this, 24));
        host.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    private void render(JSONObject data) {
        clearBody();
        // The server may echo or change the section; an empty value keeps the current one.
        String section = data.optString("section", activeSection);
        if (section.length() > 0) activeSection = section;
        // When counters is missing, all three tiles show 0 instead of failing.
        JSONObject counters = data.optJSONObject("counters");
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Three tiles share the row equally (width 0, weight 1), each 84dp high; the second and
        // third get an 8dp left gap.
        top.addView(stat("用户", counters == null ? 0 : counters.optInt("users")), new LinearLayout.LayoutParams(0, Ui.dp(this, 84), 1));
        LinearLayout.LayoutParams postP = new LinearLayout.LayoutParams(0, Ui.dp(this, 84), 1); postP.leftMargin = Ui.dp(this, 8);
        top.addView(stat("帖子", counters == null ? 0 : counters.optInt("posts")), postP);
        LinearLayout.LayoutParams repP = new LinearLayout.LayoutParams(0, Ui.dp(this, 84), 1); repP.leftMargin = Ui.dp(this, 8);
        top.addView(stat("待审", counters == null ? 0 : counters.optInt("pending_reports")), repP);
        host.addView(top, new LinearLayout.LayoutParams(-1, -2));
        // Passes 0 as the entry-effect argument, the same value addCard uses for a first card.
        Ui.enter(top, 0);

        // Call order fixes the on-screen order: navigation, then search, then section content,
        // then the command form.
        renderSectionNavigation(data.optJSONArray("sections"));
        renderSearchBar();
        JSONObject sectionData = data.optJSONObject("section_data");
        // The four built-in sections use dedicated card builders. Overview shows up to 8 pending
        // reports, 8 users and 8 posts; the single-list sections show up to 60. Every other
        // section falls back to the generic key/value display of section_data.
        if ("overview".equals(activeSection)) {
            renderReports(data.optJSONArray("reports"), true, 8);
            renderUsers(data.optJSONArray("users"), 8);
            renderPosts(data.optJSONArray("posts"), 8);
        } else if ("reports".equals(activeSection)) {
            renderReports(data.optJSONArray("reports"), false, 60);
        } else if ("users".equals(activeSection)) {
            renderUsers(data.optJSONArray("users"), 60);
        } else if ("posts".equals(activeSection)) {
            renderPosts(data.optJSONArray("posts"), 60);
        } else {
            renderSectionData(sectionData);
        }
        // Uses activeSection after any server override applied above.
        renderActionForm(activeSection);
    }

    private void renderSectionNavigation(JSONArray sections) {
        addSectionTitle("后台功能");
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(this);
        // With no sections, the title is followed by a message and no chip row is added at all.
        int visible = sections == null ? 0 : sections.length();
        if (visible == 0) addEmpty("无法读取当前账号的后台权限");
        else {
            int added = 0;
            for (int i = 0; i < visible; i++) {
                JSONObject item = sections.optJSONObject(i);
                // Skips entries that are not objects and, below, entries with an empty key; the
                // label falls back to the key.
                if (item == null) continue;
                String key = item.optString("key");
                String label = item.optString("label", key);
                if (key.length() == 0) continue;
                TextView chip = Ui.text(this, label, 13, Ui.TEXT);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
                // The chip for the current section gets bold text and a bluish fill and border.
                boolean active = key.equals(activeSection);
                chip.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
                chip.setBackground(Ui.bordered(active ? Color.rgb(50, 64, 91) : Ui.CARD_2, active ? Color.rgb(110, 145, 215) : Ui.LINE, 16, this));
                chip.setOnTouchListener(NativeViews.pressScale(0.94f));
                chip.setOnClickListener(v -> {
                    // Tapping the current section, or tapping during a request, does nothing.
                    // Otherwise the section is changed before load runs, so the new key is the one
                    // sent.
                    if (key.equals(activeSection) || loading) return;
                    activeSection = key;
                    showLoading();
                    load(activeQuery);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.dp(this, 44));
                // added counts only chips actually placed, so the first visible chip has no left
                // margin even when earlier entries were skipped.
                if (added++ > 0) params.leftMargin = Ui.dp(this, 7);
                row.addView(chip, params);
            }
            scroll.addView(row, new FrameLayout.LayoutParams(-2, -2));
            // The fixed 48dp height holds the 44dp chips.
            host.addView(scroll, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        }
    }

    private void renderSearchBar() {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A new input is created on every render and the field is pointed at it.
        search = Ui.input(this, "搜索当前管理分区", false);
        search.setSingleLine(true);
        // Restores the last trimmed query so the box matches what the server filtered by.
        if (activeQuery.length() > 0) search.setText(activeQuery);
        row.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        Button go = Ui.button(this, "搜索", false);
        go.setOnTouchListener(NativeViews.pressScale(0.94f));
        go.setOnClickListener(v -> {
            String q = search.getText() == null ? "" : search.getText().toString().trim();
            // An empty box sends an empty query, which drops the filter on the next load.
            showLoading(); load(q);
        });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 50));
        gp.leftMargin = Ui.dp(this, 8); row.addView(go, gp);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(this, 12);
        host.addView(row, rp);
    }

    private void renderReports(JSONArray reports, boolean pendingOnly, int limit) {
        addSectionTitle(pendingOnly ? "待处理举报" : "举报管理");
        int added = 0;
        // limit caps cards added, not entries scanned: with pendingOnly, a list of 20 where only 3
        // are pending yields 3 cards.
        if (reports != null) for (int i = 0; i < reports.length() && added < limit; i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report == null) continue;
            // In overview only pending reports appear; the reports section shows every status.
            if (pendingOnly && !"pending".equals(report.optString("status"))) continue;
            addCard(reportCard(report), added++);
        }
        // The empty message depends on the mode and also appears when the array is missing.
        if (added == 0) addEmpty(pendingOnly ? "没有待处理举报" : "没有举报记录");
    }

    private void renderUsers(JSONArray users, int limit) {
        addSectionTitle("用户管理");
        int added = 0;
        // Same scan as renderReports without a status filter; null entries are skipped without
        // using up the limit.
        if (users != null) for (int i = 0; i < users.length() && added < limit; i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null) continue;
            addCard(userCard(user), added++);
        }
        if (added == 0) addEmpty("没有匹配的用户");
    }

    private void renderPosts(JSONArray posts, int limit) {
        addSectionTitle("帖子管理");
        int added = 0;
        // Same capped scan; non-object entries are skipped.
        if (posts != null) for (int i = 0; i < posts.length() && added < limit; i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            addCard(postCard(post), added++);
        }
        if (added == 0) addEmpty("没有帖子");
    }

    private void renderSectionData(JSONObject data) {
        // A null or empty object gives one placeholder and nothing else.
        if (data == null || data.length() == 0) {
            addEmpty("当前分区暂无数据");
            return;
        }
        // A non-empty error string is shown as a notice, but the other keys still render below it.
        String error = data.optString("error");
        if (error.length() > 0) {
            addSectionTitle("加载提示");
            addEmpty(error);
        }
        Iterator<String> keys = data.keys();
        int rendered = 0;
        // Each remaining key becomes its own titled block: arrays go through renderDataArray,
        // objects become one dataCard, and any other value is shown clipped as plain text.
        while (keys != null && keys.hasNext()) {
            String key = keys.next();
            if ("error".equals(key)) continue;
            Object value = data.opt(key);
            if (value instanceof JSONArray) renderDataArray(key, (JSONArray) value);
            else if (value instanceof JSONObject) {
                addSectionTitle(datasetLabel(key));
                addCard(dataCard(key, (JSONObject) value), 0);
            } else if (value != null) {
                addSectionTitle(datasetLabel(key));
                LinearLayout card = baseCard();
                card.addView(Ui.text(this, clipped(String.valueOf(value)), 12.5f, Ui.MUTED), new LinearLayout.LayoutParams(-1, -2));
                addCard(card, 0);
            }
            // Counts every key except error, so the trailing placeholder appears only for data
            // such as {"error":""}.
            rendered++;
        }
        if (rendered == 0 && error.length() == 0) addEmpty("当前分区暂无数据");
    }

    private void renderDataArray(String key, JSONArray rows) {
        addSectionTitle(datasetLabel(key));
        if (rows == null || rows.length() == 0) {
            addEmpty("暂无数据");
            return;
        }
        // At most 60 rows are shown: with 75 rows, 60 cards are added and the trailing note
        // reports 15 more.
        int limit = Math.min(rows.length(), 60);
        for (int i = 0; i < limit; i++) {
            // Non-object entries, such as plain strings or numbers, get a text-only card. The row
            // index doubles as the margin and entry-effect index.
            JSONObject object = rows.optJSONObject(i);
            if (object != null) addCard(dataCard(key, object), i);
            else {
                LinearLayout card = baseCard();
                card.addView(Ui.text(this, clipped(rows.optString(i, "")), 12.5f, Ui.MUTED), new LinearLayout.LayoutParams(-1, -2));
                addCard(card, i);
            }
        }
        if (rows.length() > limit) addEmpty("其余 " + (rows.length() - limit) + " 条可通过搜索筛选");
    }

    /**
     * section is the dataset key, not activeSection; it decides which buttons addContextActions
     * adds.
     */
    private View dataCard(String section, JSONObject object) {
        LinearLayout card = baseCard();
        Iterator<String> keys = object.keys();
        int shown = 0;
        // Shows at most 16 non-null fields in the order keys() yields them. The first shown field
        // is styled as the headline (bold, larger, up to 3 lines); the rest are muted detail lines
        // of up to 6.
        while (keys != null && keys.hasNext() && shown < 16) {
            String key = keys.next();
            Object value = object.opt(key);
            // opt returns null only for an absent key; skipped entries do not count toward the 16.
            if (value == null) continue;
            TextView line = Ui.text(this, fieldLabel(key) + "：" + clipped(String.valueOf(value)), shown == 0 ? 13.5f : 11.5f, shown == 0 ? Ui.TEXT : Ui.MUTED);
            if (shown == 0) line.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            line.setMaxLines(shown == 0 ? 3 : 6);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (shown > 0) params.topMargin = Ui.dp(this, 5);
            card.addView(line, params);
            shown++;
        }
        // Placeholder when not a single field was shown.
        if (shown == 0) card.addView(Ui.text(this, "空记录", 12, Ui.MUTED));
        addContextActions(section, object, card);
        return card;
    }

    private void addContextActions(String section, JSONObject object, LinearLayout card) {
        int id = object.optInt("id");
        // optInt yields 0 for a missing or non-numeric id, so records without a positive id get no
        // buttons.
        if (id <= 0) return;
        LinearLayout row = Ui.row(this);
        boolean any = false;
        if ("replies".equals(section)) {
            row.addView(action("删除回复", true, "delete_reply", id), new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
            any = true;
        } else if ("notices".equals(section)) {
            row.addView(action("切换置顶", false, "toggle_notice_pin", id), new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1); p.leftMargin = Ui.dp(this, 7);
            row.addView(action("删除", true, "delete_notice", id), p);
            any = true;
        } else if ("schedules".equals(section) && "pending".equals(object.optString("status"))) {
            row.addView(action("取消预约", true, "cancel_currency_rate_schedule", id), new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
            any = true;
        } else if ("codes".equals(section)) {
            row.addView(action("启用/停用", false, "redeem_toggle", id), new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1); p.leftMargin = Ui.dp(this, 7);
            row.addView(action("删除", true, "redeem_delete", id), p);
            any = true;
        } else if ("logs".equals(section) && "redeem".equals(activeSection)) {
            row.addView(action("删除记录", true, "redeem_delete_log", id), new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
            any = true;
        } else if ("admin_users".equals(section) || "permission_users".equals(section)) {
            // is_admin must be exactly 1. In that case the button revokes and is styled as
            // dangerous; otherwise it promotes.
            boolean isAdmin = object.optInt("is_admin") == 1;
            row.addView(action(isAdmin ? "撤销管理员" : "设为管理员", isAdmin, isAdmin ? "revoke_admin" : "promote_admin", id), new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
            any = true;
        }
        // The row is attached only when a case matched, so unmatched datasets add no empty space.
        if (any) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = Ui.dp(this, 11); card.addView(row, p);
        }
    }

    /**
     * Maps known dataset keys to display titles; unknown keys are shown as they are.
     */
    private String datasetLabel(String key) {
        if ("replies".equals(key)) return "回复管理";
        if ("notices".equals(key)) return "公告列表";
        if ("popup".equals(key)) return "弹窗公告";
        if ("admin_users".equals(key)) return "管理员账号";
        if ("admin_logs".equals(key)) return "管理日志";
        if ("permission_users".equals(key)) return "权限账号";
        if ("permission_map".equals(key)) return "权限分配";
        if ("permission_catalog".equals(key)) return "权限目录";
        if ("settings".equals(key)) return "银行设置";
        if ("bank_transactions".equals(key)) return "银行流水";
        if ("currency_transactions".equals(key)) return "货币流水";
        if ("rates".equals(key)) return "当前汇率";
        if ("schedules".equals(key)) return "汇率预约";
        if ("site_text".equals(key)) return "站点文案";
        if ("activity".equals(key)) return "活跃统计";
        if ("sessions".equals(key)) return "最近会话";
        if ("database".equals(key)) return "数据库统计";
        if ("codes".equals(key)) return "兑换码";
        if ("logs".equals(key)) return "兑换记录";
        if ("cards".equals(key)) return "卡牌目录";
        if ("banks".equals(key)) return "猜谜题库";
        if ("inactive_scan".equals(key)) return "不活跃账号检测";
        return key;
    }

    /**
     * Two key pairs share a label, username/admin_name and title/name; any other key is shown raw.
     */
    private String fieldLabel(String key) {
        if ("id".equals(key)) return "ID";
        if ("username".equals(key) || "admin_name".equals(key)) return "用户";
        if ("title".equals(key) || "name".equals(key)) return "名称";
        if ("content".equals(key)) return "内容";
        if ("created_at".equals(key)) return "创建时间";
        if ("updated_at".equals(key)) return "更新时间";
        if ("status".equals(key)) return "状态";
        if ("action".equals(key)) return "操作";
        if ("note".equals(key)) return "备注";
        return key;
    }

    /**
     * Trims, then cuts to 520 characters plus an ellipsis, e.g. a 600-character value shows its
     * first 520; null becomes empty.
     */
    private String clipped(String value) {
        String text = value == null ? "" : value.trim();
        return text.length() > 520 ? text.substring(0, 520) + "…" : text;
    }

    private void renderActionForm(String section) {
        String[] commands = commandsFor(section);
        if (commands.length == 0) return;
        // Every key shown in commandsFor, including the default case, returns at least one
        // command, so the form appears in every section.
        addSectionTitle("完整操作入口");
        LinearLayout form = baseCard();
        // Lists the offered commands joined by a dot separator as a hint; the command box itself
        // accepts any text.
        TextView guide = Ui.text(this, "可执行：" + join(commands), 11, Ui.MUTED);
        guide.setLineSpacing(Ui.dp(this, 2), 1);
        form.addView(guide, new LinearLayout.LayoutParams(-1, -2));

        // Prefilled with the section's first command.
        EditText command = Ui.input(this, "操作命令", false); command.setSingleLine(true); command.setText(commands[0]);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)); cp.topMargin = Ui.dp(this, 10); form.addView(command, cp);
        EditText target = Ui.input(this, "目标 ID；新建或批量操作填 0", false); target.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)); tp.topMargin = Ui.dp(this, 8); form.addView(target, tp);
        TextView parameterGuide = Ui.text(this, parameterGuide(section), 10.5f, Ui.MUTED);
        LinearLayout.LayoutParams guideParam = new LinearLayout.LayoutParams(-1, -2); guideParam.topMargin = Ui.dp(this, 9); form.addView(parameterGuide, guideParam);
        EditText params = Ui.input(this, "附加参数：每行 key=value", false);
        params.setSingleLine(false);
        params.setMinHeight(Ui.dp(this, 104));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2); pp.topMargin = Ui.dp(this, 7); form.addView(params, pp);
        Button run = Ui.button(this, "执行管理操作", false); run.setOnTouchListener(NativeViews.pressScale(0.95f));
        run.setOnClickListener(v -> {
            String commandName = command.getText() == null ? "" : command.getText().toString().trim();
            if (commandName.length() == 0) { Ui.toast(this, "请输入操作命令"); return; }
            int targetId;
            // An empty target means 0, and negative numbers clamp to 0 (e.g. -5 sends 0).
            // Non-numeric text, or a number beyond int range, throws and stops with a toast.
            try { String value = target.getText()==null ? "" : target.getText().toString().trim(); targetId = value.length()>0 ? Math.max(0, Integer.parseInt(value)) : 0; }
            catch (Throwable throwable) { Ui.toast(this, "目标 ID 格式不正确"); return; }
            // Free-form lines become extra request fields through parseParameters.
            Map<String, String> extra = parseParameters(params.getText()==null ? "" : params.getText().toString());
            // The run button is passed as source, so it stays disabled until the response arrives.
            execute(commandName, targetId, extra, v);
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); rp.topMargin = Ui.dp(this, 10); form.addView(run, rp);
        addCard(form, 0);
    }

    /**
     * Commands offered for each section's form; overview and any unrecognised section get a short
     * mixed default list.
     */
    private String[] commandsFor(String section) {
        if ("posts".equals(section)) return new String[]{"toggle_post_top", "edit_post", "delete_post", "batch_delete_posts"};
        if ("users".equals(section)) return new String[]{"ban_user_7d", "ban_user", "unban_user", "mute_user_3d", "mute_user", "unmute_user", "edit_user", "set_user_login", "reset_password", "add_points", "add_card", "delete_user"};
        if ("replies".equals(section)) return new String[]{"delete_reply", "delete_child_reply"};
        if ("reports".equals(section)) return new String[]{"resolve_report", "reject_report", "remove_report_target", "ban_report_user"};
        if ("notices".equals(section)) return new String[]{"save_notice", "toggle_notice_pin", "delete_notice", "save_popup_announcement"};
        if ("guess".equals(section)) return new String[]{"guess_create_bank", "guess_update_bank", "guess_delete_bank", "guess_add_puzzle", "guess_update_puzzle", "guess_delete_puzzle"};
        if ("redeem".equals(section)) return new String[]{"redeem_create", "redeem_toggle", "redeem_delete", "redeem_delete_log", "redeem_clear_logs"};
        if ("appearance".equals(section)) return new String[]{"save_site_text"};
        if ("bank".equals(section)) return new String[]{"update_bank_settings", "restock_bank_reserve"};
        if ("rates".equals(section)) return new String[]{"update_currency_rates", "schedule_currency_rates", "cancel_currency_rate_schedule"};
        if ("tools".equals(section)) return new String[]{"scan_inactive_accounts", "delete_selected_inactive_accounts", "delete_all_detected_accounts", "clear_inactive_scan", "add_points", "add_card"};
        if ("system".equals(section)) return new String[]{"clear_admin_logs"};
        if ("admins".equals(section)) return new String[]{"promote_admin", "revoke_admin", "set_user_login", "reset_password", "clear_admin_logs"};
        if ("permissions".equals(section)) return new String[]{"save_admin_permissions", "promote_admin", "revoke_admin"};
        return new String[]{"resolve_report", "toggle_post_top", "ban_user_7d"};
    }

    /**
     * Hint text only; nothing here checks the parameters typed into the form.
     */
    private String parameterGuide(String section) {
        if ("users".equals(section) || "admins".equals(section)) return "常用参数：ban_days, mute_days, username, nickname, email, new_password, confirm_password, force_password_change, amount, reason, card_id, quantity";
        if ("posts".equals(section)) return "常用参数：title；批量删除使用 ids=1,2,3";
        if ("notices".equals(section)) return "公告：title, content, type, is_pinned；弹窗公告参数与网页后台同名";
        if ("guess".equals(section)) return "题库：bank_id, name, type；题目：puzzle_idx, pname, clue1 至 clue5";
        if ("redeem".equals(section)) return "兑换码：code, code_type, points_amount, card_id, card_ids, card_qtys, max_uses, start_time, end_time, is_random_guess, guess_hint";
        if ("rates".equals(section)) return "汇率：gold_rate, silver_rate；预约再填 execute_at, note";
        if ("appearance".equals(section)) return "文案：footer_line_1, footer_line_2, footer_line_3";
        if ("bank".equals(section)) return "银行设置与补充储备参数使用网页后台同名字段";
        if ("permissions".equals(section)) return "权限：is_admin=1，permissions=权限键1,权限键2";
        if ("tools".equals(section)) return "检测：inactive_days；选择删除：account_ids=1,2,3；发放：amount/card_id/quantity";
        if ("reports".equals(section)) return "封禁被举报用户可填 ban_days";
        return "每行填写一个 key=value；布尔值使用 1 或 0";
    }

    private HashMap<String, String> parseParameters(String body) {
        HashMap<String, String> values = new HashMap<>();
        // Splits on LF or CRLF line breaks; a null body yields an empty map.
        for (String raw : (body == null ? new String[0] : body.split("\\r?\\n"))) {
            int split = raw.indexOf('=');
            // Lines without '=', or starting with it, are skipped. Only the first '=' splits, so
            // "ids=1,2=3" gives key ids and value "1,2=3".
            if (split <= 0) continue;
            String key = raw.substring(0, split).trim(); String value = raw.substring(split + 1).trim();
            // Duplicate keys keep the last value; empty values are kept.
            if (key.length() > 0) values.put(key, value);
        }
        return values;
    }

    private String join(String[] values) {
        StringBuilder out = new StringBuilder();
        // Separator goes only between items, so one item yields just that item.
        for (int i = 0; i < values.length; i++) { if (i > 0) out.append(" · "); out.append(values[i]); }
        return out.toString();
    }

    private View stat(String label, int value) {
        LinearLayout cell = Ui.column(this);
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 20, this));
        // Negative counts display as 0.
        TextView number = Ui.text(this, String.valueOf(Math.max(0, value)), 22, Ui.TEXT);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        cell.addView(number, new LinearLayout.LayoutParams(-1, -2));
        TextView caption = Ui.text(this, label, 11, Ui.MUTED);
        caption.setGravity(Gravity.CENTER);
        cell.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        return cell;
    }

    private void addSectionTitle(String text) {
        TextView title = Ui.text(this, text, 18, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        // 24dp above and 10dp below separate each titled block from the one before it.
        p.topMargin = Ui.dp(this, 24);
        p.bottomMargin = Ui.dp(this, 10);
        host.addView(title, p);
    }

    /**
     * Centred muted message appended straight to host, not inside a card.
     */
    private void addEmpty(String text) {
        TextView empty = Ui.text(this, text, 13, Ui.MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 24));
        host.addView(empty, new LinearLayout.LayoutParams(-1, -2));
    }

    private void addCard(View card, int index) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        // The first card sits flush; later ones get a 9dp top gap.
        if (index > 0) p.topMargin = Ui.dp(this, 9);
        host.addView(card, p);
        // The value passed to Ui.enter grows by 22 per index and stops growing at index 8, e.g.
        // index 3 gives 66 and index 12 gives 176.
        Ui.enter(card, Math.min(index, 8) * 22);
    }

    private View reportCard(JSONObject report) {
        LinearLayout card = baseCard();
        TextView title = Ui.text(this, report.optString("reported_name", "用户") + " · " + report.optString("reason", "举报"), 15, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));
        // A missing status counts as pending, which sets the highlight colour and decides whether
        // the action buttons appear.
        String status = report.optString("status", "pending");
        TextView state = Ui.text(this, "状态：" + status, 10.5f, "pending".equals(status) ? Color.rgb(255, 205, 132) : Ui.MUTED);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = Ui.dp(this, 5); card.addView(state, sp);
        TextView summary = Ui.text(this, report.optString("summary", "内容已删除"), 12.5f, Ui.MUTED);
        summary.setMaxLines(4);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2); mp.topMargin = Ui.dp(this, 8); card.addView(summary, mp);
        String custom = report.optString("custom_reason");
        if (custom.length() > 0) {
            TextView customReason = Ui.text(this, custom, 11.5f, Ui.MUTED);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = Ui.dp(this, 6); card.addView(customReason, cp);
        }
        int evidence = report.optInt("evidence_count");
        // The evidence line appears only when the count is positive; the preview falls back to a
        // fixed text.
        if (evidence > 0) {
            TextView proof = Ui.text(this, "证据 " + evidence + " 项 · " + report.optString("evidence_preview", "已保存"), 11.5f, Color.rgb(174, 195, 255));
            proof.setMaxLines(3);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2); ep.topMargin = Ui.dp(this, 7); card.addView(proof, ep);
        }
        // A missing id gives 0, which is then sent as target_id.
        int reportId = report.optInt("id");
        // Only pending reports get the remove, resolve, reject and ban buttons.
        if ("pending".equals(status)) {
            LinearLayout actions = Ui.row(this);
            actions.addView(action("移除内容", true, "remove_report_target", reportId), new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1); p2.leftMargin = Ui.dp(this, 7);
            actions.addView(action("已处理", false, "resolve_report", reportId), p2);
            LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1); p3.leftMargin = Ui.dp(this, 7);
            actions.addView(action("驳回", false, "reject_report", reportId), p3);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2); ep.topMargin = Ui.dp(this, 12); card.addView(actions, ep);
            Button ban = action("封禁被举报用户 7 天", true, "ban_report_user", reportId);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)); bp.topMargin = Ui.dp(this, 7); card.addView(ban, bp);
        }
        return card;
    }

    private View userCard(JSONObject user) {
        LinearLayout card = baseCard();
        boolean admin = user.optInt("is_admin") == 1, banned = user.optInt("is_banned") == 1;
        // optString returns the text "null" for a JSON null, so that string counts as not muted,
        // as does an empty value.
        String mutedUntil = user.optString("muted_until"); boolean muted = mutedUntil.length() > 0 && !"null".equalsIgnoreCase(mutedUntil);
        TextView name = Ui.text(this, user.optString("username", "用户") + "  #" + user.optInt("id"), 15, Ui.TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        // Badge priority is admin, then banned, then muted, then normal, so an admin who is also
        // banned shows only the admin badge.
        TextView badge = Ui.text(this, admin ? "管理员" : banned ? "已封禁" : muted ? "禁言中" : "正常", 11.5f, admin ? Color.rgb(145, 208, 255) : banned ? Color.rgb(255, 161, 171) : Ui.MUTED);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = Ui.dp(this, 6); card.addView(badge, bp);
        // Admin accounts get no ban or mute buttons here.
        if (!admin) {
            LinearLayout actions = Ui.row(this);
            // Each button toggles. Banned users get an unban button that is not styled as
            // dangerous; others get a 7-day ban styled as dangerous. Muting follows the same
            // pattern with 3 days.
            actions.addView(action(banned ? "解除封禁" : "封禁 7 天", !banned, banned ? "unban_user" : "ban_user_7d", user.optInt("id")), new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1); p2.leftMargin = Ui.dp(this, 8);
            actions.addView(action(muted ? "解除禁言" : "禁言 3 天", !muted, muted ? "unmute_user" : "mute_user_3d", user.optInt("id")), p2);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2); ap.topMargin = Ui.dp(this, 11); card.addView(actions, ap);
        }
        return card;
    }

    private View postCard(JSONObject post) {
        LinearLayout card = baseCard();
        TextView title = Ui.text(this, post.optString("title", "帖子") + "  #" + post.optInt("id"), 14.5f, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setMaxLines(2);
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView meta = Ui.text(this, post.optString("username", "用户") + (post.optInt("is_top") == 1 ? " · 已置顶" : ""), 11.5f, Ui.MUTED);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2); mp.topMargin = Ui.dp(this, 6); card.addView(meta, mp);
        LinearLayout actions = Ui.row(this);
        // The same command serves both directions; only the label follows is_top.
        actions.addView(action(post.optInt("is_top") == 1 ? "取消置顶" : "置顶", false, "toggle_post_top", post.optInt("id")), new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1); p2.leftMargin = Ui.dp(this, 8);
        actions.addView(action("删除帖子", true, "delete_post", post.optInt("id")), p2);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2); ap.topMargin = Ui.dp(this, 11); card.addView(actions, ap);
        return card;
    }

    /**
     * Shared padded, bordered column used for every card and for the command form.
     */
    private LinearLayout baseCard() {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
        card.setBackground(Ui.bordered(Ui.CARD, Ui.LINE, 21, this));
        return card;
    }

    private Button action(String label, boolean danger, String command, int targetId) {
        Button button = Ui.button(this, label, false);
        // danger switches to a dark red fill and border.
        button.setBackground(Ui.bordered(danger ? Color.rgb(67, 24, 32) : Ui.CARD_3, danger ? Color.rgb(150, 63, 77) : Ui.LINE, 15, this));
        button.setOnTouchListener(NativeViews.pressScale(0.95f));
        // Card buttons send no extra parameters, only the command and target id.
        button.setOnClickListener(v -> execute(command, targetId, v));
        return button;
    }

    private void execute(String command, int targetId, View source) {
        // Starts from an empty parameter map, so the request carries only command and target_id.
        execute(command, targetId, new HashMap<>(), source);
    }

    private void execute(String command, int targetId, Map<String, String> params, View source) {
        // Shares the loading flag with load, so taps during any request are ignored.
        if (loading) return;
        loading = true;
        // Disabled until the callback runs; it is re-enabled before the finishing check.
        source.setEnabled(false);
        io.execute(() -> {
            ApiClient.Result result;
            Map<String, String> map = new HashMap<>();
            if (params != null) map.putAll(params);
            // command and target_id are put after the user parameters, so they override any
            // same-named keys typed into the form.
            map.put("command", command); map.put("target_id", String.valueOf(targetId));
            try { result = api.nativeFeature("native_admin_action", map); }
            catch (Throwable throwable) { result = ApiClient.Result.fail(throwable.getMessage() == null ? "管理操作失败" : throwable.getMessage()); }
            final ApiClient.Result response = result;
            try {
                main.post(() -> {
                    loading = false;
                    // Guarded so that a failure here cannot skip the rest of the callback.
                    try { source.setEnabled(true); } catch (Throwable ignored) { }
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        // Failures only show a toast and leave the screen as it is.
                        if (response == null || !response.ok || response.data == null) { Ui.toast(this, response == null || response.message == null ? "管理操作失败" : response.message); return; }
                        Ui.toast(this, ((JSONObject) response.data).optString("message", "操作已完成"));
                        // On success the current section and query are reloaded so the lists show
                        // the change.
                        showLoading(); load(activeQuery);
                    } catch (Throwable ignored) { Ui.toast(this, "操作结果暂时无法显示"); }
                });
            } catch (Throwable ignored) { loading = false; }
        });
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running request and drops queued ones; callbacks that are still posted
        // return early through the isFinishing/isDestroyed check.
        io.shutdownNow();
        super.onDestroy();
    }
}
