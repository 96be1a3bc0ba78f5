// STAND-IN: the forum server's card battle. native_card_battle_state and native_card_battle_action over
// HTTP, and the same commands over a WebSocket (Java-WebSocket's server on 127.0.0.1, a free port, named to
// the app in the system property "ly.battle.ws"; the messages are BattleWebSocketClient's). A small catalog,
// a starter deck per user, matchmaking, friend rooms, and a match with just enough rules to move: a played
// card leaves the hand, an attack lowers hp, end_turn passes the turn, concede ends the match. A seed user
// with no client (no socket, no battle call for 5 s) is the opponent who joins too: it joins a queue that
// waited 2 s, accepts invites, confirms, picks its deck and ends its turns.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class BattleStandIn {
    private static final int DECK_SIZE = 38;
    private static final int COPY_LIMIT = 4;
    // key, name, kind, cost, attack, defense, rarity. The starter deck: four of each of the first nine, two of the last.
    private static final String[][] CARDS = {
        {"wandering_soul", "游荡魂", "unit", "1", "1", "2", "游魂"},
        {"paper_servant", "纸扎仆从", "unit", "1", "2", "1", "游魂"},
        {"lantern_keeper", "提灯人", "unit", "2", "2", "3", "游魂"},
        {"well_maiden", "井中女", "unit", "3", "3", "3", "厉鬼"},
        {"night_watchman", "守夜人", "unit", "3", "2", "5", "厉鬼"},
        {"coffin_bearer", "抬棺人", "unit", "4", "4", "4", "厉鬼"},
        {"headless_general", "无头将军", "unit", "5", "5", "5", "煞鬼"},
        {"ancestral_tablet", "祖宗牌位", "effect", "1", "0", "0", "道具"},
        {"incense_burst", "香火爆燃", "effect", "2", "0", "0", "道具"},
        {"ghost_bride", "鬼新娘", "unit", "6", "6", "6", "阎王"},
    };
    private static BattleStandIn running;

    private final StandInServer s;
    private final JSONObject catalog = new JSONObject();
    private final Map<Integer, JSONArray> decks = new HashMap<>();
    // Queued user id -> since when (ms).
    private final Map<Integer, Long> queue = new LinkedHashMap<>();
    private final List<JSONObject> matches = new ArrayList<>();
    private final List<JSONObject> invites = new ArrayList<>();
    private final Map<Integer, Long> seen = new HashMap<>();
    private final Socket socket = new Socket();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "battle-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private int nextId = 1;

    /** A game action on an older version than the match's. */
    private static final class Stale extends RuntimeException { }

    private BattleStandIn(StandInServer s) throws Exception {
        this.s = s;
        for (String[] c : CARDS) {
            catalog.put(c[0], new JSONObject().put("key", c[0]).put("name", c[1]).put("kind", c[2]).put("cost", Integer.parseInt(c[3]))
                    .put("attack", Integer.parseInt(c[4])).put("defense", Integer.parseInt(c[5])).put("rarity", c[6])
                    .put("copy_limit", COPY_LIMIT).put("owned_quantity", COPY_LIMIT)
                    .put("summary", "unit".equals(c[2]) ? "部署后下回合起可推进与攻击。" : "打出后进入弃牌堆。"));
        }
        socket.setDaemon(true);
        socket.setReuseAddr(true);
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("battle socket did not start");
        System.setProperty("ly.battle.ws", "ws://127.0.0.1:" + socket.getPort() + "/card-battle-ws");
        ticker.scheduleWithFixedDelay(this::tick, 500, 500, TimeUnit.MILLISECONDS);
    }

    static void register(StandInServer s) {
        // A stand-in started again (each test starts one) replaces the last one's socket.
        if (running != null) running.stop();
        try {
            running = new BattleStandIn(s);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        BattleStandIn battle = running;
        s.on("native_card_battle_state", true, r -> battle.answer(r.user, "refresh", r.fields, null));
        s.on("native_card_battle_action", true, r -> battle.answer(r.user, r.get("command"), r.fields, null));
    }

    private void stop() {
        ticker.shutdownNow();
        try { socket.stop(1000); } catch (InterruptedException ignored) { }
    }

    /** One command from a signed-in user, under the state's lock; others' sockets hear what changed. */
    private JSONObject answer(JSONObject user, String command, Map<String, String> f, WebSocket from) throws Exception {
        synchronized (s.db) {
            int me = user.optInt("id");
            seen.put(me, System.currentTimeMillis());
            String message;
            try {
                message = act(me, command, f);
            } catch (StandInServer.Refusal refusal) {
                return new JSONObject().put("ok", false).put("message", refusal.getMessage()).put("code", "");
            } catch (Stale stale) {
                return new JSONObject().put("ok", false).put("message", "对局已更新，请刷新后再操作").put("code", "STALE_VERSION");
            }
            if (!command.matches("refresh|poll|lobby|friends")) push(from);
            return feature(me, "1".equals(f.get("need_catalog")), message);
        }
    }

    private String act(int me, String command, Map<String, String> f) throws Exception {
        switch (command) {
            case "refresh": case "poll": case "lobby": case "friends":
                return "已同步";
            case "queue_join": {
                if (busy(me)) throw new StandInServer.Refusal("你已在对局或邀请中");
                Integer other = null;
                for (int id : queue.keySet()) if (id != me) other = id;
                if (other == null) {
                    queue.put(me, System.currentTimeMillis());
                    return "正在匹配";
                }
                queue.remove(other);
                create(other, me, "confirm");
                return "匹配成功";
            }
            case "queue_leave":
                queue.remove(me);
                return "已取消匹配";
            case "confirm_match": {
                JSONObject m = match(me, f, "confirm");
                seat(m, me).put("confirmed", true);
                if (seat(m, other(m, me)).optBoolean("confirmed")) {
                    m.put("status", "deck_select").put("deck_select_deadline", now() + 60);
                }
                bump(m);
                return "已确认";
            }
            case "select_deck": {
                JSONObject m = match(me, f, "deck_select");
                JSONObject deck = deck(me, num(f, "deck_id"), 0);
                if (deck == null || !deck.optBoolean("valid")) throw new StandInServer.Refusal("请选择一套合法的 38 张卡组");
                seat(m, me).put("selected", true).put("deck_id", deck.optInt("id"));
                if (seat(m, other(m, me)).optBoolean("selected")) begin(m);
                bump(m);
                return "已选择卡组";
            }
            case "save_deck": {
                JSONObject deck = deck(me, 0, num(f, "slot"));
                if (deck == null) throw new StandInServer.Refusal("卡组不存在");
                JSONArray cards;
                try { cards = new JSONArray(f.getOrDefault("cards_json", "[]")); } catch (Exception e) { throw new StandInServer.Refusal("卡组数据无效"); }
                checked(deck.put("name", f.getOrDefault("name", "").trim()).put("cards", cards));
                return deck.optBoolean("valid") ? "卡组已保存" : "卡组已保存，" + deck.optString("message");
            }
            case "repair_deck": {
                JSONObject deck = deck(me, 0, num(f, "slot"));
                if (deck == null) throw new StandInServer.Refusal("卡组不存在");
                checked(deck.put("cards", repaired(deck.optJSONArray("cards"))));
                return "卡组已修复";
            }
            case "room_invite": {
                int friend = 0;
                JSONArray mutual = friends(me);
                for (int i = 0; i < mutual.length(); i++) if (mutual.getJSONObject(i).optInt("id") == num(f, "friend_id")) friend = num(f, "friend_id");
                if (friend == 0) throw new StandInServer.Refusal("只能邀请互关好友");
                if (busy(me) || busy(friend)) throw new StandInServer.Refusal("对方或你正在对局中");
                queue.remove(me);
                int id = nextId++;
                invites.add(new JSONObject().put("id", id).put("token", "inv" + id + "-" + s.random.nextInt(1000000))
                        .put("inviter", person(me)).put("invitee", person(friend)).put("created", System.currentTimeMillis()));
                return "邀请已发送";
            }
            case "invite_accept": case "invite_decline": case "invite_cancel": {
                JSONObject invite = null;
                for (JSONObject each : invites) if (each.optString("token").equals(f.get("token"))) invite = each;
                String side = "invite_cancel".equals(command) ? "inviter" : "invitee";
                if (invite == null || invite.getJSONObject(side).optInt("id") != me) throw new StandInServer.Refusal("邀请已失效");
                invites.remove(invite);
                if (!"invite_accept".equals(command)) return "invite_cancel".equals(command) ? "邀请已取消" : "已拒绝邀请";
                // A friend room skips the confirmation: both have already agreed.
                create(invite.getJSONObject("inviter").optInt("id"), me, "deck_select");
                return "已接受邀请";
            }
            case "game_action":
                return game(me, f);
            default:
                throw new StandInServer.Refusal("未知操作：" + command);
        }
    }

    private String game(int me, Map<String, String> f) throws Exception {
        JSONObject m = latestMatch(me);
        if (m == null || m.optInt("id") != num(f, "match_id") || m.optJSONObject("state") == null) throw new StandInServer.Refusal("对局不存在");
        if (num(f, "version") != m.optInt("version")) throw new Stale();
        JSONObject state = m.getJSONObject("state");
        if (!"active".equals(state.optString("phase"))) throw new StandInServer.Refusal("对局已结束");
        String action = f.getOrDefault("game_action", "");
        JSONObject data;
        try { data = new JSONObject(f.getOrDefault("data_json", "{}")); } catch (Exception e) { data = new JSONObject(); }
        JSONObject mine = player(state, me);
        JSONObject enemy = player(state, other(m, me));
        if (!action.matches("concede|emote") && state.optInt("turn_user_id") != me) throw new StandInServer.Refusal("还没轮到你行动");
        String name = mine.optString("name");
        switch (action) {
            case "play": {
                JSONObject card = take(mine.getJSONArray("hand"), data.optString("card_uid"));
                if (card == null) throw new StandInServer.Refusal("手牌中没有这张卡");
                JSONObject definition = catalog.getJSONObject(card.optString("key"));
                if ("unit".equals(definition.optString("kind"))) {
                    mine.getJSONArray("support").put(card.put("attack", definition.optInt("attack")).put("defense", definition.optInt("defense"))
                            .put("controller_id", me).put("entered_turn", state.optInt("turn")).put("attacks_this_turn", 0).put("statuses", new JSONArray()));
                } else {
                    mine.getJSONArray("discard").put(card);
                }
                log(state, name + " 打出了「" + definition.optString("name") + "」");
                break;
            }
            case "move": {
                JSONObject unit = take(mine.getJSONArray("support"), data.optString("unit_uid"));
                if (unit == null) throw new StandInServer.Refusal("该单位不能推进");
                state.getJSONArray("frontline").put(unit.put("moved_turn", state.optInt("turn")));
                log(state, name + " 将「" + cardName(unit) + "」推进到前线");
                break;
            }
            case "attack": {
                JSONObject attacker = unit(state, data.optString("unit_uid"), me);
                if (attacker == null) throw new StandInServer.Refusal("该单位当前不能攻击");
                attacker.put("attacks_this_turn", attacker.optInt("attacks_this_turn") + 1);
                String target = data.optString("target");
                if (target.equals("hq:" + enemy.optInt("user_id"))) {
                    JSONObject hq = enemy.getJSONObject("hq");
                    hq.put("hp", Math.max(0, hq.optInt("hp") - attacker.optInt("attack")));
                    log(state, "「" + cardName(attacker) + "」攻击了 " + enemy.optString("name") + " 的总部");
                    if (hq.optInt("hp") == 0) finish(m, me);
                } else {
                    JSONObject victim = unit(state, target, enemy.optInt("user_id"));
                    if (victim == null) throw new StandInServer.Refusal("该目标当前不可攻击");
                    victim.put("defense", victim.optInt("defense") - attacker.optInt("attack"));
                    log(state, "「" + cardName(attacker) + "」攻击了「" + cardName(victim) + "」");
                    if (victim.optInt("defense") <= 0) {
                        take(enemy.getJSONArray("support"), target);
                        take(state.getJSONArray("frontline"), target);
                        enemy.getJSONArray("discard").put(victim);
                    }
                }
                break;
            }
            case "end_turn":
                passTurn(m);
                break;
            case "concede":
                log(state, name + " 投降");
                finish(m, enemy.optInt("user_id"));
                break;
            case "emote":
                state.put("emote", new JSONObject().put("id", data.optString("id", "emote_1")).put("user_id", me)
                        .put("expires_at_ms", System.currentTimeMillis() + 2400));
                break;
            default:
                throw new StandInServer.Refusal("未知操作");
        }
        bump(m);
        return "已同步";
    }

    /** The seed users with no client: time-driven steps, pushed to the sockets when anything moved. */
    private void tick() {
        try {
            synchronized (s.db) {
                long now = System.currentTimeMillis();
                boolean moved = false;
                for (Map.Entry<Integer, Long> waiting : new ArrayList<>(queue.entrySet())) {
                    JSONObject bot = now - waiting.getValue() < 2000 ? null : freeUser(waiting.getKey());
                    if (bot != null) moved |= bot(bot.optInt("id"), "queue_join");
                }
                for (JSONObject invite : new ArrayList<>(invites)) {
                    int invitee = invite.getJSONObject("invitee").optInt("id");
                    if (!present(invitee) && now - invite.optLong("created") >= 1500) moved |= bot(invitee, "invite_accept", "token", invite.optString("token"));
                }
                for (JSONObject m : new ArrayList<>(matches)) {
                    for (String side : new String[]{"player_one", "player_two"}) {
                        JSONObject seat = m.getJSONObject(side);
                        int id = seat.optInt("id");
                        JSONObject state = m.optJSONObject("state");
                        if (present(id)) continue;
                        if ("confirm".equals(m.optString("status")) && !seat.optBoolean("confirmed")) {
                            moved |= bot(id, "confirm_match", "match_id", m.optString("id"));
                        } else if ("deck_select".equals(m.optString("status")) && !seat.optBoolean("selected")) {
                            moved |= bot(id, "select_deck", "match_id", m.optString("id"), "deck_id", String.valueOf(id * 10 + 1));
                        } else if (state != null && "active".equals(state.optString("phase")) && state.optInt("turn_user_id") == id
                                && now - state.optLong("turn_started") >= 1500) {
                            moved |= bot(id, "game_action", "match_id", m.optString("id"), "version", m.optString("version"), "game_action", "end_turn");
                        }
                    }
                }
                if (moved) push(null);
            }
        } catch (Throwable e) {
            System.out.println("[stand-in] battle tick: " + e);
        }
    }

    private boolean bot(int id, String command, String... pairs) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) fields.put(pairs[i], pairs[i + 1]);
        try {
            act(id, command, fields);
            return true;
        } catch (StandInServer.Refusal | Stale e) {
            return false;
        }
    }

    // ---- what the page reads ----

    private JSONObject feature(int me, boolean withCatalog, String message) throws Exception {
        JSONObject lobby = new JSONObject().put("stage", "idle");
        JSONObject m = latestMatch(me);
        JSONObject invite = null;
        for (JSONObject each : invites) if (each.getJSONObject("inviter").optInt("id") == me || each.getJSONObject("invitee").optInt("id") == me) invite = each;
        if (m != null) {
            lobby.put("stage", "match").put("match", view(m, me));
        } else if (invite != null) {
            lobby.put("stage", "invite").put("invite", new JSONObject(invite.toString())
                    .put("role", invite.getJSONObject("inviter").optInt("id") == me ? "inviter" : "invitee"));
        } else if (queue.containsKey(me)) {
            JSONArray candidates = new JSONArray();
            for (JSONObject user : users()) if (user.optInt("id") != me) candidates.put(person(user.optInt("id")));
            lobby.put("stage", "queue").put("candidates", candidates);
        }
        JSONObject answer = StandInServer.ok("message", message, "user_id", me, "server_now", now(), "lobby", lobby,
                "decks", decks(me), "friends", friends(me), "profile", person(me));
        return withCatalog ? answer.put("catalog", catalog) : answer;
    }

    /** The match as one player sees it: the other's hand and both draw piles hidden. */
    private static JSONObject view(JSONObject m, int me) throws Exception {
        JSONObject copy = new JSONObject(m.toString());
        JSONObject one = copy.getJSONObject("player_one");
        copy.put("viewer_confirmed", (one.optInt("id") == me ? one : copy.getJSONObject("player_two")).optBoolean("confirmed"));
        JSONArray players = copy.optJSONObject("state") == null ? new JSONArray() : copy.getJSONObject("state").getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            player.put("deck_count", player.getJSONArray("deck").length()).remove("deck");
            if (player.optInt("user_id") != me) player.put("hand_count", player.getJSONArray("hand").length()).put("hand", new JSONArray());
        }
        return copy;
    }

    private JSONArray decks(int me) throws Exception {
        JSONArray list = decks.get(me);
        if (list == null) {
            list = new JSONArray();
            for (int slot = 1; slot <= 3; slot++) {
                list.put(checked(new JSONObject().put("id", me * 10 + slot).put("slot_no", slot).put("name", slot == 1 ? "入门卡组" : "")
                        .put("cards", slot == 1 ? repaired(new JSONArray()) : new JSONArray())));
            }
            decks.put(me, list);
        }
        return list;
    }

    /** By id, or by slot when id is 0. */
    private JSONObject deck(int me, int id, int slot) throws Exception {
        JSONArray list = decks(me);
        for (int i = 0; i < list.length(); i++) {
            JSONObject deck = list.getJSONObject(i);
            if (id > 0 ? deck.optInt("id") == id : deck.optInt("slot_no") == slot) return deck;
        }
        return null;
    }

    private JSONObject checked(JSONObject deck) throws Exception {
        JSONArray cards = deck.getJSONArray("cards");
        Map<String, Integer> counts = new HashMap<>();
        boolean fits = cards.length() == DECK_SIZE;
        for (int i = 0; i < cards.length(); i++) fits &= catalog.has(cards.optString(i)) && counts.merge(cards.optString(i), 1, Integer::sum) <= COPY_LIMIT;
        return deck.put("valid", fits).put("message", fits ? "" : "需要 " + DECK_SIZE + " 张可用卡牌，每种至多 " + COPY_LIMIT + " 张（当前 " + cards.length() + " 张）");
    }

    /** Keeps the known cards within the limits, then fills up to 38 in catalog order. */
    private JSONArray repaired(JSONArray cards) {
        JSONArray out = new JSONArray();
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; cards != null && i < cards.length(); i++) {
            String key = cards.optString(i);
            if (out.length() < DECK_SIZE && catalog.has(key) && counts.merge(key, 1, Integer::sum) <= COPY_LIMIT) out.put(key);
        }
        for (String[] card : CARDS) {
            while (out.length() < DECK_SIZE && counts.merge(card[0], 1, Integer::sum) <= COPY_LIMIT) out.put(card[0]);
        }
        return out;
    }

    private JSONArray friends(int me) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray following = s.user(me).optJSONArray("following");
        for (int i = 0; following != null && i < following.length(); i++) {
            JSONObject other = s.user(following.optInt(i));
            JSONArray back = other == null ? null : other.optJSONArray("following");
            for (int j = 0; back != null && j < back.length(); j++) if (back.optInt(j) == me && !other.optBoolean("deleted")) out.put(person(other.optInt("id")));
        }
        return out;
    }

    private JSONObject person(int id) throws Exception {
        JSONObject user = s.user(id);
        return new JSONObject().put("id", id).put("name", user.optString("username")).putOpt("avatar", user.optString("avatar", null));
    }

    // ---- matches ----

    private void create(int one, int two, String status) throws Exception {
        matches.add(new JSONObject().put("id", nextId++).put("status", status).put("version", 1)
                .put("confirm_deadline", now() + 30).put("deck_select_deadline", now() + 60)
                .put("player_one", person(one).put("confirmed", false).put("selected", false))
                .put("player_two", person(two).put("confirmed", false).put("selected", false)));
    }

    private void begin(JSONObject m) throws Exception {
        JSONArray players = new JSONArray();
        for (String side : new String[]{"player_one", "player_two"}) {
            JSONObject seat = m.getJSONObject(side);
            List<String> pile = new ArrayList<>();
            JSONArray cards = deck(seat.optInt("id"), seat.optInt("deck_id"), 0).getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) pile.add(cards.optString(i));
            Collections.shuffle(pile, s.random);
            JSONObject player = new JSONObject().put("user_id", seat.optInt("id")).put("name", seat.optString("name")).putOpt("avatar", seat.optString("avatar", null))
                    .put("deck", new JSONArray(pile)).put("hand", new JSONArray()).put("support", new JSONArray()).put("discard", new JSONArray())
                    .put("hq", new JSONObject().put("hp", 30).put("defense", 0));
            for (int i = 0; i < 5; i++) draw(player);
            players.put(player);
        }
        JSONObject state = new JSONObject().put("turn", 0).put("players", players).put("frontline", new JSONArray())
                .put("log", new JSONArray()).put("phase", "active");
        m.put("status", "active").put("state", state);
        log(state, "对局开始");
        passTurn(m);
    }

    /** Turn 1 goes to player one; then the other player's turn, with a card drawn. */
    private void passTurn(JSONObject m) throws Exception {
        JSONObject state = m.getJSONObject("state");
        int next = state.optInt("turn") == 0 ? m.getJSONObject("player_one").optInt("id") : other(m, state.optInt("turn_user_id"));
        state.put("turn", state.optInt("turn") + 1).put("turn_user_id", next).put("turn_deadline", now() + 60)
                .put("turn_started", System.currentTimeMillis());
        JSONArray players = state.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) resetAttacks(players.getJSONObject(i).getJSONArray("support"));
        resetAttacks(state.getJSONArray("frontline"));
        if (state.optInt("turn") > 1) draw(player(state, next));
        log(state, "第 " + state.optInt("turn") + " 回合：" + player(state, next).optString("name") + " 行动");
    }

    private void finish(JSONObject m, int winner) throws Exception {
        JSONObject state = m.getJSONObject("state");
        state.put("phase", "finished").put("winner_user_id", winner);
        m.put("status", "finished").put("finished_at", System.currentTimeMillis());
        log(state, player(state, winner).optString("name") + " 获胜");
    }

    private void draw(JSONObject player) throws Exception {
        JSONArray pile = player.getJSONArray("deck");
        if (pile.length() == 0) return;
        player.getJSONArray("hand").put(new JSONObject().put("uid", "c" + nextId++).put("key", pile.remove(0)).put("owner_id", player.optInt("user_id")));
    }

    /** The user's match: one still running, or one that ended in the last 15 s so its result can be seen. */
    private JSONObject latestMatch(int me) {
        for (int i = matches.size() - 1; i >= 0; i--) {
            JSONObject m = matches.get(i);
            if (m.optJSONObject("player_one").optInt("id") != me && m.optJSONObject("player_two").optInt("id") != me) continue;
            return !"finished".equals(m.optString("status")) || System.currentTimeMillis() - m.optLong("finished_at") < 15000 ? m : null;
        }
        return null;
    }

    private JSONObject match(int me, Map<String, String> f, String status) {
        JSONObject m = latestMatch(me);
        if (m == null || m.optInt("id") != num(f, "match_id")) throw new StandInServer.Refusal("对局已失效");
        if (!status.equals(m.optString("status"))) throw new StandInServer.Refusal("对局已进入下一阶段");
        return m;
    }

    private static JSONObject seat(JSONObject m, int id) {
        JSONObject one = m.optJSONObject("player_one");
        return one.optInt("id") == id ? one : m.optJSONObject("player_two");
    }

    private static int other(JSONObject m, int id) {
        int one = m.optJSONObject("player_one").optInt("id");
        return one == id ? m.optJSONObject("player_two").optInt("id") : one;
    }

    private static JSONObject player(JSONObject state, int id) {
        JSONArray players = state.optJSONArray("players");
        for (int i = 0; i < players.length(); i++) if (players.optJSONObject(i).optInt("user_id") == id) return players.optJSONObject(i);
        throw new StandInServer.Refusal("玩家不在对局中");
    }

    /** A unit of the controller's, on its support row or the shared frontline. */
    private static JSONObject unit(JSONObject state, String uid, int controller) {
        List<JSONArray> rows = new ArrayList<>();
        rows.add(player(state, controller).optJSONArray("support"));
        rows.add(state.optJSONArray("frontline"));
        for (JSONArray row : rows) {
            for (int i = 0; i < row.length(); i++) {
                JSONObject unit = row.optJSONObject(i);
                if (unit.optString("uid").equals(uid) && unit.optInt("controller_id") == controller) return unit;
            }
        }
        return null;
    }

    private static JSONObject take(JSONArray list, String uid) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString("uid").equals(uid)) return (JSONObject) list.remove(i);
        }
        return null;
    }

    private static void resetAttacks(JSONArray units) throws Exception {
        for (int i = 0; i < units.length(); i++) units.optJSONObject(i).put("attacks_this_turn", 0);
    }

    private static void bump(JSONObject m) throws Exception {
        m.put("version", m.optInt("version") + 1);
    }

    private static void log(JSONObject state, String text) throws Exception {
        JSONArray log = state.optJSONArray("log");
        log.put(new JSONObject().put("text", text));
        if (log.length() > 20) log.remove(0);
    }

    private String cardName(JSONObject card) {
        return catalog.optJSONObject(card.optString("key")).optString("name");
    }

    private boolean busy(int id) {
        if (latestMatch(id) != null) return true;
        for (JSONObject invite : invites) {
            if (invite.optJSONObject("inviter").optInt("id") == id || invite.optJSONObject("invitee").optInt("id") == id) return true;
        }
        return false;
    }

    /** A user with a socket open, or a battle call in the last 5 s, plays for themselves. */
    private boolean present(int id) {
        for (WebSocket conn : socket.getConnections()) if (Integer.valueOf(id).equals(conn.getAttachment()) && conn.isOpen()) return true;
        Long last = seen.get(id);
        return last != null && System.currentTimeMillis() - last < 5000;
    }

    private JSONObject freeUser(int except) {
        for (JSONObject user : users()) {
            int id = user.optInt("id");
            if (id != except && !user.optBoolean("is_admin") && !present(id) && !busy(id) && !queue.containsKey(id)) return user;
        }
        return null;
    }

    private List<JSONObject> users() {
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = s.db.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (!users.optJSONObject(i).optBoolean("deleted")) out.add(users.optJSONObject(i));
        return out;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int num(Map<String, String> f, String key) {
        try { return Integer.parseInt(f.getOrDefault(key, "").trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ---- the socket ----

    /** Sends each other signed-in socket its player's view (all of them after an HTTP command). */
    private void push(WebSocket except) {
        for (WebSocket conn : socket.getConnections()) {
            Integer id = conn.getAttachment();
            if (conn == except || id == null || !conn.isOpen()) continue;
            try {
                conn.send(new JSONObject().put("ok", true).put("command_response", false).put("feature", feature(id, false, "")).toString());
            } catch (Exception ignored) {
                // Closed meanwhile: it catches up when it reconnects.
            }
        }
    }

    private final class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override public void onStart() {
            started.countDown();
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            int id = sessionUser(handshake.getFieldValue("Cookie"));
            if (id > 0) conn.setAttachment(id);
            else conn.close(1008, "请先登录");
        }

        @Override public void onMessage(WebSocket conn, String text) {
            Integer me = conn.getAttachment();
            if (me == null) return;
            try {
                JSONObject message = new JSONObject(text);
                Map<String, String> fields = new HashMap<>();
                JSONObject given = message.optJSONObject("fields");
                for (Iterator<String> keys = given == null ? Collections.emptyIterator() : given.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, given.optString(key));
                }
                JSONObject answer = answer(s.user(me), message.optString("command"), fields, conn);
                JSONObject reply = new JSONObject().put("ok", answer.optBoolean("ok")).put("command_response", true)
                        .put("request_id", message.optString("request_id")).put("message", answer.optString("message"));
                if (answer.optBoolean("ok")) reply.put("feature", answer);
                else reply.put("code", answer.optString("code"));
                conn.send(reply.toString());
            } catch (Exception e) {
                conn.send("{\"ok\":false,\"command_response\":true,\"message\":\"接口异常，请稍后重试\",\"code\":\"\"}");
            }
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        @Override public void onError(WebSocket conn, Exception e) { }

        /** Whose session the handshake's cookie holds, asked of the stand-in's own "session" call (the sessions are StandInServer's). */
        private int sessionUser(String cookie) {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(s.url() + "mobile_api.php").openConnection();
                http.setDoOutput(true);
                http.setRequestProperty("Cookie", cookie == null ? "" : cookie);
                http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
                try (OutputStream out = http.getOutputStream()) {
                    out.write("--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nsession\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = http.getInputStream()) {
                    JSONObject answer = new JSONObject(new String(StandInServer.readAll(in), StandardCharsets.UTF_8));
                    return answer.optBoolean("logged_in") ? answer.optInt("user_id") : 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
