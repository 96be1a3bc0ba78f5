// STAND-IN: the forum server's account, session, settings, upload and payment-order calls.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class AccountStandIn {
    private AccountStandIn() {}

    static void register(StandInServer s) {
        s.on("login", false, r -> {
            JSONObject user = s.userNamed(r.get("username").trim());
            if (user == null || user.optBoolean("deleted") || !user.optString("password").equals(r.get("password"))) {
                throw new StandInServer.Refusal("用户名或密码错误");
            }
            s.signIn(r, user.optInt("id"));
            return StandInServer.ok("user_id", user.optInt("id"), "username", user.optString("username"), "message", "登录成功");
        });
        s.on("register", false, r -> {
            String name = r.get("username").trim();
            if (name.length() < 2) throw new StandInServer.Refusal("用户名至少 2 个字符");
            if (r.get("password").length() < 8) throw new StandInServer.Refusal("密码至少 8 位");
            if (s.userNamed(name) != null) throw new StandInServer.Refusal("用户名已被使用");
            JSONArray users = s.db.getJSONArray("users");
            String invite = r.get("invite_code");
            JSONObject inviter = null;
            for (int i = 0; i < users.length() && invite.length() > 0; i++) {
                if (users.getJSONObject(i).optString("invite_code").equals(invite)) inviter = users.getJSONObject(i);
            }
            if (invite.length() > 0 && inviter == null) throw new StandInServer.Refusal("邀请码不存在");
            int id = s.nextId(users);
            JSONObject user = new JSONObject().put("id", id).put("username", name).put("password", r.get("password"))
                    .put("email", r.get("email").trim()).put("bio", "").put("profile_code", String.format("YG%04d", id))
                    .put("invite_code", "U" + Integer.toString(100000 + id, 36).toUpperCase()).put("card_flip_speed", 480)
                    .put("created_at", "2026-12-17").put("following", new JSONArray()).put("invited_by", inviter == null ? 0 : inviter.optInt("id"));
            users.put(user);
            s.signIn(r, id);
            return StandInServer.ok("user_id", id, "username", name, "message", "注册成功");
        });
        s.on("session", false, r -> StandInServer.ok("logged_in", r.user != null, "user_id", r.user == null ? 0 : r.user.optInt("id")));
        s.on("logout", false, r -> {
            s.signOut(r);
            return StandInServer.ok();
        });
        s.on("sync_ip", true, r -> {
            r.user.put("ip_province", s.db.getJSONObject("ip_provinces").optString(r.remote, "未知"));
            return StandInServer.ok("ip_province", r.user.optString("ip_province"));
        });
        s.on("sync_location", true, r -> {
            if (Double.isNaN(r.dec("latitude")) || Double.isNaN(r.dec("longitude"))) throw new StandInServer.Refusal("位置无效");
            r.user.put("location", new JSONObject().put("latitude", r.dec("latitude")).put("longitude", r.dec("longitude"))
                    .put("accuracy", r.dec("accuracy")).put("provider", r.get("provider")));
            return StandInServer.ok();
        });
        s.on("settings", true, r -> StandInServer.ok("username", r.user.optString("username"), "email", r.user.optString("email"),
                "masked_email", mask(r.user.optString("email")), "card_flip_speed", r.user.optInt("card_flip_speed", 480)));
        s.on("save_card_speed", true, r -> {
            int speed = r.num("speed");
            if (speed < 120 || speed > 2400) throw new StandInServer.Refusal("速度需在 120 至 2400 毫秒之间");
            r.user.put("card_flip_speed", speed);
            return StandInServer.ok("message", "已保存");
        });
        s.on("change_username", true, r -> {
            String name = r.get("username").trim();
            if (name.length() < 2) throw new StandInServer.Refusal("用户名至少 2 个字符");
            JSONObject other = s.userNamed(name);
            if (other != null && other != r.user) throw new StandInServer.Refusal("用户名已被使用");
            r.user.put("username", name);
            return StandInServer.ok("message", "用户名已修改");
        });
        s.on("change_password", true, r -> {
            if (!r.user.optString("password").equals(r.get("old_password"))) throw new StandInServer.Refusal("当前密码不正确");
            checkNewPassword(r.get("new_password"), r.get("confirm"));
            r.user.put("password", r.get("new_password"));
            return StandInServer.ok("message", "密码已修改");
        });
        s.on("send_email_code", true, r -> {
            String email = r.get("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new StandInServer.Refusal("邮箱格式不正确");
            s.mailbox.put(email, String.format("%06d", s.random.nextInt(1000000)));
            System.out.println("[stand-in] mail to " + email + ": code " + s.mailbox.get(email));
            return StandInServer.ok("message", "验证码已发送");
        });
        s.on("bind_email", true, r -> {
            String email = r.get("email").trim();
            if (!r.get("code").trim().equals(s.mailbox.get(email))) throw new StandInServer.Refusal("验证码错误");
            s.mailbox.remove(email);
            r.user.put("email", email);
            return StandInServer.ok("message", "邮箱已绑定：" + mask(email));
        });
        s.on("delete_account", true, r -> {
            if (!r.user.optString("username").equals(r.get("username").trim()) || !r.user.optString("password").equals(r.get("password"))) {
                throw new StandInServer.Refusal("账号名或密码不正确");
            }
            r.user.put("deleted", true);
            s.signOut(r);
            return StandInServer.ok("message", "账号已注销");
        });
        s.on("policy", false, r -> {
            String text = s.db.getJSONObject("policies").optString(r.get("key"), "");
            if (text.length() == 0) throw new StandInServer.Refusal("没有这份说明");
            return StandInServer.ok("content", text);
        });
        s.on("app_update", false, r -> {
            JSONObject latest = s.db.getJSONObject("app_update");
            boolean newer = compare(latest.optString("version"), r.get("version")) > 0;
            byte[] apk = ("ly-" + latest.optString("version")).getBytes(StandardCharsets.UTF_8);
            return StandInServer.ok("update_available", newer, "download_available", newer, "mandatory", newer && (latest.optBoolean("mandatory")
                            || compare(latest.optString("minimum_version"), r.get("version")) > 0),
                    "version", latest.optString("version"), "version_code", latest.optInt("version_code"), "minimum_version", latest.optString("minimum_version"),
                    "changelog", latest.optJSONArray("changelog"), "released_at", latest.optString("released_at"), "size_bytes", apk.length,
                    "download_url", "https://downloads.app-host.example/ly-" + latest.optString("version") + ".apk", "sha256", StandInServer.sha256(apk));
        });
        s.on("create_donation", true, r -> {
            String amount = r.get("amount").trim();
            if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) throw new StandInServer.Refusal("金额无效");
            if (Double.parseDouble(amount) < 1) throw new StandInServer.Refusal("打赏金额最低 1 元");
            return order(s, "donation", amount);
        });
        s.on("request_password_reset_code", false, r -> {
            JSONObject user = s.userNamed(r.get("username").trim());
            String email = r.get("email").trim();
            if (user == null || email.length() == 0 || !email.equalsIgnoreCase(user.optString("email"))) throw new StandInServer.Refusal("用户名与绑定邮箱不匹配");
            s.mailbox.put(email, String.format("%06d", s.random.nextInt(1000000)));
            System.out.println("[stand-in] mail to " + email + ": code " + s.mailbox.get(email));
            return StandInServer.ok("message", "验证码已发送到绑定邮箱");
        });
        s.on("reset_password", false, r -> {
            JSONObject user = s.userNamed(r.get("username").trim());
            String email = r.get("email").trim();
            if (user == null || !email.equalsIgnoreCase(user.optString("email"))) throw new StandInServer.Refusal("用户名与绑定邮箱不匹配");
            if (!r.get("code").trim().equals(s.mailbox.get(email))) throw new StandInServer.Refusal("验证码错误");
            checkNewPassword(r.get("new_password"), r.get("repeat"));
            s.mailbox.remove(email);
            user.put("password", r.get("new_password"));
            return StandInServer.ok("message", "密码已重置，请返回登录");
        });
        s.on("upload", true, r -> {
            if (r.file == null) throw new StandInServer.Refusal("没有收到文件");
            return StandInServer.ok("url", s.store(r.fileName, r.fileMime, r.file), "name", r.fileName, "mime", r.fileMime, "size", r.file.length);
        });
    }

    /** A payment order for the billing stand-in's page, which never marks it paid. */
    static JSONObject order(StandInServer s, String kind, String amount) throws Exception {
        String tradeNo = kind.toUpperCase() + System.currentTimeMillis() + s.random.nextInt(1000);
        return StandInServer.ok("submit_url", s.url() + "pay.php", "post_data", "trade_no=" + tradeNo + "&amount=" + amount + "&kind=" + kind,
                "trade_no", tradeNo, "amount", amount);
    }

    private static void checkNewPassword(String next, String repeat) {
        if (next.length() < 8 || next.length() > 128) throw new StandInServer.Refusal("新密码需要 8 至 128 位");
        if (!next.equals(repeat)) throw new StandInServer.Refusal("两次输入的新密码不一致");
    }

    static String mask(String email) {
        int at = email.indexOf('@');
        if (at <= 0) return "未绑定";
        return email.charAt(0) + "***" + email.substring(at);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
