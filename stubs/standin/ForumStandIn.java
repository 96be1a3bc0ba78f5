// STAND-IN: the forum server's forum, red packet, profile, notice, notification, friends and chat,
// and ghost archive calls, over the state in seed.json (see StandInServer).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Answers the forum's named calls (posts and replies, red packets, profiles, notices, chat and
 * transfers between friends, and ghost archive entries) from the shared JSON state in s.db, which
 * the handlers read and change in place. register first gives each seeded post medium and ghost
 * that lacks a URL a stored 1x1 PNG, then installs one handler per call name through s.on. On bad
 * input or a missing row a handler throws StandInServer.Refusal with a message for the user.
 * Otherwise it answers through StandInServer.ok or a view helper, which copies the row and adds
 * the author's name, pictures, nickname colour, title and derived counts. Likes, replies, follows
 * and transfers call notify, which adds rows to activity; notification_poll and social_state later
 * read those rows.
 */
final class ForumStandIn {
    private static final int PAGE = 10;
    // A 1x1 PNG: the bytes behind the seed's pictures.
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private ForumStandIn() {}

    static void register(StandInServer s) {
        // Seed pictures are named in seed.json and stored here, so their URLs point at this server.
        try {
            for (JSONObject post : rows(s, "posts")) {
                for (int i = 0; i < post.getJSONArray("media").length(); i++) {
                    JSONObject media = post.getJSONArray("media").getJSONObject(i);
                    if (media.optString("url").length() == 0) media.put("url", s.store(media.optString("name"), "image/png", PNG));
                }
            }
            for (JSONObject ghost : rows(s, "ghosts")) {
                if (ghost.optString("image").length() == 0) ghost.put("image", s.store("ghost.png", "image/png", PNG));
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json: " + e);
        }
        forum(s);
        packets(s);
        profiles(s);
        social(s);
        ghosts(s);
    }

    private static void forum(StandInServer s) {
        s.on("feed", false, r -> {
            String query = r.get("query").trim().toLowerCase(Locale.ROOT);
            JSONArray page = new JSONArray();
            List<JSONObject> posts = rows(s, "posts");
            int last = 0;
            boolean more = false;
            for (int i = posts.size() - 1; i >= 0; i--) {
                JSONObject post = posts.get(i);
                if (r.num("cursor") > 0 && post.optInt("id") >= r.num("cursor")) continue;
                String text = post.optString("title") + post.optString("content") + s.user(post.optInt("user_id")).optString("username");
                if (query.length() > 0 && !text.toLowerCase(Locale.ROOT).contains(query)) continue;
                if (page.length() == PAGE) { more = true; break; }
                page.put(post(s, post, r.user));
                last = post.optInt("id");
            }
            return StandInServer.ok("posts", page, "has_more", more, "next_cursor", more ? last : 0);
        });
        s.on("detail", false, r -> {
            JSONObject post = find(s, "posts", r.num("post_id"), "帖子不存在或已删除");
            if (r.num("cursor") == 0) post.put("views", post.optInt("views") + 1);
            JSONArray page = new JSONArray();
            int last = 0;
            boolean more = false;
            for (JSONObject reply : rows(s, "replies")) {
                if (reply.optInt("post_id") != post.optInt("id") || reply.optInt("id") <= r.num("cursor")) continue;
                if (page.length() == 2 * PAGE) { more = true; break; }
                page.put(reply(s, reply, r.user));
                last = reply.optInt("id");
            }
            return StandInServer.ok("post", post(s, post, r.user), "replies", page, "has_more", more, "next_cursor", more ? last : 0);
        });
        s.on("reply_thread", false, r -> {
            JSONObject parent = find(s, "replies", r.num("reply_id"), "回复不存在或已删除");
            if (parent.optInt("post_id") != r.num("post_id")) throw new StandInServer.Refusal("回复不存在或已删除");
            JSONArray children = new JSONArray();
            for (JSONObject child : rows(s, "child_replies")) if (child.optInt("parent_reply_id") == parent.optInt("id")) children.put(child(s, child));
            return StandInServer.ok("parent", reply(s, parent, r.user), "children", children);
        });
        s.on("create_post", true, r -> {
            String title = r.get("title").trim(), content = r.get("content").trim();
            if (title.length() == 0 || content.length() == 0) throw new StandInServer.Refusal("标题和正文不能为空");
            if (title.length() > 80) throw new StandInServer.Refusal("标题不能超过80个字");
            JSONArray posts = s.db.getJSONArray("posts");
            int id = s.nextId(posts);
            posts.put(authored(r, id).put("title", title).put("content", content).put("views", 0).put("media", media(s, r.get("urls")))
                    .put("liked_by", new JSONArray()).put("favorited_by", new JSONArray()));
            return StandInServer.ok("id", id, "message", "发布成功");
        });
        s.on("edit_post", true, r -> {
            JSONObject post = own(r, find(s, "posts", r.num("post_id"), "帖子不存在或已删除"));
            String title = r.get("title").trim(), content = r.get("content").trim();
            if (title.length() == 0 || content.length() == 0) throw new StandInServer.Refusal("标题和正文不能为空");
            String kept = r.get("kept_urls").length() == 0 ? "[]" : r.get("kept_urls");
            JSONArray media = new JSONArray();
            for (int i = 0; i < post.getJSONArray("media").length(); i++) {
                if (kept.contains(JSONObject.quote(post.getJSONArray("media").getJSONObject(i).optString("url")))) media.put(post.getJSONArray("media").get(i));
            }
            JSONArray added = media(s, r.get("urls"));
            for (int i = 0; i < added.length(); i++) media.put(added.get(i));
            post.put("title", title).put("content", content).put("media", media);
            return post(s, post, r.user).put("ok", true).put("message", "帖子已更新");
        });
        s.on("delete_post", true, r -> {
            int id = own(r, find(s, "posts", r.num("post_id"), "帖子不存在或已删除")).optInt("id");
            remove(s, "posts", "id", id);
            remove(s, "replies", "post_id", id);
            remove(s, "child_replies", "post_id", id);
            return StandInServer.ok("message", "帖子已删除");
        });
        s.on("report_post", true, r -> {
            JSONObject post = find(s, "posts", r.num("post_id"), "帖子不存在或已删除");
            if (post.optInt("user_id") == r.user.optInt("id")) throw new StandInServer.Refusal("不能举报自己的帖子");
            if (r.get("reason").trim().length() == 0) throw new StandInServer.Refusal("请选择举报原因");
            JSONArray reports = s.db.getJSONArray("post_reports");
            reports.put(new JSONObject().put("id", s.nextId(reports)).put("post_id", post.optInt("id")).put("reporter_id", r.user.optInt("id"))
                    .put("reason", r.get("reason")).put("custom_reason", r.get("extra").trim()).put("status", "pending").put("created_at", now()));
            return StandInServer.ok("message", "举报已提交");
        });
        s.on("react", true, r -> {
            JSONObject post = find(s, "posts", r.num("post_id"), "帖子不存在或已删除");
            boolean like = "like".equals(r.get("kind"));
            if (!like && !"favorite".equals(r.get("kind"))) throw new StandInServer.Refusal("操作无效");
            if (toggle(post.getJSONArray(like ? "liked_by" : "favorited_by"), r.user.optInt("id"))) {
                notify(s, post.optInt("user_id"), r.user, like ? "like" : "favorite", like ? "赞了你的帖子" : "收藏了你的帖子", post.optString("title"), post.optInt("id"));
            }
            return post(s, post, r.user).put("ok", true).put("message", "");
        });
        s.on("create_reply", true, r -> {
            JSONObject post = find(s, "posts", r.num("post_id"), "帖子不存在或已删除");
            JSONArray media = media(s, r.get("urls"));
            String content = content(r, media);
            JSONArray replies = s.db.getJSONArray("replies");
            replies.put(authored(r, s.nextId(replies)).put("post_id", post.optInt("id")).put("content", content).put("media", media).put("liked_by", new JSONArray()));
            notify(s, post.optInt("user_id"), r.user, "reply", "回复了你的帖子", content, post.optInt("id"));
            return StandInServer.ok("message", "回复成功");
        });
        s.on("create_child_reply", true, r -> {
            JSONObject parent = find(s, "replies", r.num("parent_reply_id"), "回复不存在或已删除");
            if (parent.optInt("post_id") != r.num("post_id")) throw new StandInServer.Refusal("回复不存在或已删除");
            JSONArray media = media(s, r.get("urls"));
            String content = content(r, media);
            JSONArray children = s.db.getJSONArray("child_replies");
            JSONObject child = authored(r, s.nextId(children)).put("post_id", parent.optInt("post_id")).put("parent_reply_id", parent.optInt("id"))
                    .put("content", content).put("media", media);
            children.put(child);
            notify(s, parent.optInt("user_id"), r.user, "reply", "回复了你的评论", content, parent.optInt("post_id"));
            return child(s, child).put("ok", true).put("message", "回复成功");
        });
    }

    private static void packets(StandInServer s) {
        s.on("create_red_packet", true, r -> {
            String currency = r.get("currency");
            double total = r.dec("total");
            int count = r.num("count"), minutes = r.num("expiry_minutes");
            if (label(currency).length() == 0) throw new StandInServer.Refusal("币种无效");
            if (Double.isNaN(total) || total < 100) throw new StandInServer.Refusal("红包总额不能少于100");
            if (count < 10 || count > 100) throw new StandInServer.Refusal("红包数量需为10至100个");
            if (minutes < 30 || minutes > 10080) throw new StandInServer.Refusal("失效时间需为30分钟至7天");
            total = Math.floor(total * scale(currency) + 1e-6) / scale(currency);
            String message = r.get("message").trim().length() == 0 ? "恭喜发财，大吉大利" : r.get("message").trim();
            JSONArray packets = s.db.getJSONArray("red_packets");
            // The same packet sent again within 10 s is a retried tap: answered as before, charged once.
            for (JSONObject earlier : rows(s, "red_packets")) {
                if (earlier.optInt("user_id") == r.user.optInt("id") && earlier.optString("currency").equals(currency) && earlier.optDouble("total") == total
                        && earlier.optInt("count") == count && earlier.optString("message").equals(message)
                        && System.currentTimeMillis() - earlier.optLong("created_ms") < 10000) {
                    return StandInServer.ok("duplicate", true, "packet_id", earlier.optInt("id"), "message", "红包已发布，无重复扣款");
                }
            }
            JSONObject balances = balances(r.user);
            if (balances.optDouble(currency) < total) throw new StandInServer.Refusal(label(currency) + "余额不足");
            balances.put(currency, round(balances.optDouble(currency) - total));
            JSONArray posts = s.db.getJSONArray("posts");
            int id = s.nextId(packets), postId = s.nextId(posts);
            packets.put(new JSONObject().put("id", id).put("post_id", postId).put("user_id", r.user.optInt("id")).put("currency", currency)
                    .put("total", total).put("count", count).put("message", message).put("created_ms", System.currentTimeMillis())
                    .put("expires_ms", System.currentTimeMillis() + minutes * 60000L).put("claims", new JSONArray()));
            posts.put(authored(r, postId).put("kind", "red_packet").put("packet_id", id).put("title", "").put("content", message)
                    .put("views", 0).put("media", new JSONArray()).put("liked_by", new JSONArray()).put("favorited_by", new JSONArray()));
            return StandInServer.ok("duplicate", false, "packet_id", id, "message", "红包发布成功");
        });
        s.on("claim_red_packet", true, r -> {
            JSONObject packet = find(s, "red_packets", r.num("packet_id"), "红包不存在");
            JSONArray claims = packet.getJSONArray("claims");
            String currency = packet.optString("currency");
            for (int i = 0; i < claims.length(); i++) {
                if (claims.getJSONObject(i).optInt("user_id") != r.user.optInt("id")) continue;
                return StandInServer.ok("already", true, "amount_text", amount(claims.getJSONObject(i).optDouble("amount"), currency),
                        "currency_label", label(currency), "remaining_count", packet.optInt("count") - claims.length());
            }
            if (System.currentTimeMillis() > packet.optLong("expires_ms")) throw new StandInServer.Refusal("红包已过期");
            if (claims.length() >= packet.optInt("count")) throw new StandInServer.Refusal("红包已被领完");
            // An even split in the currency's smallest unit; the first shares take the remainder.
            long units = Math.round(packet.optDouble("total") * scale(currency));
            long share = units / packet.optInt("count") + (claims.length() < units % packet.optInt("count") ? 1 : 0);
            double value = share / scale(currency);
            claims.put(new JSONObject().put("user_id", r.user.optInt("id")).put("amount", value).put("created_at", now()));
            JSONObject balances = balances(r.user);
            balances.put(currency, round(balances.optDouble(currency) + value));
            return StandInServer.ok("already", false, "amount_text", amount(value, currency), "currency_label", label(currency),
                    "remaining_count", packet.optInt("count") - claims.length(), "message", "领取成功");
        });
        s.on("red_packet_detail", true, r -> {
            JSONObject packet = find(s, "red_packets", r.num("packet_id"), "红包不存在");
            JSONObject sender = s.user(packet.optInt("user_id"));
            String currency = packet.optString("currency");
            JSONArray claims = new JSONArray();
            double taken = 0;
            String mine = "";
            for (int i = 0; i < packet.getJSONArray("claims").length(); i++) {
                JSONObject claim = packet.getJSONArray("claims").getJSONObject(i);
                JSONObject user = s.user(claim.optInt("user_id"));
                taken += claim.optDouble("amount");
                if (user == r.user) mine = amount(claim.optDouble("amount"), currency);
                claims.put(new JSONObject().put("user_id", user.optInt("id")).put("username", user.optString("username")).put("avatar", user.optString("avatar"))
                        .put("amount_text", amount(claim.optDouble("amount"), currency)).put("created_at", claim.optString("created_at")));
            }
            return StandInServer.ok("packet_id", packet.optInt("id"), "sender_id", sender.optInt("id"), "sender_name", sender.optString("username"),
                    "sender_avatar", sender.optString("avatar"), "message", packet.optString("message"), "currency", currency,
                    "currency_label", label(currency), "total_text", amount(packet.optDouble("total"), currency),
                    "remaining_text", amount(packet.optDouble("total") - taken, currency), "count", packet.optInt("count"),
                    "remaining_count", packet.optInt("count") - claims.length(), "expired", System.currentTimeMillis() > packet.optLong("expires_ms"),
                    "expires_at", date(packet.optLong("expires_ms")), "claimed", mine.length() > 0, "my_amount_text", mine, "claims", claims);
        });
    }

    private static void profiles(StandInServer s) {
        s.on("profile", false, r -> {
            JSONObject user = r.num("user_id") > 0 ? s.user(r.num("user_id")) : r.user;
            if (user == null || user.optBoolean("deleted")) throw new StandInServer.Refusal(r.num("user_id") > 0 ? "用户不存在" : "请先登录");
            return user(s, user, r.user).put("ok", true).put("message", "");
        });
        s.on("profile_feed", false, r -> {
            JSONObject user = r.num("user_id") > 0 ? s.user(r.num("user_id")) : r.user;
            if (user == null) throw new StandInServer.Refusal(r.num("user_id") > 0 ? "用户不存在" : "请先登录");
            String section = r.get("section");
            List<JSONObject> entries = new ArrayList<>();
            for (JSONObject post : rows(s, "posts")) {
                boolean hit = "likes".equals(section) ? has(post.getJSONArray("liked_by"), user.optInt("id"))
                        : "favorites".equals(section) ? has(post.getJSONArray("favorited_by"), user.optInt("id"))
                        : post.optInt("user_id") == user.optInt("id") && !"red_packet".equals(post.optString("kind"));
                if (hit) entries.add(entry(s, "post", post, post.optInt("user_id"), post.optString("title"), post.optString("content"), post.optString("created_at"), post.getJSONArray("media")));
            }
            for (JSONObject reply : "activity".equals(section) ? rows(s, "replies") : new ArrayList<JSONObject>()) {
                JSONObject post = reply.optInt("user_id") == user.optInt("id") ? find(s, "posts", reply.optInt("post_id"), "") : null;
                if (post != null) entries.add(entry(s, "reply", post, reply.optInt("user_id"), "回复：" + post.optString("title"), reply.optString("content"), reply.optString("created_at"), reply.getJSONArray("media")));
            }
            entries.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            return StandInServer.ok("entries", new JSONArray(entries));
        });
        s.on("update_profile", true, r -> {
            String name = r.get("nickname").trim(), bio = r.get("bio").trim();
            if (name.length() < 2 || name.length() > 20) throw new StandInServer.Refusal("昵称需要 2 至 20 个字符");
            if (bio.length() > 120) throw new StandInServer.Refusal("简介不能超过120个字");
            JSONObject other = s.userNamed(name);
            if (other != null && other != r.user) throw new StandInServer.Refusal("昵称已被使用");
            r.user.put("username", name).put("bio", bio);
            return StandInServer.ok("message", "资料已保存");
        });
        s.on("update_profile_image", true, r -> {
            String type = r.get("type");
            if (!"avatar".equals(type) && !"background".equals(type)) throw new StandInServer.Refusal("图片类型无效");
            if (r.file == null || !"image".equals(type(r.fileName, r.fileMime))) throw new StandInServer.Refusal("请选择图片文件");
            r.user.put(type, s.store(r.fileName, r.fileMime, r.file)).put("media_version", System.currentTimeMillis());
            return user(s, r.user, r.user).put("ok", true).put("message", "已同步网站");
        });
        s.on("toggle_follow", true, r -> {
            JSONObject other = s.user(r.num("user_id"));
            if (other == null || other.optBoolean("deleted")) throw new StandInServer.Refusal("用户不存在");
            if (other == r.user) throw new StandInServer.Refusal("不能关注自己");
            boolean following = toggle(r.user.getJSONArray("following"), other.optInt("id"));
            if (following) notify(s, other.optInt("id"), r.user, "follow", "关注了你", "", 0);
            return StandInServer.ok("following", following, "message", following ? "已关注" : "已取消关注");
        });
        s.on("notices", false, r -> {
            List<JSONObject> notices = rows(s, "notices");
            Collections.reverse(notices);
            return StandInServer.ok("notices", new JSONArray(notices));
        });
        s.on("notice", false, r -> new JSONObject(find(s, "notices", r.num("notice_id"), "公告不存在").toString()).put("ok", true).put("message", ""));
    }

    private static void social(StandInServer s) {
        s.on("notification_poll", true, r -> {
            int me = r.user.optInt("id"), latestMessage = 0, latestNotice = 0;
            JSONArray events = new JSONArray();
            for (JSONObject message : rows(s, "messages")) {
                if (message.optInt("receiver_id") != me) continue;
                latestMessage = Math.max(latestMessage, message.optInt("id"));
                if (message.optInt("id") <= r.num("latest_message_id") || message.optBoolean("read") || has(message.getJSONArray("hidden_for"), me)) continue;
                JSONObject sender = s.user(message.optInt("sender_id"));
                events.put(new JSONObject().put("id", message.optInt("id")).put("kind", "message").put("title", sender.optString("username"))
                        .put("body", preview(message)).put("avatar", sender.optString("avatar")).put("section", "conversation").put("actor_id", sender.optInt("id")));
            }
            for (JSONObject notice : rows(s, "activity")) {
                if (notice.optInt("user_id") != me) continue;
                latestNotice = Math.max(latestNotice, notice.optInt("id"));
                if (notice.optInt("id") <= r.num("latest_notice_id") || !notice.optBoolean("unread")) continue;
                JSONObject actor = s.user(notice.optInt("actor_id"));
                events.put(new JSONObject().put("id", notice.optInt("id")).put("kind", "notice").put("title", actor.optString("username") + " " + notice.optString("verb"))
                        .put("body", notice.optString("body")).put("avatar", actor.optString("avatar")).put("section", "messages").put("actor_id", actor.optInt("id")));
            }
            return StandInServer.ok("latest_message_id", latestMessage, "latest_notice_id", latestNotice, "events", events);
        });
        s.on("social_state", true, r -> {
            String query = r.get("query").trim().toLowerCase(Locale.ROOT);
            JSONArray friends = new JSONArray(), results = new JSONArray(), notifications = new JSONArray();
            List<JSONObject> conversations = new ArrayList<>();
            for (JSONObject user : rows(s, "users")) {
                if (user == r.user || user.optBoolean("deleted")) continue;
                JSONObject person = person(s, user, r.user);
                if (person.optBoolean("mutual")) friends.put(person);
                if (person.optInt("last_message_id") > 0) conversations.add(person);
                if (query.length() > 0 && user.optString("username").toLowerCase(Locale.ROOT).contains(query)) results.put(person);
            }
            conversations.sort((a, b) -> b.optInt("last_message_id") - a.optInt("last_message_id"));
            List<JSONObject> activity = rows(s, "activity");
            for (int i = activity.size() - 1; i >= 0 && notifications.length() < 30; i--) {
                JSONObject notice = activity.get(i);
                if (notice.optInt("user_id") != r.user.optInt("id")) continue;
                JSONObject actor = s.user(notice.optInt("actor_id"));
                notifications.put(new JSONObject(notice.toString()).put("actor_name", actor.optString("username")).put("avatar", actor.optString("avatar"))
                        .put("avatar_frame", actor.optString("avatar_frame")).put("date_label", notice.optString("created_at")));
                // The message centre is where notices are read.
                if (r.num("friends_mode") == 0) notice.put("unread", false);
            }
            return StandInServer.ok("friends", friends, "conversations", new JSONArray(conversations), "search_results", results, "notifications", notifications);
        });
        s.on("conversation", true, r -> {
            JSONObject other = peer(s, r);
            for (JSONObject message : rows(s, "messages")) {
                if (message.optInt("receiver_id") == r.user.optInt("id") && message.optInt("sender_id") == other.optInt("id")) message.put("read", true);
            }
            return chat(s, r.user, other, r.num("after_id")).put("ok", true).put("message", "");
        });
        s.on("send_message", true, r -> {
            JSONObject other = peer(s, r);
            JSONArray media = media(s, r.get("urls"));
            String content = r.get("content").trim();
            if (content.length() == 0 && media.length() == 0) throw new StandInServer.Refusal("消息不能为空");
            if (content.length() > 1000) throw new StandInServer.Refusal("消息不能超过1000个字");
            JSONArray messages = s.db.getJSONArray("messages");
            messages.put(new JSONObject().put("id", s.nextId(messages)).put("sender_id", r.user.optInt("id")).put("receiver_id", other.optInt("id"))
                    .put("content", content).put("media", media).put("created_at", now()).put("read", false).put("hidden_for", new JSONArray()));
            return StandInServer.ok("message", "已发送", "chat", chat(s, r.user, other, 0));
        });
        s.on("delete_friend_chat", true, r -> {
            JSONObject other = peer(s, r);
            for (JSONObject message : between(s, r.user, other)) message.getJSONArray("hidden_for").put(r.user.optInt("id"));
            return StandInServer.ok("message", "聊天记录已删除");
        });
        s.on("friend_cards", true, r -> {
            JSONArray cards = new JSONArray();
            for (JSONObject card : rows(s, "user_cards")) {
                if (card.optInt("user_id") != r.user.optInt("id")) continue;
                cards.put(new JSONObject(card.toString()).put("user_card_id", card.optInt("id")).put("owned", card.optInt("count"))
                        .put("tradable", Math.max(0, card.optInt("count") - card.optInt("staked"))));
            }
            return StandInServer.ok("cards", cards);
        });
        s.on("transfer_friend_currency", true, r -> {
            JSONObject other = friend(s, r);
            String currency = r.get("currency");
            double value = r.dec("amount");
            if (label(currency).length() == 0) throw new StandInServer.Refusal("币种无效");
            if (Double.isNaN(value) || value <= 0 || Math.abs(Math.round(value * scale(currency)) - value * scale(currency)) > 1e-6) throw new StandInServer.Refusal("请输入有效的数量");
            JSONObject mine = balances(r.user), theirs = balances(other);
            if (mine.optDouble(currency) < value) throw new StandInServer.Refusal(label(currency) + "余额不足");
            mine.put(currency, round(mine.optDouble(currency) - value));
            theirs.put(currency, round(theirs.optDouble(currency) + value));
            String text = amount(value, currency) + " " + label(currency);
            notify(s, other.optInt("id"), r.user, "transfer", "向你转账 " + text, r.get("note").trim(), 0);
            return StandInServer.ok("message", "已向 " + other.optString("username") + " 转账 " + text);
        });
        s.on("transfer_friend_card", true, r -> {
            JSONObject other = friend(s, r);
            JSONObject card = find(s, "user_cards", r.num("user_card_id"), "卡牌不存在");
            int count = r.num("count");
            if (card.optInt("user_id") != r.user.optInt("id")) throw new StandInServer.Refusal("卡牌不存在");
            if (count < 1 || count > card.optInt("count") - card.optInt("staked")) throw new StandInServer.Refusal("可转数量不足");
            card.put("count", card.optInt("count") - count);
            JSONObject target = null;
            for (JSONObject row : rows(s, "user_cards")) if (row.optInt("user_id") == other.optInt("id") && row.optInt("card_id") == card.optInt("card_id")) target = row;
            if (target == null) {
                target = new JSONObject(card.toString()).put("id", s.nextId(s.db.getJSONArray("user_cards"))).put("user_id", other.optInt("id")).put("count", 0).put("staked", 0);
                s.db.getJSONArray("user_cards").put(target);
            }
            target.put("count", target.optInt("count") + count);
            if (card.optInt("count") == 0) remove(s, "user_cards", "id", card.optInt("id"));
            notify(s, other.optInt("id"), r.user, "transfer", "转给你 " + count + " 张「" + card.optString("name") + "」", r.get("note").trim(), 0);
            return StandInServer.ok("message", "已将 " + count + " 张「" + card.optString("name") + "」转给 " + other.optString("username"));
        });
    }

    private static void ghosts(StandInServer s) {
        s.on("ghosts", false, r -> {
            String query = r.get("query").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> matched = new ArrayList<>();
            List<JSONObject> all = rows(s, "ghosts");
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject ghost = all.get(i);
                String text = ghost.optString("name") + ghost.optString("threat") + ghost.optString("rule");
                if (query.length() == 0 || text.toLowerCase(Locale.ROOT).contains(query)) matched.add(ghost(s, ghost));
            }
            int page = Math.max(1, r.num("page")), size = r.num("all") == 1 ? Math.max(1, matched.size()) : 2 * PAGE;
            List<JSONObject> items = matched.subList(Math.min(matched.size(), (page - 1) * size), Math.min(matched.size(), page * size));
            return StandInServer.ok("items", new JSONArray(items), "page", page, "total", matched.size(), "has_more", page * size < matched.size());
        });
        s.on("ghost_detail", false, r -> {
            JSONObject ghost = find(s, "ghosts", r.num("ghost_id"), "档案不存在");
            JSONArray comments = new JSONArray();
            for (JSONObject comment : rows(s, "ghost_comments")) {
                if (comment.optInt("ghost_id") == ghost.optInt("id")) comments.put(author(s, comment.optInt("user_id"), new JSONObject(comment.toString())));
            }
            return StandInServer.ok("ghost", ghost(s, ghost), "comments", comments);
        });
        s.on("create_ghost", true, r -> {
            String name = r.get("name").trim(), level = r.get("level");
            if (r.file == null || !"image".equals(type(r.fileName, r.fileMime))) throw new StandInServer.Refusal("请先选择图鉴图片");
            if (name.length() == 0 || name.length() > 30) throw new StandInServer.Refusal("请填写厉鬼名称");
            if (!java.util.Arrays.asList("C", "B", "A", "S", "S+", "X").contains(level)) throw new StandInServer.Refusal("等级无效");
            JSONArray ghosts = s.db.getJSONArray("ghosts");
            int id = s.nextId(ghosts);
            ghosts.put(authored(r, id).put("name", name).put("level", level).put("threat", r.get("threat").trim()).put("rule", r.get("rules").trim())
                    .put("source", r.get("source").trim()).put("image", s.store(r.fileName, r.fileMime, r.file)));
            return StandInServer.ok("id", id, "message", "档案已提交");
        });
        s.on("create_ghost_comment", true, r -> {
            JSONObject ghost = find(s, "ghosts", r.num("ghost_id"), "档案不存在");
            String content = r.get("content").trim();
            if (content.length() == 0) throw new StandInServer.Refusal("评论不能为空");
            if (content.length() > 500) throw new StandInServer.Refusal("评论不能超过500个字");
            JSONArray comments = s.db.getJSONArray("ghost_comments");
            comments.put(authored(r, s.nextId(comments)).put("ghost_id", ghost.optInt("id")).put("content", content).put("media", new JSONArray()));
            return StandInServer.ok("message", "评论成功");
        });
    }

    // ---- views: the state's rows in the answer's snake_case keys ----

    private static JSONObject post(StandInServer s, JSONObject post, JSONObject viewer) throws Exception {
        int me = viewer == null ? 0 : viewer.optInt("id"), replies = 0;
        for (JSONObject reply : rows(s, "replies")) if (reply.optInt("post_id") == post.optInt("id")) replies++;
        JSONObject view = author(s, post.optInt("user_id"), new JSONObject(post.toString()))
                .put("likes", post.getJSONArray("liked_by").length()).put("liked", has(post.getJSONArray("liked_by"), me))
                .put("favorites", post.getJSONArray("favorited_by").length()).put("favorited", has(post.getJSONArray("favorited_by"), me))
                .put("replies", replies).put("mine", me > 0 && me == post.optInt("user_id"));
        JSONObject packet = find(s, "red_packets", post.optInt("packet_id"), "");
        if (packet == null) return view;
        String currency = packet.optString("currency");
        double taken = 0;
        boolean claimed = false;
        for (int i = 0; i < packet.getJSONArray("claims").length(); i++) {
            taken += packet.getJSONArray("claims").getJSONObject(i).optDouble("amount");
            claimed |= packet.getJSONArray("claims").getJSONObject(i).optInt("user_id") == me;
        }
        return view.put("packet_count", packet.optInt("count")).put("packet_remaining_count", packet.optInt("count") - packet.getJSONArray("claims").length())
                .put("packet_claimed", claimed).put("packet_currency_code", currency).put("packet_currency_label", label(currency))
                .put("packet_total_text", amount(packet.optDouble("total"), currency)).put("packet_remaining_text", amount(packet.optDouble("total") - taken, currency))
                .put("packet_expires_at", date(packet.optLong("expires_ms")));
    }

    private static JSONObject reply(StandInServer s, JSONObject reply, JSONObject viewer) throws Exception {
        int children = 0;
        for (JSONObject child : rows(s, "child_replies")) if (child.optInt("parent_reply_id") == reply.optInt("id")) children++;
        return author(s, reply.optInt("user_id"), new JSONObject(reply.toString())).put("likes", reply.getJSONArray("liked_by").length())
                .put("liked", viewer != null && has(reply.getJSONArray("liked_by"), viewer.optInt("id"))).put("child_count", children);
    }

    private static JSONObject child(StandInServer s, JSONObject child) throws Exception {
        return author(s, child.optInt("user_id"), new JSONObject(child.toString()));
    }

    private static JSONObject ghost(StandInServer s, JSONObject ghost) throws Exception {
        int comments = 0;
        for (JSONObject comment : rows(s, "ghost_comments")) if (comment.optInt("ghost_id") == ghost.optInt("id")) comments++;
        JSONObject uploader = s.user(ghost.optInt("user_id"));
        String summary = ghost.optString("threat").length() > 0 ? ghost.optString("threat") : ghost.optString("rule");
        return new JSONObject(ghost.toString()).put("thumb", ghost.optString("image")).put("comment_count", comments)
                .put("summary", summary.length() > 40 ? summary.substring(0, 40) + "…" : summary)
                .put("uploader_name", uploader.optString("username")).put("uploader_avatar", uploader.optString("avatar")).put("uploader_frame", uploader.optString("avatar_frame"));
    }

    private static JSONObject user(StandInServer s, JSONObject user, JSONObject viewer) throws Exception {
        int id = user.optInt("id"), posts = 0, favorites = 0, likes = 0, replies = 0, followers = 0;
        for (JSONObject post : rows(s, "posts")) {
            if (post.optInt("user_id") == id && !"red_packet".equals(post.optString("kind"))) { posts++; likes += post.getJSONArray("liked_by").length(); }
            if (has(post.getJSONArray("favorited_by"), id)) favorites++;
        }
        for (JSONObject reply : rows(s, "replies")) if (reply.optInt("user_id") == id) replies++;
        for (JSONObject other : rows(s, "users")) if (has(other.getJSONArray("following"), id)) followers++;
        JSONObject view = new JSONObject();
        for (String key : new String[]{"id", "username", "avatar", "avatar_frame", "background", "media_version", "bio", "profile_code", "ip_province", "created_at"}) {
            view.put(key, user.opt(key));
        }
        return look(s, user, view).put("posts", posts).put("favorites", favorites).put("likes", likes).put("replies", replies).put("activity", posts + replies)
                .put("followers", followers).put("following", user.getJSONArray("following").length()).put("own", user == viewer)
                .put("is_following", viewer != null && has(viewer.getJSONArray("following"), id));
    }

    private static JSONObject person(StandInServer s, JSONObject user, JSONObject me) throws Exception {
        boolean following = has(me.getJSONArray("following"), user.optInt("id")), followsMe = has(user.getJSONArray("following"), me.optInt("id"));
        JSONObject person = new JSONObject().put("id", user.optInt("id")).put("name", user.optString("username")).put("avatar", user.optString("avatar"))
                .put("avatar_frame", user.optString("avatar_frame")).put("following", following).put("follows_me", followsMe).put("mutual", following && followsMe);
        int unread = 0;
        for (JSONObject message : between(s, me, user)) {
            if (message.optInt("receiver_id") == me.optInt("id") && !message.optBoolean("read")) unread++;
            person.put("preview", preview(message)).put("date_label", message.optString("created_at")).put("last_message_id", message.optInt("id"));
        }
        return person.put("unread", unread);
    }

    private static JSONObject chat(StandInServer s, JSONObject me, JSONObject other, int afterId) throws Exception {
        JSONArray messages = new JSONArray();
        for (JSONObject message : between(s, me, other)) {
            if (message.optInt("id") <= afterId) continue;
            messages.put(new JSONObject(message.toString()).put("mine", message.optInt("sender_id") == me.optInt("id"))
                    .put("date_label", message.optString("created_at").substring(0, 10)));
        }
        return new JSONObject().put("me", person(s, me, other)).put("other", person(s, other, me)).put("can_send", true).put("send_hint", "").put("messages", messages);
    }

    /** A profile entry about the post, by its actor: the post's author, or a reply's. */
    private static JSONObject entry(StandInServer s, String kind, JSONObject post, int actorId, String title, String content, String createdAt, JSONArray media) throws Exception {
        JSONObject actor = s.user(actorId);
        return new JSONObject().put("kind", kind).put("target_id", post.optInt("id")).put("target_type", "post").put("title", title).put("content", content)
                .put("created_at", createdAt).put("media", media).put("actor_id", actor.optInt("id")).put("actor_name", actor.optString("username"))
                .put("actor_avatar", actor.optString("avatar")).put("actor_frame", actor.optString("avatar_frame"));
    }

    /** Adds the author's name and pictures to a row that carries user_id. */
    private static JSONObject author(StandInServer s, int userId, JSONObject row) throws Exception {
        JSONObject user = s.user(userId);
        return look(s, user, row.put("username", user.optString("username")).put("avatar", user.optString("avatar")).put("avatar_frame", user.optString("avatar_frame"))
                .put("ip_province", user.optString("ip_province")));
    }

    /** The nickname colour and the title a user wears, from the asset shop's state: shown site-wide. */
    private static JSONObject look(StandInServer s, JSONObject user, JSONObject row) throws Exception {
        JSONObject assets = user.optJSONObject("assets");
        if (assets == null) return row;
        String title = assets.optString("custom_title"), style = assets.optString("custom_title_style");
        JSONArray shop = s.db.optJSONArray("asset_shop");
        for (int i = 0; shop != null && i < shop.length(); i++) {
            JSONObject item = shop.getJSONObject(i);
            if ("title".equals(item.optString("type")) && item.optInt("id") == assets.optInt("equipped_title")) { title = item.optString("title"); style = ""; }
        }
        return row.put("nickname_color", assets.optString("nickname_color", "#F8F8FA")).put("active_title", title).put("title_style", style);
    }

    // ---- state helpers ----

    private static List<JSONObject> rows(StandInServer s, String key) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray list = s.db.getJSONArray(key);
        for (int i = 0; i < list.length(); i++) rows.add(list.getJSONObject(i));
        return rows;
    }

    /** The row with this id; null when refusal is "", otherwise a refusal with that message. */
    private static JSONObject find(StandInServer s, String key, int id, String refusal) throws Exception {
        for (JSONObject row : rows(s, key)) if (id > 0 && row.optInt("id") == id) return row;
        if (refusal.length() == 0) return null;
        throw new StandInServer.Refusal(refusal);
    }

    private static void remove(StandInServer s, String key, String field, int value) throws Exception {
        JSONArray list = s.db.getJSONArray(key);
        for (int i = list.length() - 1; i >= 0; i--) if (list.getJSONObject(i).optInt(field) == value) list.remove(i);
    }

    private static JSONObject authored(StandInServer.Request r, int id) throws Exception {
        return new JSONObject().put("id", id).put("user_id", r.user.optInt("id")).put("created_at", now());
    }

    private static JSONObject own(StandInServer.Request r, JSONObject post) {
        if (post.optInt("user_id") != r.user.optInt("id") && !r.user.optBoolean("is_admin")) throw new StandInServer.Refusal("只能操作自己的帖子");
        return post;
    }

    private static String content(StandInServer.Request r, JSONArray media) {
        String content = r.get("content").trim();
        if (content.length() == 0 && media.length() == 0) throw new StandInServer.Refusal("回复内容不能为空");
        if (content.length() > 2000) throw new StandInServer.Refusal("回复不能超过2000个字");
        return content;
    }

    /** Turns uploaded URLs (a JSON array) into media rows; URLs not stored here are dropped. */
    private static JSONArray media(StandInServer s, String urls) throws Exception {
        JSONArray list = new JSONArray(urls.length() == 0 ? "[]" : urls), media = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            String url = list.optString(i), name = url.substring(url.lastIndexOf('/') + 1);
            if (!url.startsWith(s.url() + "uploads/")) continue;
            String mime = URLConnection.guessContentTypeFromName(name);
            media.put(new JSONObject().put("type", type(name, mime)).put("url", url).put("name", name).put("mime", mime == null ? "" : mime));
        }
        return media;
    }

    private static String type(String name, String mime) {
        String guess = mime != null && mime.contains("/") && !mime.startsWith("application/octet") ? mime : URLConnection.guessContentTypeFromName(name);
        if (guess == null) return "document";
        return guess.startsWith("image/") ? "image" : guess.startsWith("video/") ? "video" : guess.startsWith("audio/") ? "audio" : "document";
    }

    private static void notify(StandInServer s, int to, JSONObject actor, String type, String verb, String body, int postId) throws Exception {
        if (to == actor.optInt("id")) return;
        JSONArray activity = s.db.getJSONArray("activity");
        activity.put(new JSONObject().put("id", s.nextId(activity)).put("user_id", to).put("actor_id", actor.optInt("id")).put("type", type).put("verb", verb)
                .put("body", body).put("post_id", postId).put("target", postId > 0 ? "post" : "user").put("created_at", now()).put("unread", true));
    }

    private static boolean has(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return true;
        return false;
    }

    /** Adds or removes id; answers whether it is in the list afterwards. */
    private static boolean toggle(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i) == id) { ids.remove(i); return false; }
        }
        ids.put(id);
        return true;
    }

    private static JSONObject peer(StandInServer s, StandInServer.Request r) {
        JSONObject other = s.user(r.num("user_id"));
        if (other == null || other.optBoolean("deleted") || other == r.user) throw new StandInServer.Refusal("用户不存在");
        return other;
    }

    private static JSONObject friend(StandInServer s, StandInServer.Request r) throws Exception {
        JSONObject other = peer(s, r);
        if (!has(r.user.getJSONArray("following"), other.optInt("id")) || !has(other.getJSONArray("following"), r.user.optInt("id"))) {
            throw new StandInServer.Refusal("只能与互关好友进行转赠");
        }
        return other;
    }

    /** Messages between a and b that a has not deleted, oldest first. */
    private static List<JSONObject> between(StandInServer s, JSONObject a, JSONObject b) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : rows(s, "messages")) {
            int from = message.optInt("sender_id"), to = message.optInt("receiver_id");
            boolean pair = from == a.optInt("id") && to == b.optInt("id") || from == b.optInt("id") && to == a.optInt("id");
            if (pair && !has(message.getJSONArray("hidden_for"), a.optInt("id"))) messages.add(message);
        }
        return messages;
    }

    private static String preview(JSONObject message) {
        return message.optString("content").length() > 0 ? message.optString("content") : "[附件]";
    }

    /** Balances live on the user as {"points", "gold", "silver"}, shared with the wallet's calls. */
    private static JSONObject balances(JSONObject user) throws Exception {
        if (user.optJSONObject("balances") == null) user.put("balances", new JSONObject().put("points", 0).put("gold", 0).put("silver", 0));
        return user.getJSONObject("balances");
    }

    private static String label(String currency) {
        return "points".equals(currency) ? "鬼钱" : "gold".equals(currency) ? "黄金" : "silver".equals(currency) ? "白银" : "";
    }

    /** Points are whole; gold and silver have two decimals. */
    private static double scale(String currency) {
        return "points".equals(currency) ? 1 : 100;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String amount(double value, String currency) {
        return "points".equals(currency) ? String.valueOf(Math.round(value)) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String now() {
        return date(System.currentTimeMillis());
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(millis));
    }
}
