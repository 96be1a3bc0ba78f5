// STAND-IN: the forum server's native features (AI archive, divination, life simulation, stories,
// character guessing, credit purchases, admin console, private-message reports), answering from the
// request and the stand-in's state. Its payment orders go to the billing stand-in and stay unpaid.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer.Refusal;
import standin.StandInServer.Request;

final class FeatureStandIn {
    // The report page's own list, in its order: it starts on 辱骂攻击 and highlights by position.
    private static final String[] REASONS = {"广告营销", "色情低俗", "辱骂攻击", "暴力威胁", "诈骗/开户", "违法违规", "剧透/刷屏", "其他"};
    // The forum stand-in's report list; message reports join it so the console has one list with one id space.
    private static final String REPORTS = "post_reports";
    private static final String[][] SECTIONS = {{"overview", "总览"}, {"users", "用户"}, {"posts", "帖子"}, {"replies", "回复"}, {"reports", "举报"}, {"notices", "公告"}};

    private FeatureStandIn() {}

    static void register(StandInServer s) {
        s.on("native_ai_state", true, r -> aiState(s, r.user));
        s.on("native_ai_generate", true, r -> {
            String ghost = r.get("ghost_name").trim(), hero = r.get("hero_name").trim();
            if (ghost.length() == 0 || hero.length() == 0) throw new Refusal("请填写厉鬼名称和主角姓名");
            JSONObject ai = slot(r.user, "ai");
            if (!isAdmin(r.user)) spend(ai, quota(s, "ai_daily"));
            ai.put("ghost_name", ghost).put("hero_name", hero).put("title", "《" + ghost + "》档案 · " + hero)
                    .put("content", hero + "第一次听见「" + ghost + "」的名字，是在一条没有路灯的旧巷里。\n"
                            + "档案记载：" + ghost + "只在午夜出现，凡是回头应答的人，第二天都会忘记自己的名字。\n"
                            + hero + "没有回头。可从那晚起，巷子里的脚步声一直跟着" + hero + "，一步不多，一步不少。");
            return aiState(s, r.user);
        });
        s.on("native_ai_publish", true, r -> {
            publish(s, r.user, r.get("title").trim(), r.get("content").trim(), "AI 档案");
            return StandInServer.ok("message", "已发布，可在故事集查看");
        });
        s.on("native_ai_purchase", true, r -> purchase(s, r, "ai_credits"));

        s.on("native_divination_state", true, r -> divination(r.user));
        s.on("native_divination_draw", true, r -> {
            JSONObject reading = slot(r.user, "divination");
            if (today().equals(reading.optString("date"))) return divination(r.user).put("message", "今日已占卜");
            JSONArray fortunes = s.db.getJSONArray("fortunes");
            reading.put("date", today()).put("fortune", fortunes.getString(s.random.nextInt(fortunes.length())));
            return divination(r.user);
        });

        s.on("native_life_state", true, r -> lifeState(s, r.user));
        s.on("native_life_start", true, r -> {
            String name = r.get("name").trim();
            if (name.length() == 0) throw new Refusal("请输入模拟者姓名");
            JSONObject run = slot(r.user, "life");
            spend(run, quota(s, "life_daily"));
            JSONObject first = s.db.getJSONArray("life_scenes").getJSONObject(0);
            String text = first.optString("text").replace("{name}", name);
            run.put("started", true).put("dead", false).put("name", name).put("hp", 100).put("sanity", 100).put("turn", 1)
                    .put("scene_index", 0).put("scene_text", text).put("log", "第 1 回合：" + text);
            return lifeState(s, r.user);
        });
        s.on("native_life_choice", true, r -> {
            JSONObject run = slot(r.user, "life");
            if (!run.optBoolean("started") || run.optBoolean("dead")) throw new Refusal("当前没有进行中的模拟");
            JSONArray scenes = s.db.getJSONArray("life_scenes");
            JSONArray choices = scenes.getJSONObject(run.optInt("scene_index")).getJSONArray("choices");
            int index = r.num("choice");
            if (!r.get("choice").trim().matches("\\d+") || index >= choices.length()) throw new Refusal("选项无效");
            JSONObject choice = choices.getJSONObject(index);
            int hp = Math.max(0, run.optInt("hp") + choice.optInt("hp")), sanity = Math.max(0, run.optInt("sanity") + choice.optInt("sanity"));
            int turn = run.optInt("turn") + 1, next = (run.optInt("scene_index") + 1) % scenes.length();
            String name = run.optString("name");
            String text = hp == 0 ? name + "在第 " + turn + " 回合倒下了，厉鬼的规律没能被破解。"
                    : scenes.getJSONObject(next).optString("text").replace("{name}", name);
            run.put("hp", hp).put("sanity", sanity).put("turn", turn).put("scene_index", next).put("dead", hp == 0).put("scene_text", text)
                    .put("log", run.optString("log") + "\n选择：" + choice.optString("label") + "\n第 " + turn + " 回合：" + text);
            return lifeState(s, r.user);
        });
        s.on("native_life_publish", true, r -> {
            JSONObject run = slot(r.user, "life");
            if (!run.optBoolean("started")) throw new Refusal("还没有可发布的模拟记录");
            publish(s, r.user, "人生模拟 · " + run.optString("name"), run.optString("log"), "人生模拟记录");
            return StandInServer.ok("message", "记录已发布到故事集");
        });
        s.on("native_life_reset", true, r -> {
            slot(r.user, "life").put("started", false).put("dead", false);
            return lifeState(s, r.user);
        });
        s.on("native_life_purchase", true, r -> purchase(s, r, "life_credits"));

        s.on("native_story_state", false, r -> {
            JSONArray stories = list(s, "stories"), newest = new JSONArray();
            for (int i = stories.length() - 1; i >= 0; i--) newest.put(stories.get(i));
            return StandInServer.ok("stories", newest);
        });

        s.on("native_guess_state", true, r -> r.get("bank_id").length() == 0 ? guessBanks(s, r.user) : challenge(s, r.user, bank(s, r.get("bank_id")), null));
        s.on("native_guess_answer", true, r -> {
            JSONObject bank = bank(s, r.get("bank_id"));
            JSONArray puzzles = bank.getJSONArray("puzzles");
            int index = r.num("puzzle_idx");
            if (index < 0 || index >= puzzles.length()) throw new Refusal("题目不存在");
            JSONObject puzzle = puzzles.getJSONObject(index), progress = progress(r.user, bank);
            progress.put("current", index);
            boolean correct = puzzle.optString("answer").equalsIgnoreCase(r.get("answer").trim());
            String message = correct ? "回答正确，本题奖励已领取过" : "答案不对，再看看线索";
            if (correct && !solved(progress, index)) {
                progress.getJSONArray("solved").put(index);
                int points = puzzle.optInt("points", 6);
                JSONObject balances = r.user.optJSONObject("balances");
                if (balances == null) r.user.put("balances", balances = new JSONObject());
                balances.put("points", balances.optInt("points") + points);
                message = "回答正确，获得 " + points + " 灵异值";
            }
            return challenge(s, r.user, bank, new JSONObject().put("correct", correct).put("message", message));
        });
        s.on("native_guess_next", true, r -> {
            JSONObject bank = bank(s, r.get("bank_id")), progress = progress(r.user, bank);
            progress.put("current", progress.optInt("current") + 1);
            return challenge(s, r.user, bank, null);
        });

        s.on("native_admin_access", true, r -> StandInServer.ok("is_admin", isAdmin(r.user), "message", isAdmin(r.user) ? "" : "仅管理员可进入"));
        s.on("native_admin_state", true, r -> isAdmin(r.user) ? adminState(s, r) : StandInServer.ok("is_admin", false, "message", "仅管理员可进入"));
        s.on("native_admin_action", true, r -> {
            if (!isAdmin(r.user)) throw new Refusal("仅管理员可操作");
            return StandInServer.ok("message", adminAction(s, r, r.get("command").trim(), r.num("target_id")));
        });

        s.on("native_message_report_state", true, r -> {
            JSONObject message = reportable(s, r);
            JSONObject other = s.user(message.optInt("sender_id"));
            JSONArray rows = new JSONArray();
            for (JSONObject row : conversation(s, r.user.optInt("id"), other.optInt("id"))) {
                rows.put(new JSONObject().put("id", row.optInt("id")).put("content", row.optString("content")).put("created_at", row.optString("created_at"))
                        .put("sender_name", name(s, row.optInt("sender_id"))).put("selectable", row.optInt("sender_id") == other.optInt("id"))
                        .put("selected", row.optInt("id") == message.optInt("id")));
            }
            return StandInServer.ok("reported_user", new JSONObject().put("id", other.optInt("id")).put("username", other.optString("username")),
                    "messages", rows, "reasons", new JSONArray(REASONS), "max_selected", 12);
        });
        s.on("native_message_report_submit", true, r -> {
            JSONObject message = reportable(s, r);
            int otherId = message.optInt("sender_id");
            String reason = r.get("reason").trim(), custom = r.get("custom_reason").trim();
            if (!Arrays.asList(REASONS).contains(reason)) throw new Refusal("请选择举报原因");
            if (reason.equals("其他") && custom.length() == 0) throw new Refusal("请填写举报说明");
            JSONArray ids = array(r.get("selected_message_ids")), evidence = array(r.get("evidence_upload_ids"));
            if (ids.length() == 0) throw new Refusal("请至少选择一条对方私信");
            if (ids.length() > 12) throw new Refusal("最多选择 12 条私信");
            if (evidence.length() > 4) throw new Refusal("最多上传 4 个证据文件");
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject picked = null;
                for (JSONObject row : conversation(s, r.user.optInt("id"), otherId)) if (row.optInt("id") == ids.optInt(i)) picked = row;
                if (picked == null || picked.optInt("sender_id") != otherId) throw new Refusal("只能选择对方发送的私信");
                summary.append(summary.length() > 0 ? " / " : "").append(picked.optString("content"));
            }
            StringBuilder preview = new StringBuilder();
            for (int i = 0; i < evidence.length(); i++) {
                String url = evidence.optString(i);
                preview.append(i > 0 ? "、" : "").append(url.substring(url.lastIndexOf('/') + 1));
            }
            JSONArray reports = list(s, REPORTS);
            reports.put(new JSONObject().put("id", s.nextId(reports)).put("kind", "message").put("target_id", message.optInt("id"))
                    .put("reporter_id", r.user.optInt("id")).put("reported_user_id", otherId).put("reported_name", name(s, otherId))
                    .put("reason", reason).put("custom_reason", custom).put("status", "pending").put("summary", summary.toString())
                    .put("message_ids", ids).put("evidence", evidence).put("evidence_count", evidence.length())
                    .put("evidence_preview", preview.toString()).put("created_at", now()));
            return StandInServer.ok("message", "举报已提交，管理员会尽快处理");
        });
    }

    // ---- quotas, purchases and stories ----

    private static JSONObject aiState(StandInServer s, JSONObject user) throws Exception {
        JSONObject ai = slot(user, "ai");
        return StandInServer.ok("unlimited", isAdmin(user), "free_remaining", freeLeft(ai, quota(s, "ai_daily")), "paid_credits", ai.optInt("paid"),
                "ghost_name", ai.optString("ghost_name"), "hero_name", ai.optString("hero_name"), "title", ai.optString("title"), "content", ai.optString("content"));
    }

    private static JSONObject divination(JSONObject user) throws Exception {
        JSONObject reading = slot(user, "divination");
        boolean drawn = today().equals(reading.optString("date"));
        return StandInServer.ok("drawn", drawn, "fortune", drawn ? reading.optString("fortune") : "", "date", today());
    }

    private static JSONObject lifeState(StandInServer s, JSONObject user) throws Exception {
        JSONObject run = slot(user, "life");
        boolean playing = run.optBoolean("started") && !run.optBoolean("dead");
        JSONArray choices = new JSONArray();
        if (playing) {
            JSONArray options = s.db.getJSONArray("life_scenes").getJSONObject(run.optInt("scene_index")).getJSONArray("choices");
            for (int i = 0; i < options.length(); i++) choices.put(options.getJSONObject(i).optString("label"));
        }
        return StandInServer.ok("daily_remaining", freeLeft(run, quota(s, "life_daily")), "paid_credits", run.optInt("paid"),
                "started", run.optBoolean("started"), "name", run.optString("name"), "dead", run.optBoolean("dead"),
                "status", new JSONObject().put("hp", run.optInt("hp", 100)).put("sanity", run.optInt("sanity", 100)).put("turn", run.optInt("turn")),
                "scene_text", run.optString("scene_text"), "scene", run.optString("log"), "choices", choices);
    }

    private static int freeLeft(JSONObject quota, int perDay) {
        return today().equals(quota.optString("day")) ? Math.max(0, perDay - quota.optInt("used")) : perDay;
    }

    /** Uses one of today's free uses, else one paid credit. */
    private static void spend(JSONObject quota, int perDay) throws Exception {
        if (freeLeft(quota, perDay) > 0) {
            if (!today().equals(quota.optString("day"))) quota.put("day", today()).put("used", 0);
            quota.put("used", quota.optInt("used") + 1);
        } else if (quota.optInt("paid") > 0) {
            quota.put("paid", quota.optInt("paid") - 1);
        } else {
            throw new Refusal("今日免费次数已用完，请购买次数");
        }
    }

    private static int quota(StandInServer s, String key) throws Exception {
        return s.db.getJSONObject("feature_quota").optInt(key);
    }

    /** Credits would arrive when the order is paid; the billing stand-in never pays, so none do. */
    private static JSONObject purchase(StandInServer s, Request r, String kind) throws Exception {
        int quantity = r.num("quantity");
        if (quantity < 1 || quantity > 99) throw new Refusal("购买次数需在 1 至 99 之间");
        JSONObject order = AccountStandIn.order(s, kind, quantity * quota(s, "credit_price") + ".00");
        order.remove("ok");
        order.remove("message");
        return StandInServer.ok("order", order);
    }

    private static void publish(StandInServer s, JSONObject user, String title, String content, String typeLabel) throws Exception {
        if (title.length() == 0 || content.length() == 0) throw new Refusal("标题和内容不能为空");
        JSONArray stories = list(s, "stories");
        stories.put(new JSONObject().put("id", s.nextId(stories)).put("title", title).put("content", content).put("type_label", typeLabel)
                .put("author", user.optString("username")).put("user_id", user.optInt("id")).put("time", now()).put("likes", 0)
                .put("excerpt", content.length() > 60 ? content.substring(0, 60) + "…" : content));
    }

    // ---- character guessing ----

    private static JSONObject guessBanks(StandInServer s, JSONObject user) throws Exception {
        JSONArray banks = s.db.getJSONArray("guess_banks"), rows = new JSONArray();
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            rows.put(new JSONObject().put("id", bank.optString("id")).put("name", bank.optString("name")).put("type", bank.optString("type"))
                    .put("creator", bank.optString("creator")).put("solved", progress(user, bank).getJSONArray("solved").length())
                    .put("total", bank.getJSONArray("puzzles").length()));
        }
        return StandInServer.ok("mode", "banks", "banks", rows);
    }

    /** The bank's current puzzle, moved past solved ones unless an answer result is being shown. */
    private static JSONObject challenge(StandInServer s, JSONObject user, JSONObject bank, JSONObject result) throws Exception {
        JSONArray puzzles = bank.getJSONArray("puzzles");
        JSONObject progress = progress(user, bank);
        int solved = progress.getJSONArray("solved").length(), current = progress.optInt("current") % puzzles.length();
        for (int step = 0; result == null && step < puzzles.length() && solved(progress, current); step++) current = (current + 1) % puzzles.length();
        progress.put("current", current);
        JSONObject answer = StandInServer.ok("mode", "challenge", "solved", solved, "total", puzzles.length(), "complete", solved >= puzzles.length(),
                "bank", new JSONObject().put("id", bank.optString("id")).put("name", bank.optString("name")).put("type", bank.optString("type")).put("creator", bank.optString("creator")),
                "challenge", new JSONObject().put("puzzle_idx", current).put("clues", puzzles.getJSONObject(current).getJSONArray("clues")));
        return result == null ? answer : answer.put("result", result);
    }

    private static JSONObject bank(StandInServer s, String id) throws Exception {
        JSONArray banks = s.db.getJSONArray("guess_banks");
        for (int i = 0; i < banks.length(); i++) if (banks.getJSONObject(i).optString("id").equals(id.trim())) return banks.getJSONObject(i);
        throw new Refusal("题库不存在");
    }

    private static JSONObject progress(JSONObject user, JSONObject bank) throws Exception {
        JSONObject guess = slot(user, "guess"), progress = guess.optJSONObject(bank.optString("id"));
        if (progress == null) guess.put(bank.optString("id"), progress = new JSONObject().put("current", 0).put("solved", new JSONArray()));
        return progress;
    }

    private static boolean solved(JSONObject progress, int index) {
        JSONArray solved = progress.optJSONArray("solved");
        for (int i = 0; i < solved.length(); i++) if (solved.optInt(i) == index) return true;
        return false;
    }

    // ---- admin console ----

    private static JSONObject adminState(StandInServer s, Request r) throws Exception {
        String section = r.get("section").trim().length() == 0 ? "overview" : r.get("section").trim();
        String query = r.get("query").trim().toLowerCase();
        JSONArray users = new JSONArray(), posts = new JSONArray(), replies = new JSONArray(), notices = new JSONArray(), reports = new JSONArray();
        int userCount = 0, pending = 0;
        for (JSONObject user : rows(s.db.optJSONArray("users"))) {
            if (user.optBoolean("deleted")) continue;
            userCount++;
            if (!matches(query, user.optString("username"), user.optString("email"), user.optString("id"))) continue;
            users.put(new JSONObject().put("id", user.optInt("id")).put("username", user.optString("username")).put("is_admin", isAdmin(user) ? 1 : 0)
                    .put("is_banned", today().compareTo(user.optString("banned_until")) < 0 ? 1 : 0).put("muted_until", today().compareTo(user.optString("muted_until")) < 0 ? user.optString("muted_until") : ""));
        }
        for (JSONObject post : rows(s.db.optJSONArray("posts"))) {
            if (!matches(query, post.optString("title"), post.optString("content"), author(s, post))) continue;
            posts.put(new JSONObject().put("id", post.optInt("id")).put("title", post.optString("title")).put("username", author(s, post))
                    .put("is_top", flag(post, "is_top") ? 1 : 0));
        }
        for (JSONObject reply : rows(s.db.optJSONArray("replies"))) {
            if (!matches(query, reply.optString("content"), author(s, reply))) continue;
            replies.put(new JSONObject().put("id", reply.optInt("id")).put("content", reply.optString("content")).put("username", author(s, reply))
                    .put("post_id", reply.optInt("post_id")).put("created_at", reply.optString("created_at")));
        }
        for (JSONObject notice : rows(s.db.optJSONArray("notices"))) {
            if (!matches(query, notice.optString("title"), notice.optString("content"))) continue;
            notices.put(new JSONObject().put("id", notice.optInt("id")).put("title", notice.optString("title")).put("content", notice.optString("content"))
                    .put("is_pinned", flag(notice, "is_pinned") ? 1 : 0).put("created_at", notice.optString("created_at")));
        }
        for (JSONObject report : rows(s.db.optJSONArray(REPORTS))) {
            String status = report.optString("status", "pending");
            if ("pending".equals(status)) pending++;
            String reported = report.has("reported_name") ? report.optString("reported_name") : name(s, reportedUser(s, report));
            if (!matches(query, reported, report.optString("reason"), report.optString("summary"))) continue;
            reports.put(new JSONObject(report.toString()).put("status", status).put("reported_name", reported).put("summary", reportSummary(s, report)));
        }
        JSONArray sections = new JSONArray();
        for (String[] item : SECTIONS) sections.put(new JSONObject().put("key", item[0]).put("label", item[1]));
        JSONObject sectionData = new JSONObject();
        if (section.equals("replies")) sectionData.put("replies", replies);
        else if (section.equals("notices")) sectionData.put("notices", notices);
        else if (!Arrays.asList("overview", "users", "posts", "reports").contains(section)) sectionData.put("error", "演示服务器没有该分区的数据");
        return StandInServer.ok("is_admin", true, "section", section, "sections", sections, "section_data", sectionData,
                "counters", new JSONObject().put("users", userCount).put("posts", rows(s.db.optJSONArray("posts")).size()).put("pending_reports", pending),
                "users", users, "posts", posts, "reports", reports);
    }

    /** Runs one command on the record it names; answers the message the console toasts. */
    private static String adminAction(StandInServer s, Request r, String command, int id) throws Exception {
        switch (command) {
            case "ban_user_7d": case "ban_user": case "mute_user_3d": case "mute_user": {
                JSONObject user = managedUser(s, id);
                boolean ban = command.startsWith("ban");
                int days = command.endsWith("_7d") ? 7 : command.endsWith("_3d") ? 3 : Math.max(1, r.num(ban ? "ban_days" : "mute_days"));
                user.put(ban ? "banned_until" : "muted_until", LocalDate.now().plusDays(days).toString());
                return (ban ? "已封禁 " : "已禁言 ") + user.optString("username") + " " + days + " 天";
            }
            case "unban_user": managedUser(s, id).remove("banned_until"); return "已解除封禁";
            case "unmute_user": managedUser(s, id).remove("muted_until"); return "已解除禁言";
            case "edit_user": {
                JSONObject user = managedUser(s, id);
                for (String key : new String[]{"username", "nickname", "email", "bio"}) if (r.get(key).trim().length() > 0) user.put(key, r.get(key).trim());
                return "用户资料已保存";
            }
            case "add_points": {
                JSONObject user = managedUser(s, id), balances = user.optJSONObject("balances");
                if (r.num("amount") <= 0) throw new Refusal("请填写发放数量 amount");
                if (balances == null) user.put("balances", balances = new JSONObject());
                balances.put("points", balances.optInt("points") + r.num("amount"));
                return "已发放 " + r.num("amount") + " 鬼钱";
            }
            case "delete_user": managedUser(s, id).put("deleted", true); return "用户已删除";
            case "toggle_post_top": {
                JSONObject post = find(s.db.optJSONArray("posts"), id, "帖子不存在");
                post.put("is_top", !flag(post, "is_top"));
                return post.optBoolean("is_top") ? "帖子已置顶" : "已取消置顶";
            }
            case "edit_post": {
                JSONObject post = find(s.db.optJSONArray("posts"), id, "帖子不存在");
                for (String key : new String[]{"title", "content"}) if (r.get(key).trim().length() > 0) post.put(key, r.get(key).trim());
                return "帖子已更新";
            }
            case "delete_post": deletePost(s, id); return "帖子已删除";
            case "batch_delete_posts": {
                List<Integer> ids = new ArrayList<>();
                for (String part : r.get("ids").split("[,，\\s]+")) if (part.matches("\\d+")) ids.add(find(s.db.optJSONArray("posts"), Integer.parseInt(part), "帖子不存在：" + part).optInt("id"));
                if (ids.isEmpty()) throw new Refusal("请填写 ids=1,2,3");
                for (int postId : ids) deletePost(s, postId);
                return "已删除 " + ids.size() + " 个帖子";
            }
            case "delete_reply":
                remove(s.db.optJSONArray("replies"), id, "回复不存在");
                removeWhere(s.db.optJSONArray("child_replies"), "parent_reply_id", id);
                return "回复已删除";
            case "delete_child_reply": remove(s.db.optJSONArray("child_replies"), id, "回复不存在"); return "回复已删除";
            case "resolve_report": case "reject_report": case "remove_report_target": case "ban_report_user": {
                JSONObject report = find(s.db.optJSONArray(REPORTS), id, "举报不存在");
                if (!"pending".equals(report.optString("status", "pending"))) throw new Refusal("该举报已处理");
                if (command.equals("remove_report_target")) removeReportTarget(s, report);
                if (command.equals("ban_report_user")) {
                    JSONObject user = managedUser(s, reportedUser(s, report));
                    user.put("banned_until", LocalDate.now().plusDays(Math.max(1, r.get("ban_days").length() > 0 ? r.num("ban_days") : 7)).toString());
                }
                report.put("status", command.equals("reject_report") ? "rejected" : "resolved").put("handled_by", r.user.optInt("id"));
                return command.equals("reject_report") ? "举报已驳回" : command.equals("resolve_report") ? "举报已处理" : command.equals("ban_report_user") ? "已封禁被举报用户" : "内容已移除";
            }
            case "save_notice": {
                String title = r.get("title").trim(), content = r.get("content").trim();
                JSONArray notices = list(s, "notices");
                JSONObject notice = id > 0 ? find(notices, id, "公告不存在") : null;
                if (notice == null) {
                    if (title.length() == 0 || content.length() == 0) throw new Refusal("请填写公告 title 和 content");
                    notices.put(notice = new JSONObject().put("id", s.nextId(notices)).put("username", r.user.optString("username")).put("created_at", now()));
                }
                if (title.length() > 0) notice.put("title", title);
                if (content.length() > 0) notice.put("content", content);
                if (r.get("is_pinned").length() > 0) notice.put("is_pinned", r.get("is_pinned").equals("1"));
                return "公告已保存";
            }
            case "toggle_notice_pin": {
                JSONObject notice = find(s.db.optJSONArray("notices"), id, "公告不存在");
                notice.put("is_pinned", !flag(notice, "is_pinned"));
                return notice.optBoolean("is_pinned") ? "公告已置顶" : "已取消置顶";
            }
            case "delete_notice": remove(s.db.optJSONArray("notices"), id, "公告不存在"); return "公告已删除";
            default: throw new Refusal("演示服务器不支持该操作：" + command);
        }
    }

    private static JSONObject managedUser(StandInServer s, int id) {
        JSONObject user = s.user(id);
        if (user == null || user.optBoolean("deleted")) throw new Refusal("用户不存在");
        if (isAdmin(user)) throw new Refusal("不能对管理员执行该操作");
        return user;
    }

    private static void removeReportTarget(StandInServer s, JSONObject report) throws Exception {
        if ("message".equals(report.optString("kind"))) {
            JSONArray ids = report.optJSONArray("message_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) removeWhere(messages(s), "id", ids.optInt(i));
        } else {
            deletePost(s, report.optInt("post_id"));
        }
    }

    private static int reportedUser(StandInServer s, JSONObject report) {
        if (report.has("reported_user_id")) return report.optInt("reported_user_id");
        for (JSONObject post : rows(s.db.optJSONArray("posts"))) if (post.optInt("id") == report.optInt("post_id")) return post.optInt("user_id");
        return 0;
    }

    private static String reportSummary(StandInServer s, JSONObject report) {
        if (report.optString("summary").length() > 0) return report.optString("summary");
        for (JSONObject post : rows(s.db.optJSONArray("posts"))) if (post.optInt("id") == report.optInt("post_id")) return "帖子：" + post.optString("title");
        return "内容已删除";
    }

    /** Removes a post with its replies, as the forum stand-in's delete_post does. */
    private static void deletePost(StandInServer s, int id) {
        remove(s.db.optJSONArray("posts"), id, "帖子不存在：" + id);
        removeWhere(s.db.optJSONArray("replies"), "post_id", id);
        removeWhere(s.db.optJSONArray("child_replies"), "post_id", id);
    }

    // ---- private-message reports ----

    /** The message named by message_id, which must be one the other side sent to the caller. */
    private static JSONObject reportable(StandInServer s, Request r) {
        for (JSONObject row : rows(messages(s))) {
            if (row.optInt("id") != r.num("message_id")) continue;
            if (row.optInt("receiver_id") != r.user.optInt("id")) throw new Refusal("只能举报对方发给你的私信");
            return row;
        }
        throw new Refusal("私信不存在");
    }

    private static List<JSONObject> conversation(StandInServer s, int me, int other) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows(messages(s))) {
            int from = row.optInt("sender_id"), to = row.optInt("receiver_id");
            if ((from == me && to == other) || (from == other && to == me)) rows.add(row);
        }
        rows.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        return rows.size() > 60 ? rows.subList(rows.size() - 60, rows.size()) : rows;
    }

    /** Private messages, under whichever key the chat stand-in keeps them. */
    private static JSONArray messages(StandInServer s) {
        for (String key : new String[]{"messages", "private_messages", "chat_messages"}) if (s.db.optJSONArray(key) != null) return s.db.optJSONArray(key);
        return new JSONArray();
    }

    // ---- shared helpers ----

    static boolean isAdmin(JSONObject user) {
        return user != null && flag(user, "is_admin");
    }

    private static boolean flag(JSONObject row, String key) {
        return row.optBoolean(key) || row.optInt(key) == 1;
    }

    /** The user's own state for one feature, kept on the user object. */
    private static JSONObject slot(JSONObject user, String feature) throws Exception {
        JSONObject features = user.optJSONObject("features");
        if (features == null) user.put("features", features = new JSONObject());
        JSONObject slot = features.optJSONObject(feature);
        if (slot == null) features.put(feature, slot = new JSONObject());
        return slot;
    }

    private static JSONArray list(StandInServer s, String key) throws Exception {
        if (s.db.optJSONArray(key) == null) s.db.put(key, new JSONArray());
        return s.db.getJSONArray(key);
    }

    private static List<JSONObject> rows(JSONArray list) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) if (list.optJSONObject(i) != null) rows.add(list.optJSONObject(i));
        return rows;
    }

    private static JSONObject find(JSONArray list, int id, String missing) {
        for (JSONObject row : rows(list)) if (row.optInt("id") == id) return row;
        throw new Refusal(missing);
    }

    private static void remove(JSONArray list, int id, String missing) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null && list.optJSONObject(i).optInt("id") == id) { list.remove(i); return; }
        }
        throw new Refusal(missing);
    }

    private static void removeWhere(JSONArray list, String key, int value) {
        for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
            if (list.optJSONObject(i) != null && list.optJSONObject(i).optInt(key) == value) list.remove(i);
        }
    }

    private static JSONArray array(String text) {
        try { return new JSONArray(text.trim()); } catch (Exception e) { return new JSONArray(); }
    }

    private static boolean matches(String query, String... values) {
        if (query.length() == 0) return true;
        for (String value : values) if (value != null && value.toLowerCase().contains(query)) return true;
        return false;
    }

    private static String author(StandInServer s, JSONObject row) {
        return row.has("username") ? row.optString("username") : name(s, row.optInt("user_id"));
    }

    private static String name(StandInServer s, int userId) {
        JSONObject user = s.user(userId);
        return user == null ? "用户" : user.optString("username");
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
}
