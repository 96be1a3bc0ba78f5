// STAND-IN: the forum server's cards, wallet and tasks, assets, market and bank, city, identity
// wheel, roulette and spirit cleaning calls. Each answer is computed from the request and the
// state in seed.json, with no game rules beyond moving balances, cards and counters.
//
// Owned cards are the rows of the shared "user_cards" table ({id (user card id), user_id, card_id,
// name, rarity, image, count, staked}, also read by the friend card transfers), plus skin_id once a
// skin is equipped. On each user: "balances" {points, gold, silver} (shared with the red packet and
// transfer calls), "skins" [skin ids], "shards", "card_tickets" {regular, limited}, "card_pity"
// {s, s_plus, limited}, and one object per game ("tasks", "assets", "bank", "city", ...).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class EconomyStandIn {
    private static final String[] GRADES = {"C", "B", "A", "S", "S+", "SS", "X"};
    private static final String STALE = "页面已过期，请刷新后重试";

    private final StandInServer s;
    private final JSONObject db;
    // The token each user's page last received, per page ("12:cards"); an older one is refused.
    private final Map<String, String> tokens = new HashMap<>();
    // Identity spins already answered, by request token, so a retried request is charged once.
    private final Map<String, JSONObject> spins = new HashMap<>();

    private EconomyStandIn(StandInServer s) {
        this.s = s;
        this.db = s.db;
    }

    static void register(StandInServer s) {
        // Card and skin pictures (one plain colour a rarity, one for skins) are named in seed.json and
        // stored here, so their URLs point at this server.
        Map<String, String> stored = new HashMap<>();
        try {
            for (String table : new String[]{"card_catalog", "user_cards", "card_skins"}) {
                for (int i = 0; i < s.db.getJSONArray(table).length(); i++) {
                    JSONObject row = s.db.getJSONArray(table).getJSONObject(i);
                    String name = row.getString("image");
                    if (!stored.containsKey(name)) {
                        try (InputStream picture = StandInServer.class.getResourceAsStream(name)) {
                            stored.put(name, s.store(name, "image/png", StandInServer.readAll(picture)));
                        }
                    }
                    row.put("image", stored.get(name));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json: " + e);
        }
        EconomyStandIn economy = new EconomyStandIn(s);
        s.on("card_state", true, economy::cardState);
        s.on("card_draw", true, economy::draw);
        s.on("card_ticket_exchange", true, economy::ticketExchange);
        s.on("card_decompose_state", true, r -> economy.decomposeState(r.user));
        s.on("card_decompose", true, economy::decompose);
        s.on("card_equip_skin", true, economy::equipSkin);
        s.on("synthesis_state", true, r -> economy.synthesisState(r.user, economy.issue(r.user, "synthesis")));
        s.on("synthesize", true, economy::synthesize);
        s.on("skin_shop_state", true, economy::skinShop);
        s.on("skin_exchange", true, economy::skinExchange);
        s.on("shard_shop_state", true, economy::shardShop);
        s.on("shard_exchange", true, economy::shardExchange);
        s.on("scratch_state", true, economy::scratchState);
        s.on("scratch_buy", true, economy::scratchBuy);
        s.on("wallet_state", true, r -> economy.wallet(r.user));
        s.on("wallet_exchange", true, economy::walletExchange);
        s.on("bind_invite_code", true, economy::bindInvite);
        s.on("task_state", true, r -> economy.tasks(r.user));
        s.on("task_claim", true, economy::taskClaim);
        s.on("asset_section", true, r -> economy.section(r.user, r.get("section")));
        s.on("asset_action", true, economy::assetAction);
        s.on("market_create", true, economy::marketCreate);
        s.on("city_action", true, economy::city);
        s.on("identity_state", true, economy::identityState);
        s.on("identity_spin", true, economy::identitySpin);
        s.on("roulette_state", true, economy::rouletteState);
        s.on("roulette_bet", true, economy::rouletteBet);
        s.on("roulette_leaderboards", true, r -> StandInServer.ok("leaderboards", economy.leaderboards(),
                "balance", (long) balance(r.user, "points"), "streak", economy.game(r.user, "roulette").optInt("streak")));
        s.on("cleaning_state", true, r -> economy.cleaning(r.user, ""));
        s.on("cleaning_action", true, economy::cleaningAction);
    }

    // ---- tokens, balances, cards ----

    private String issue(JSONObject user, String page) {
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        tokens.put(user.optInt("id") + ":" + page, token);
        return token;
    }

    private String check(JSONObject user, String page, String token) {
        String current = tokens.get(user.optInt("id") + ":" + page);
        if (current == null || !current.equals(token)) throw new StandInServer.Refusal(STALE);
        return current;
    }

    static JSONObject balances(JSONObject user) throws Exception {
        JSONObject balances = user.optJSONObject("balances");
        if (balances == null) user.put("balances", balances = new JSONObject().put("points", 0).put("gold", 0).put("silver", 0));
        return balances;
    }

    static double balance(JSONObject user, String code) throws Exception {
        return balances(user).optDouble(code, 0);
    }

    private JSONObject currency(String code) {
        JSONArray list = db.optJSONArray("currencies");
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("code").equals(code)) return list.optJSONObject(i);
        throw new StandInServer.Refusal("货币不存在");
    }

    /** Takes amount from a balance, refusing a shortfall; the change is kept in the wallet records. */
    void pay(JSONObject user, String code, double amount, String label) throws Exception {
        if (amount <= 0) return;
        if (balance(user, code) + 1e-9 < amount) throw new StandInServer.Refusal(currency(code).optString("label") + "不足");
        move(user, code, -amount, label);
    }

    void earn(JSONObject user, String code, double amount, String label) throws Exception {
        if (amount > 0) move(user, code, amount, label);
    }

    private void move(JSONObject user, String code, double amount, String label) throws Exception {
        double next = Math.round((balance(user, code) + amount) * 100) / 100.0;
        balances(user).put(code, "points".equals(code) ? (Object) Math.round(next) : (Object) next);
        JSONArray records = list(user, "wallet_records");
        records.put(new JSONObject().put("id", s.nextId(records)).put("code", code).put("currency", currency(code).optString("label"))
                .put("amount", plain(amount)).put("label", label).put("created_at", now()).put("positive", amount > 0));
    }

    private static String plain(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 100) / 100.0);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONArray list(JSONObject owner, String key) throws Exception {
        JSONArray list = owner.optJSONArray(key);
        if (list == null) owner.put(key, list = new JSONArray());
        return list;
    }

    /** The user's object for one game, created empty on first use. */
    private JSONObject game(JSONObject user, String key) throws Exception {
        JSONObject game = user.optJSONObject(key);
        if (game == null) user.put(key, game = new JSONObject());
        return game;
    }

    private static boolean has(JSONArray list, Object value) {
        for (int i = 0; list != null && i < list.length(); i++) if (String.valueOf(list.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    private static JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && String.valueOf(item.opt(key)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    private JSONObject card(int cardId) {
        JSONObject card = find(db.optJSONArray("card_catalog"), "id", cardId);
        if (card == null) throw new StandInServer.Refusal("卡牌不存在");
        return card;
    }

    private List<JSONObject> cardsOf(String rarity, String type) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray catalog = db.optJSONArray("card_catalog");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject card = catalog.optJSONObject(i);
            if ((rarity == null || rarity.equals(card.optString("rarity"))) && (type == null || type.equals(card.optString("type")))) out.add(card);
        }
        return out;
    }

    private <T> T pick(List<T> items) {
        return items.get(s.random.nextInt(items.size()));
    }

    private static int grade(String rarity) {
        for (int i = 0; i < GRADES.length; i++) if (GRADES[i].equalsIgnoreCase(rarity)) return i;
        return 0;
    }

    /** The user's rows of the shared "user_cards" table. */
    private List<JSONObject> rows(JSONObject user) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = db.optJSONArray("user_cards");
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optInt("user_id") == user.optInt("id")) rows.add(all.optJSONObject(i));
        return rows;
    }

    private JSONObject row(JSONObject user, int cardId) {
        for (JSONObject row : rows(user)) if (row.optInt("card_id") == cardId) return row;
        return null;
    }

    /** Adds copies to the user's row for the card, or a new row. */
    void giveCard(JSONObject user, int cardId, int quantity) throws Exception {
        JSONObject row = row(user, cardId), card = card(cardId);
        if (row != null) { row.put("count", row.optInt("count") + quantity); return; }
        JSONArray all = db.getJSONArray("user_cards");
        all.put(new JSONObject().put("id", s.nextId(all)).put("user_id", user.optInt("id")).put("card_id", cardId).put("name", card.optString("name"))
                .put("rarity", card.optString("rarity")).put("image", card.optString("image")).put("count", quantity).put("staked", 0));
    }

    /** Takes copies that are not staked; an emptied row leaves the table. */
    void takeCard(JSONObject row, int quantity) throws Exception {
        if (quantity <= 0 || quantity > row.optInt("count") - row.optInt("staked")) throw new StandInServer.Refusal("卡牌数量不足");
        row.put("count", row.optInt("count") - quantity);
        if (row.optInt("count") > 0) return;
        JSONArray all = db.getJSONArray("user_cards");
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i) == row) { all.remove(i); break; }
    }

    private JSONObject ownedRow(JSONObject user, int userCardId) {
        JSONObject row = find(db.optJSONArray("user_cards"), "id", userCardId);
        if (row == null || row.optInt("user_id") != user.optInt("id")) throw new StandInServer.Refusal("卡牌不存在或已不在卡册中");
        return row;
    }

    private int owned(JSONObject user, int cardId) {
        JSONObject row = row(user, cardId);
        return row == null ? 0 : row.optInt("count");
    }

    /** Copies that may be decomposed: all but one, and never a staked one. */
    private static int spare(JSONObject row) {
        return Math.max(0, row.optInt("count") - Math.max(1, row.optInt("staked")));
    }

    /** A card as Models.CardItem reads it; row is the user's copy, or null for a preview. */
    private JSONObject cardItem(JSONObject user, JSONObject card, JSONObject row) throws Exception {
        int quantity = row == null ? 0 : row.optInt("count");
        int shard = db.getJSONObject("shard_values").optInt(card.optString("rarity"));
        JSONArray skins = new JSONArray();
        JSONArray all = db.optJSONArray("card_skins");
        int equipped = row == null ? 0 : row.optInt("skin_id");
        String image = card.optString("image");
        for (int i = 0; i < all.length(); i++) {
            JSONObject skin = all.optJSONObject(i);
            if (skin.optInt("card_id") != card.optInt("id")) continue;
            skins.put(new JSONObject().put("id", skin.optInt("id")).put("name", skin.optString("name")).put("grade", skin.optString("grade"))
                    .put("image", skin.optString("image")).put("media_type", "image").put("equipped", skin.optInt("id") == equipped)
                    .put("owned", has(user.optJSONArray("skins"), skin.optInt("id"))));
            if (skin.optInt("id") == equipped) image = skin.optString("image");
        }
        return new JSONObject().put("id", card.optInt("id")).put("user_card_id", row == null ? 0 : row.optInt("id"))
                .put("name", card.optString("name")).put("rarity", card.optString("rarity")).put("type", card.optString("type"))
                .put("image", image).put("original_image", card.optString("image")).put("media_type", "image")
                .put("quantity", quantity).put("owned", quantity > 0).put("set_name", card.optString("set_name"))
                .put("skin_count", skins.length()).put("equipped_skin_id", equipped).put("skins", skins)
                .put("shard_value", shard).put("can_decompose", row != null && spare(row) > 0).put("max_decompose", row == null ? 0 : spare(row));
    }

    // ---- cards ----

    private JSONObject cardState(StandInServer.Request r) throws Exception {
        JSONObject regular = find(db.getJSONArray("card_pools"), "key", "regular");
        return cardCounters(r.user, StandInServer.ok("token", issue(r.user, "cards"), "selected_pool_key", "regular",
                "single_cost", regular.optInt("single_cost"), "multi_cost", regular.optInt("multi_cost"),
                "flip_speed", r.user.optInt("card_flip_speed", 480), "limited_ticket_gold_cost", db.optInt("limited_ticket_gold_cost"),
                "pools", pools(r.user)));
    }

    private JSONObject cardCounters(JSONObject user, JSONObject answer) throws Exception {
        JSONObject tickets = game(user, "card_tickets"), pity = pity(user);
        long points = (long) balance(user, "points");
        return answer.put("balance", points).put("balance_text", String.valueOf(points))
                .put("regular_tickets", tickets.optInt("regular")).put("limited_tickets", tickets.optInt("limited"))
                .put("s_remaining", pity.optInt("s")).put("s_plus_remaining", pity.optInt("s_plus")).put("limited_pity", pity.optInt("limited"));
    }

    private JSONObject pity(JSONObject user) throws Exception {
        JSONObject pity = game(user, "card_pity"), start = db.getJSONObject("card_pity");
        for (Iterator<String> keys = start.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!pity.has(key)) pity.put(key, start.optInt(key));
        }
        return pity;
    }

    private JSONArray pools(JSONObject user) throws Exception {
        JSONArray out = new JSONArray(), pools = db.getJSONArray("card_pools");
        JSONObject tickets = game(user, "card_tickets"), pity = pity(user);
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = new JSONObject(pools.getJSONObject(i).toString());
            boolean regular = "regular".equals(pool.optString("mode"));
            pool.remove("cards");
            out.put(pool.put("tickets", tickets.optInt(regular ? "regular" : "limited")).put("s_remaining", pity.optInt("s"))
                    .put("s_plus_remaining", pity.optInt("s_plus")).put("limited_pity", pity.optInt("limited")));
        }
        return out;
    }

    private JSONObject draw(StandInServer.Request r) throws Exception {
        check(r.user, "cards", r.get("token"));
        int times = r.num("times");
        if (times != 1 && times != 9) throw new StandInServer.Refusal("抽卡次数无效");
        JSONObject pool = find(db.getJSONArray("card_pools"), "key", r.get("pool_key"));
        if (pool == null || pool.optJSONArray("cards").length() == 0) throw new StandInServer.Refusal("卡池不存在");
        boolean regular = "regular".equals(pool.optString("mode"));
        JSONObject tickets = game(r.user, "card_tickets");
        String ticketKey = regular ? "regular" : "limited";
        int need = pool.optInt(times == 1 ? "single_ticket_need" : "multi_ticket_need", times);
        int cost = 0, usedTickets = 0;
        if (tickets.optInt(ticketKey) >= need) {
            usedTickets = need;
            tickets.put(ticketKey, tickets.optInt(ticketKey) - need);
        } else if (regular) {
            cost = pool.optInt(times == 1 ? "single_cost" : "multi_cost");
            pay(r.user, "points", cost, "抽卡 · " + pool.optString("name"));
        } else {
            throw new StandInServer.Refusal("限定券不足");
        }
        JSONArray drawn = new JSONArray();
        int best = 0;
        for (int i = 0; i < times; i++) {
            JSONObject card = card(pool.getJSONArray("cards").optInt(s.random.nextInt(pool.getJSONArray("cards").length())));
            giveCard(r.user, card.optInt("id"), 1);
            best = Math.max(best, grade(card.optString("rarity")));
            drawn.put(card);
        }
        JSONArray cards = new JSONArray();
        for (int i = 0; i < drawn.length(); i++) cards.put(cardItem(r.user, drawn.getJSONObject(i), row(r.user, drawn.getJSONObject(i).optInt("id"))));
        // Pity counters count down by the cards drawn and start over at their grade or at zero.
        JSONObject pity = pity(r.user), start = db.getJSONObject("card_pity");
        if (regular) {
            countDown(pity, start, "s", times, best >= grade("S"));
            countDown(pity, start, "s_plus", times, best >= grade("S+"));
        } else {
            countDown(pity, start, "limited", times, best >= grade("SS"));
        }
        JSONObject tasks = taskDay(r.user);
        tasks.put("draws", tasks.optInt("draws") + 1);
        return cardCounters(r.user, StandInServer.ok("token", issue(r.user, "cards"), "pool_key", pool.optString("key"), "cost", cost,
                "used_regular_tickets", regular ? usedTickets : 0, "used_limited_tickets", regular ? 0 : usedTickets, "cards", cards));
    }

    private static void countDown(JSONObject pity, JSONObject start, String key, int times, boolean hit) throws Exception {
        int next = pity.optInt(key) - times;
        pity.put(key, hit || next <= 0 ? start.optInt(key) : next);
    }

    private JSONObject ticketExchange(StandInServer.Request r) throws Exception {
        check(r.user, "cards", r.get("token"));
        int count = r.num("count");
        if (count <= 0 || count > 9999) throw new StandInServer.Refusal("数量需为 1–9999");
        pay(r.user, "gold", count * db.optInt("limited_ticket_gold_cost"), "兑换限定券");
        JSONObject tickets = game(r.user, "card_tickets");
        tickets.put("limited", tickets.optInt("limited") + count);
        return StandInServer.ok("limited_tickets", tickets.optInt("limited"), "message", "已兑换 " + count + " 张限定券");
    }

    private JSONObject decomposeState(JSONObject user) throws Exception {
        JSONArray cards = new JSONArray();
        for (JSONObject row : rows(user)) cards.put(cardItem(user, card(row.optInt("card_id")), row));
        return StandInServer.ok("token", issue(user, "decompose"), "shards", user.optInt("shards"), "cards", cards);
    }

    /** items is "userCardId:quantity,..."; every pick is checked before any copy is taken. */
    private JSONObject decompose(StandInServer.Request r) throws Exception {
        check(r.user, "decompose", r.get("token"));
        List<Object[]> picks = new ArrayList<>();
        int gain = 0, count = 0;
        for (String pair : r.get("items").split(",")) {
            String[] parts = pair.split(":");
            if (parts.length != 2) continue;
            JSONObject row = ownedRow(r.user, Integer.parseInt(parts[0].trim()));
            int quantity = Integer.parseInt(parts[1].trim());
            if (quantity <= 0 || quantity > spare(row)) throw new StandInServer.Refusal("分解数量超出可分解数量");
            picks.add(new Object[]{row, quantity});
            gain += quantity * db.getJSONObject("shard_values").optInt(card(row.optInt("card_id")).optString("rarity"));
            count += quantity;
        }
        if (picks.isEmpty()) throw new StandInServer.Refusal("请选择要分解的卡牌");
        for (Object[] pick : picks) takeCard((JSONObject) pick[0], (Integer) pick[1]);
        r.user.put("shards", r.user.optInt("shards") + gain);
        issue(r.user, "decompose");
        return StandInServer.ok("message", "分解完成，获得 " + gain + " 碎片", "shard_gain", gain, "card_count", count);
    }

    private JSONObject equipSkin(StandInServer.Request r) throws Exception {
        JSONObject skin = find(db.getJSONArray("card_skins"), "id", r.num("skin_id"));
        JSONObject row = row(r.user, r.num("card_id"));
        if (skin == null || skin.optInt("card_id") != r.num("card_id")) throw new StandInServer.Refusal("皮肤不存在");
        if (row == null) throw new StandInServer.Refusal("未拥有该卡牌");
        if (!has(r.user.optJSONArray("skins"), skin.optInt("id"))) throw new StandInServer.Refusal("未拥有该皮肤");
        row.put("skin_id", skin.optInt("id"));
        return StandInServer.ok("message", "已装配");
    }

    private JSONObject synthesisState(JSONObject user, String token) throws Exception {
        JSONArray recipes = new JSONArray(), seed = db.getJSONArray("recipes");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject recipe = seed.getJSONObject(i);
            JSONArray ingredients = new JSONArray(), needs = recipe.getJSONArray("ingredients");
            boolean ready = true;
            for (int k = 0; k < needs.length(); k++) {
                JSONObject need = needs.getJSONObject(k);
                int owned = owned(user, need.optInt("card_id"));
                ready &= owned >= need.optInt("quantity");
                ingredients.put(new JSONObject().put("card", cardItem(user, card(need.optInt("card_id")), row(user, need.optInt("card_id"))))
                        .put("quantity", need.optInt("quantity")).put("owned", owned));
            }
            recipes.put(new JSONObject().put("key", recipe.optString("key")).put("name", recipe.optString("name")).put("ready", ready)
                    .put("result", cardItem(user, card(recipe.optInt("result")), null)).put("ingredients", ingredients));
        }
        return StandInServer.ok("token", token, "recipes", recipes);
    }

    private JSONObject synthesize(StandInServer.Request r) throws Exception {
        String token = check(r.user, "synthesis", r.get("token"));
        JSONObject recipe = find(db.getJSONArray("recipes"), "key", r.get("recipe_key"));
        if (recipe == null) throw new StandInServer.Refusal("配方不存在");
        JSONArray needs = recipe.getJSONArray("ingredients");
        for (int k = 0; k < needs.length(); k++) {
            if (owned(r.user, needs.getJSONObject(k).optInt("card_id")) < needs.getJSONObject(k).optInt("quantity")) throw new StandInServer.Refusal("材料不足");
        }
        for (int k = 0; k < needs.length(); k++) {
            takeCard(row(r.user, needs.getJSONObject(k).optInt("card_id")), needs.getJSONObject(k).optInt("quantity"));
        }
        giveCard(r.user, recipe.optInt("result"), 1);
        return synthesisState(r.user, token).put("message", "合成成功：" + card(recipe.optInt("result")).optString("name"));
    }

    private JSONObject skinPreview(JSONObject user, JSONObject skin) throws Exception {
        return new JSONObject().put("id", skin.optInt("id")).put("card_id", skin.optInt("card_id")).put("name", skin.optString("name"))
                .put("card_name", card(skin.optInt("card_id")).optString("name")).put("grade", skin.optString("grade"))
                .put("image", skin.optString("image")).put("media_type", "image").put("owned", has(user.optJSONArray("skins"), skin.optInt("id")));
    }

    private JSONObject skinShop(StandInServer.Request r) throws Exception {
        JSONArray pools = new JSONArray(), seed = db.getJSONArray("skin_pools"), skins = db.getJSONArray("card_skins");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject pool = seed.getJSONObject(i);
            JSONArray previews = new JSONArray();
            int remaining = 0;
            for (int k = 0; k < skins.length(); k++) {
                if (!skins.getJSONObject(k).optString("grade").equals(pool.optString("grade"))) continue;
                JSONObject preview = skinPreview(r.user, skins.getJSONObject(k));
                if (!preview.optBoolean("owned")) remaining++;
                previews.put(preview);
            }
            pools.put(new JSONObject().put("grade", pool.optString("grade")).put("cost", pool.optInt("cost")).put("remaining", remaining).put("previews", previews));
        }
        return StandInServer.ok("token", issue(r.user, "skin_shop"), "shards", r.user.optInt("shards"), "pools", pools);
    }

    private void payShards(JSONObject user, int cost) throws Exception {
        if (user.optInt("shards") < cost) throw new StandInServer.Refusal("灵异碎片不足");
        user.put("shards", user.optInt("shards") - cost);
    }

    private JSONObject skinExchange(StandInServer.Request r) throws Exception {
        check(r.user, "skin_shop", r.get("token"));
        JSONObject pool = find(db.getJSONArray("skin_pools"), "grade", r.get("grade"));
        if (pool == null) throw new StandInServer.Refusal("皮肤档位不存在");
        List<JSONObject> left = new ArrayList<>();
        JSONArray skins = db.getJSONArray("card_skins");
        for (int k = 0; k < skins.length(); k++) {
            JSONObject skin = skins.getJSONObject(k);
            if (skin.optString("grade").equals(pool.optString("grade")) && !has(r.user.optJSONArray("skins"), skin.optInt("id"))) left.add(skin);
        }
        if (left.isEmpty()) throw new StandInServer.Refusal("该档位皮肤已全部拥有");
        payShards(r.user, pool.optInt("cost"));
        JSONObject skin = pick(left);
        list(r.user, "skins").put(skin.optInt("id"));
        return StandInServer.ok("message", "获得皮肤：" + skin.optString("name"), "shards", r.user.optInt("shards"), "skin", skinPreview(r.user, skin));
    }

    private JSONObject shardShop(StandInServer.Request r) throws Exception {
        JSONArray options = new JSONArray(), seed = db.getJSONArray("shard_options");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject option = new JSONObject(seed.getJSONObject(i).toString());
            JSONArray previews = new JSONArray();
            for (JSONObject card : cardsOf(option.optString("rarity"), null)) previews.put(cardItem(r.user, card, null));
            options.put(option.put("previews", previews));
        }
        return StandInServer.ok("token", issue(r.user, "shard_shop"), "shards", r.user.optInt("shards"), "options", options);
    }

    private JSONObject shardExchange(StandInServer.Request r) throws Exception {
        check(r.user, "shard_shop", r.get("token"));
        JSONObject option = find(db.getJSONArray("shard_options"), "key", r.get("option_key"));
        if (option == null) throw new StandInServer.Refusal("兑换项不存在");
        payShards(r.user, option.optInt("cost"));
        JSONObject card = pick(cardsOf(option.optString("rarity"), null));
        giveCard(r.user, card.optInt("id"), 1);
        return StandInServer.ok("message", "获得 " + card.optString("name"), "shards", r.user.optInt("shards"),
                "card", cardItem(r.user, card, row(r.user, card.optInt("id"))));
    }

    private JSONObject scratchCounters(JSONObject user, JSONObject answer) throws Exception {
        JSONObject scratch = game(user, "scratch"), seed = db.getJSONObject("scratch");
        double luck = scratch.optDouble("luck", 0), cap = seed.optDouble("luck_cap");
        return answer.put("luck", luck).put("luck_cap", cap).put("luck_percent", luck * 100 / cap).put("origin_hits", scratch.optInt("origin_hits"))
                .put("origin_level", Math.min(3, scratch.optInt("origin_hits"))).put("silver", balance(user, "silver"))
                .put("normal_cost", seed.optInt("normal_cost")).put("deluxe_cost", seed.optInt("deluxe_cost"));
    }

    private JSONObject scratchState(StandInServer.Request r) throws Exception {
        return scratchCounters(r.user, StandInServer.ok("token", issue(r.user, "scratch")));
    }

    /** Four cells, each a seed card or some silver; luck grows with each ticket up to its cap. */
    private JSONObject scratchBuy(StandInServer.Request r) throws Exception {
        check(r.user, "scratch", r.get("token"));
        String type = r.get("type");
        if (!"normal".equals(type) && !"deluxe".equals(type)) throw new StandInServer.Refusal("票种无效");
        JSONObject seed = db.getJSONObject("scratch"), scratch = game(r.user, "scratch");
        int cost = seed.optInt(type + "_cost");
        pay(r.user, "silver", cost, "normal".equals(type) ? "普通刮刮乐" : "豪华刮刮乐");
        JSONArray cells = new JSONArray(), catalog = db.getJSONArray("card_catalog");
        boolean sPlus = false;
        for (int i = 0; i < 4; i++) {
            if (s.random.nextBoolean()) {
                int amount = 1 + s.random.nextInt(cost);
                earn(r.user, "silver", amount, "刮刮乐奖励");
                cells.put(new JSONObject().put("kind", "currency").put("name", "白银").put("amount", amount).put("rarity", "C"));
            } else {
                JSONObject card = catalog.getJSONObject(s.random.nextInt(catalog.length()));
                giveCard(r.user, card.optInt("id"), 1);
                sPlus |= grade(card.optString("rarity")) >= grade("S+");
                cells.put(new JSONObject().put("kind", "card").put("id", card.optInt("id")).put("name", card.optString("name"))
                        .put("rarity", card.optString("rarity")).put("image", card.optString("image")).put("media_type", "image").put("type", card.optString("type")));
            }
        }
        scratch.put("luck", Math.min(seed.optDouble("luck_cap"), scratch.optDouble("luck", 0) + seed.optDouble(type + "_luck")));
        if (sPlus) scratch.put("origin_hits", scratch.optInt("origin_hits") + 1);
        return scratchCounters(r.user, StandInServer.ok("token", issue(r.user, "scratch"), "ticket_type", type, "s_plus_hit", sPlus, "cells", cells));
    }

    // ---- wallet and tasks ----

    private JSONObject wallet(JSONObject user) throws Exception {
        JSONArray balances = new JSONArray(), currencies = db.getJSONArray("currencies");
        for (int i = 0; i < currencies.length(); i++) {
            JSONObject c = currencies.getJSONObject(i);
            balances.put(new JSONObject().put("code", c.optString("code")).put("label", c.optString("label"))
                    .put("value", plain(balance(user, c.optString("code")))).put("rate", c.optDouble("rate")).put("decimals", c.optInt("decimals")));
        }
        JSONArray records = new JSONArray(), all = list(user, "wallet_records");
        for (int i = all.length() - 1; i >= 0 && records.length() < 30; i--) records.put(all.get(i));
        int invited = 0;
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).optInt("invited_by") == user.optInt("id")) invited++;
        return StandInServer.ok("balances", balances, "records", records, "gold_history", history("gold"), "silver_history", history("silver"),
                "invite_code", user.optString("invite_code"), "invite_link", s.url() + "register?invite=" + user.optString("invite_code"),
                "bound_invite_code", user.optString("bound_invite_code"), "invite_count", invited, "invite_reward", db.optInt("invite_reward"), "record_days", 7);
    }

    private JSONArray history(String code) throws Exception {
        JSONArray out = new JSONArray(), prices = currency(code).optJSONArray("history");
        for (int i = 0; i < prices.length(); i++) out.put(new JSONObject().put("price", prices.optDouble(i)).put("date", LocalDate.now().minusDays(prices.length() - 1 - i).toString()));
        return out;
    }

    /** Moves amount of from into to at the seed rates (in points), rounded down to to's decimals. */
    private JSONObject walletExchange(StandInServer.Request r) throws Exception {
        JSONObject from = currency(r.get("from")), to = currency(r.get("to"));
        double amount = r.dec("amount");
        if (from == to) throw new StandInServer.Refusal("请选择两种不同的货币");
        if (!(amount > 0)) throw new StandInServer.Refusal("请输入有效的兑换数量");
        double scale = Math.pow(10, to.optInt("decimals"));
        double got = Math.floor(amount * from.optDouble("rate") / to.optDouble("rate") * scale) / scale;
        if (got <= 0) throw new StandInServer.Refusal("兑换数量太少");
        pay(r.user, from.optString("code"), amount, "货币兑换");
        earn(r.user, to.optString("code"), got, "货币兑换");
        return StandInServer.ok("message", "已兑换 " + plain(got) + " " + to.optString("label"), "wallet", wallet(r.user));
    }

    private JSONObject bindInvite(StandInServer.Request r) throws Exception {
        if (r.user.optString("bound_invite_code").length() > 0) throw new StandInServer.Refusal("已填写过邀请码");
        JSONObject inviter = find(db.getJSONArray("users"), "invite_code", r.get("invite_code").trim().toUpperCase());
        if (inviter == null) throw new StandInServer.Refusal("邀请码不存在");
        if (inviter == r.user) throw new StandInServer.Refusal("不能填写自己的邀请码");
        r.user.put("bound_invite_code", inviter.optString("invite_code")).put("invited_by", inviter.optInt("id"));
        earn(inviter, "points", db.optInt("invite_reward"), "邀请奖励");
        return StandInServer.ok("message", "邀请码已绑定", "wallet", wallet(r.user));
    }

    /** Today's task log; a new day starts it over, keeping the sign-in streak. */
    private JSONObject taskDay(JSONObject user) throws Exception {
        JSONObject tasks = game(user, "tasks");
        String today = LocalDate.now().toString();
        if (!today.equals(tasks.optString("date"))) {
            JSONObject fresh = new JSONObject().put("date", today).put("streak", tasks.optInt("streak")).put("last_signin", tasks.optString("last_signin"));
            user.put("tasks", tasks = fresh);
        }
        return tasks;
    }

    private int activity(JSONObject user) throws Exception {
        JSONObject day = taskDay(user);
        JSONArray daily = db.getJSONObject("tasks").getJSONArray("daily");
        int total = 0;
        for (int i = 0; i < daily.length(); i++) if (taskDone(day, daily.getJSONObject(i))) total += daily.getJSONObject(i).optInt("activity");
        return total;
    }

    private static boolean taskDone(JSONObject day, JSONObject task) {
        return "signin".equals(task.optString("key")) ? day.optBoolean("signed") : day.optInt("draws") > 0;
    }

    private JSONObject tasks(JSONObject user) throws Exception {
        JSONObject seed = db.getJSONObject("tasks"), day = taskDay(user);
        JSONArray daily = new JSONArray(), activityRewards = new JSONArray(), newbie = new JSONArray();
        for (int i = 0; i < seed.getJSONArray("daily").length(); i++) {
            JSONObject task = new JSONObject(seed.getJSONArray("daily").getJSONObject(i).toString());
            boolean done = taskDone(day, task);
            daily.put(task.put("count", done ? 1 : 0).put("max", 1).put("done", done));
        }
        int activity = activity(user);
        for (int i = 0; i < seed.getJSONArray("activity_rewards").length(); i++) {
            JSONObject reward = new JSONObject(seed.getJSONArray("activity_rewards").getJSONObject(i).toString());
            boolean claimed = has(day.optJSONArray("activity_claimed"), reward.optInt("milestone"));
            activityRewards.put(reward.put("claimed", claimed).put("can_claim", !claimed && activity >= reward.optInt("milestone")));
        }
        JSONArray claimedDays = game(user, "newbie").optJSONArray("claimed");
        for (int i = 0; i < seed.getJSONArray("newbie_rewards").length(); i++) {
            JSONObject reward = new JSONObject(seed.getJSONArray("newbie_rewards").getJSONObject(i).toString());
            int dayNo = reward.optInt("day");
            boolean claimed = has(claimedDays, dayNo);
            newbie.put(reward.put("claimed", claimed).put("available", !claimed && (dayNo == 1 || has(claimedDays, dayNo - 1))));
        }
        return StandInServer.ok("signin_streak", day.optInt("streak"), "points", (long) balance(user, "points"), "spirit", user.optInt("spirit"),
                "tickets", game(user, "card_tickets").optInt("regular"), "activity", activity, "daily", daily,
                "activity_rewards", activityRewards, "newbie_rewards", newbie);
    }

    /** Pays a seed reward {points, tickets, card_id} and answers its text. */
    private String reward(JSONObject user, JSONObject reward, String label) throws Exception {
        StringBuilder text = new StringBuilder();
        if (reward.optInt("points") > 0) {
            earn(user, "points", reward.optInt("points"), label);
            text.append("+").append(reward.optInt("points")).append(" 鬼钱 ");
        }
        if (reward.optInt("tickets") > 0) {
            JSONObject tickets = game(user, "card_tickets");
            tickets.put("regular", tickets.optInt("regular") + reward.optInt("tickets"));
            text.append("+").append(reward.optInt("tickets")).append(" 常驻券 ");
        }
        if (reward.optInt("card_id") > 0) {
            giveCard(user, reward.optInt("card_id"), 1);
            text.append("+").append(card(reward.optInt("card_id")).optString("name"));
        }
        return text.toString().trim();
    }

    private JSONObject taskClaim(StandInServer.Request r) throws Exception {
        JSONObject seed = db.getJSONObject("tasks"), day = taskDay(r.user), answer = StandInServer.ok();
        String task = r.get("task"), message;
        if ("signin".equals(task)) {
            if (day.optBoolean("signed")) throw new StandInServer.Refusal("今日已打卡");
            boolean running = LocalDate.now().minusDays(1).toString().equals(day.optString("last_signin"));
            day.put("signed", true).put("last_signin", day.optString("date")).put("streak", running ? day.optInt("streak") + 1 : 1);
            message = "打卡成功 " + reward(r.user, find(seed.getJSONArray("daily"), "key", "signin"), "每日打卡");
        } else if ("activity".equals(task)) {
            JSONObject reward = find(seed.getJSONArray("activity_rewards"), "milestone", r.num("milestone"));
            if (reward == null) throw new StandInServer.Refusal("奖励不存在");
            if (has(day.optJSONArray("activity_claimed"), reward.optInt("milestone"))) throw new StandInServer.Refusal("该奖励已领取");
            if (activity(r.user) < reward.optInt("milestone")) throw new StandInServer.Refusal("活跃度不足");
            list(day, "activity_claimed").put(reward.optInt("milestone"));
            message = "已领取 " + reward(r.user, reward, "活跃度奖励");
        } else if ("newbie".equals(task)) {
            JSONObject reward = find(seed.getJSONArray("newbie_rewards"), "day", r.num("milestone"));
            JSONArray claimed = list(game(r.user, "newbie"), "claimed");
            if (reward == null) throw new StandInServer.Refusal("奖励不存在");
            if (has(claimed, reward.optInt("day"))) throw new StandInServer.Refusal("该奖励已领取");
            if (reward.optInt("day") > 1 && !has(claimed, reward.optInt("day") - 1)) throw new StandInServer.Refusal("尚未解锁");
            claimed.put(reward.optInt("day"));
            JSONObject paid = new JSONObject(reward.toString());
            if (reward.optBoolean("needs_card")) paid.put("card_id", pick(cardsOf("A", "ghost")).optInt("id"));
            message = "已领取 " + reward(r.user, paid, "新手奖励");
        } else if ("redeem".equals(task)) {
            String code = r.get("code").trim().toUpperCase();
            JSONObject reward = seed.getJSONObject("redeem_codes").optJSONObject(code);
            if (reward == null) throw new StandInServer.Refusal("兑换码无效");
            if (has(r.user.optJSONArray("redeemed"), code)) throw new StandInServer.Refusal("该兑换码已使用");
            list(r.user, "redeemed").put(code);
            message = "兑换成功 " + reward(r.user, reward, "兑换码");
            answer.put("redeem_popup", true).put("redeem_title", "兑换成功").put("redeem_body", message);
            if (reward.optInt("card_id") > 0) {
                JSONObject card = card(reward.optInt("card_id"));
                answer.put("redeem_card_name", card.optString("name")).put("redeem_card_image", card.optString("image")).put("redeem_card_caption", card.optString("rarity"));
            }
        } else {
            throw new StandInServer.Refusal("未知任务");
        }
        return answer.put("message", message).put("tasks", tasks(r.user));
    }

    // ---- assets, market and bank ----

    private JSONObject section(JSONObject user, String section) throws Exception {
        JSONObject prices = db.getJSONObject("asset_prices"), assets = game(user, "assets");
        JSONArray items = new JSONArray();
        JSONObject answer = StandInServer.ok("section", section, "points", (long) balance(user, "points"), "gold_balance", balance(user, "gold"),
                "silver_balance", balance(user, "silver"), "nickname_color", assets.optString("nickname_color", "#F8F8FA"),
                "custom_title", assets.optString("custom_title"), "custom_title_style", assets.optString("custom_title_style", "archive-seal"),
                "color_price", prices.optInt("color"), "custom_title_unit_price", prices.optInt("title_char"),
                "custom_title_style_price", prices.optInt("title_style"), "items", items);
        JSONArray shop = db.getJSONArray("asset_shop");
        if ("collection".equals(section) || "shop".equals(section)) {
            for (int i = 0; i < shop.length(); i++) {
                JSONObject item = shop.getJSONObject(i);
                boolean owned = has(assets.optJSONArray("owned"), item.optInt("id"));
                if ("collection".equals(section) && !owned) continue;
                items.put(new JSONObject(item.toString()).put("owned", owned).put("value", "shop".equals(section) ? item.optInt("price") + " 鬼钱" : "")
                        .put("active", assets.optInt("equipped_" + item.optString("type")) == item.optInt("id")));
            }
        } else if ("market".equals(section)) {
            market(user, answer, items);
        } else if ("bank".equals(section)) {
            bank(user, answer, items);
        } else {
            throw new StandInServer.Refusal("未知栏目");
        }
        return answer;
    }

    private void market(JSONObject user, JSONObject answer, JSONArray items) throws Exception {
        JSONArray listings = db.getJSONArray("market_listings"), deals = db.getJSONArray("market_deals");
        Map<Integer, List<Double>> prices = new HashMap<>();
        for (int i = 0; i < deals.length(); i++) prices.computeIfAbsent(deals.getJSONObject(i).optInt("card_id"), k -> new ArrayList<>()).add(deals.getJSONObject(i).optDouble("price"));
        for (Map.Entry<Integer, List<Double>> trend : prices.entrySet()) {
            JSONObject card = card(trend.getKey());
            double sum = 0, min = Double.MAX_VALUE, max = 0;
            for (double price : trend.getValue()) { sum += price; min = Math.min(min, price); max = Math.max(max, price); }
            items.put(new JSONObject().put("type", "trend").put("id", card.optInt("id")).put("card_id", card.optInt("id")).put("title", card.optString("name"))
                    .put("rarity", card.optString("rarity")).put("subtitle", card.optString("rarity") + " · 成交 " + trend.getValue().size() + " 笔")
                    .put("average_price", sum / trend.getValue().size()).put("minimum_price", min).put("maximum_price", max)
                    .put("deals", trend.getValue().size()).put("value", "均价 " + plain(Math.round(sum / trend.getValue().size()))));
        }
        int active = 0, auctions = 0;
        List<Integer> listed = new ArrayList<>();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            if (!"active".equals(listing.optString("status"))) continue;
            JSONObject card = card(listing.optInt("card_id")), seller = s.user(listing.optInt("seller_id"));
            boolean auction = "auction".equals(listing.optString("listing_type"));
            String label = currency(listing.optString("currency")).optString("label");
            int current = listing.optInt("current_price", listing.optInt("price"));
            active++;
            if (auction) auctions++;
            if (!listed.contains(card.optInt("id"))) listed.add(card.optInt("id"));
            items.put(new JSONObject().put("type", auction ? "auction" : "fixed").put("id", listing.optInt("id")).put("listing_id", listing.optInt("id"))
                    .put("card_id", card.optInt("id")).put("title", card.optString("name") + " ×" + listing.optInt("quantity")).put("rarity", card.optString("rarity"))
                    .put("image", card.optString("image")).put("listing_type", listing.optString("listing_type")).put("currency", listing.optString("currency"))
                    .put("seller", seller == null ? "" : seller.optString("username")).put("subtitle", card.optString("rarity") + " · 卖家 " + (seller == null ? "" : seller.optString("username")))
                    .put("quantity", listing.optInt("quantity")).put("price", listing.optInt("price")).put("current_price", current)
                    .put("min_bid", listing.optInt("bidder_id") > 0 ? current + Math.max(1, current / 20) : current)
                    .put("buyout_price", listing.optInt("buyout_price")).put("ends_at", listing.optString("ends_at")).put("status", "active")
                    .put("owned", listing.optInt("seller_id") == user.optInt("id"))
                    .put("value", (auction ? "当前 " + current : String.valueOf(listing.optInt("price"))) + " " + label));
        }
        for (JSONObject row : rows(user)) {
            JSONObject card = card(row.optInt("card_id"));
            int free = row.optInt("count") - row.optInt("staked");
            items.put(new JSONObject().put("type", "inventory").put("id", row.optInt("id")).put("card_id", card.optInt("id")).put("title", card.optString("name"))
                    .put("rarity", card.optString("rarity")).put("image", card.optString("image")).put("quantity", free)
                    .put("subtitle", card.optString("rarity") + " · 可挂牌 " + free).put("active", free > 0));
        }
        answer.put("market_active", active).put("market_auctions", auctions).put("market_cards", listed.size()).put("market_sold", deals.length());
    }

    private void bank(JSONObject user, JSONObject answer, JSONArray items) throws Exception {
        JSONObject seed = db.getJSONObject("bank"), bank = game(user, "bank");
        double deposits = 0, due = 0;
        for (String type : new String[]{"deposit", "loan", "flow"}) {
            JSONArray entries = list(bank, type);
            for (int i = entries.length() - 1; i >= 0; i--) {
                JSONObject entry = entries.getJSONObject(i);
                if ("deposit".equals(type) && entry.optBoolean("active")) deposits += entry.optDouble("amount");
                if ("loan".equals(type) && entry.optBoolean("active")) due += entry.optDouble("due");
                items.put(new JSONObject(entry.toString()).put("type", type));
            }
        }
        int limit = seed.optInt("loan_limit");
        answer.put("bank_balance", seed.optDouble("assets")).put("bank_available", seed.optDouble("available")).put("deposit_total", deposits)
                .put("loan_due", due).put("deposit_daily_rate", seed.optDouble("deposit_daily_rate")).put("loan_daily_rate", seed.optDouble("loan_daily_rate"))
                .put("loan_limit", (int) Math.max(0, limit - due)).put("loan_allowed", due < limit).put("loan_message", due < limit ? "" : "已达贷款上限，请先还款")
                .put("deposit_limit", seed.optInt("deposit_limit")).put("gold_reserve", seed.optDouble("gold_reserve")).put("silver_reserve", seed.optDouble("silver_reserve"));
    }

    private void bankFlow(JSONObject user, String label, double amount) throws Exception {
        JSONArray flow = list(game(user, "bank"), "flow");
        String value = (amount > 0 ? "+" : "") + plain(amount) + " 鬼钱";
        // Bank cards show no value line, so the amount goes into the subtitle too.
        flow.put(new JSONObject().put("id", s.nextId(flow)).put("title", label).put("subtitle", value + " · " + now()).put("value", value));
    }

    private JSONObject assetAction(StandInServer.Request r) throws Exception {
        String operation = r.get("operation"), amount = r.get("amount").trim(), message, section;
        JSONObject assets = game(r.user, "assets"), prices = db.getJSONObject("asset_prices");
        if (operation.startsWith("collection_") || operation.startsWith("shop_")) {
            section = operation.startsWith("collection_") ? "collection" : "shop";
            JSONObject item = find(db.getJSONArray("asset_shop"), "id", r.num("item_id"));
            if ("collection_equip".equals(operation) || "shop_purchase".equals(operation)) {
                if (item == null) throw new StandInServer.Refusal("物品不存在");
                boolean owned = has(assets.optJSONArray("owned"), item.optInt("id"));
                if ("shop_purchase".equals(operation)) {
                    if (owned) throw new StandInServer.Refusal("已拥有该物品");
                    pay(r.user, "points", item.optInt("price"), "购买 · " + item.optString("title"));
                    list(assets, "owned").put(item.optInt("id"));
                    message = "购买成功";
                } else {
                    if (!owned) throw new StandInServer.Refusal("尚未拥有该物品");
                    assets.put("equipped_" + item.optString("type"), item.optInt("id"));
                    message = "frame".equals(item.optString("type")) ? "已装备" : "已佩戴";
                }
            } else if ("shop_custom_title".equals(operation)) {
                int chars = amount.codePointCount(0, amount.length());
                if (chars < 1 || chars > 6) throw new StandInServer.Refusal("请输入 1—6 个字");
                pay(r.user, "points", chars * prices.optInt("title_char"), "自定义称号");
                assets.put("custom_title", amount).put("equipped_title", 0);
                message = "称号已生成并佩戴";
            } else if ("shop_custom_style".equals(operation)) {
                if (!amount.matches("archive-seal|candle-watch|golden-containment")) throw new StandInServer.Refusal("样式无效");
                if (assets.optString("custom_title").length() == 0) throw new StandInServer.Refusal("请先生成自定义称号");
                if (!amount.equals(assets.optString("custom_title_style", "archive-seal"))) pay(r.user, "points", prices.optInt("title_style"), "称号样式");
                assets.put("custom_title_style", amount);
                message = "样式已更新";
            } else if ("shop_custom_equip".equals(operation)) {
                if (assets.optString("custom_title").length() == 0) throw new StandInServer.Refusal("请先生成自定义称号");
                assets.put("equipped_title", 0);
                message = "已佩戴自定义称号";
            } else if ("shop_color".equals(operation)) {
                if (!amount.matches("#[0-9A-Fa-f]{6}")) throw new StandInServer.Refusal("请输入 #RRGGBB 格式颜色");
                pay(r.user, "points", prices.optInt("color"), "昵称颜色");
                assets.put("nickname_color", amount.toUpperCase());
                message = "昵称颜色已更新";
            } else {
                throw new StandInServer.Refusal("未知操作");
            }
        } else if (operation.startsWith("market_")) {
            section = "market";
            message = marketAction(r, operation, amount);
        } else if (operation.startsWith("bank_")) {
            section = "bank";
            message = bankAction(r, operation, amount);
        } else {
            throw new StandInServer.Refusal("未知操作");
        }
        return StandInServer.ok("message", message, "asset", section(r.user, section));
    }

    private String marketAction(StandInServer.Request r, String operation, String amount) throws Exception {
        JSONObject listing = find(db.getJSONArray("market_listings"), "id", r.num("listing_id"));
        if (listing == null || !"active".equals(listing.optString("status"))) throw new StandInServer.Refusal("挂单已结束");
        if (listing.optInt("seller_id") == r.user.optInt("id")) throw new StandInServer.Refusal("不能购买自己的挂单");
        String code = listing.optString("currency");
        JSONObject seller = s.user(listing.optInt("seller_id")), bidder = s.user(listing.optInt("bidder_id"));
        int current = listing.optInt("current_price", listing.optInt("price"));
        if ("market_bid".equals(operation)) {
            if (!"auction".equals(listing.optString("listing_type"))) throw new StandInServer.Refusal("一口价挂单不能出价");
            int bid, least = bidder == null ? current : current + Math.max(1, current / 20);
            try { bid = Integer.parseInt(amount); } catch (NumberFormatException e) { bid = 0; }
            if (bid < least) throw new StandInServer.Refusal("出价不能低于 " + least);
            // Bids are held: the new bid is taken and the one it outbids is given back.
            pay(r.user, code, bid, "拍卖出价");
            if (bidder != null) earn(bidder, code, current, "出价被超越退回");
            listing.put("current_price", bid).put("bidder_id", r.user.optInt("id"));
            return "出价成功";
        }
        if (!"market_buyout".equals(operation)) throw new StandInServer.Refusal("未知操作");
        boolean auction = "auction".equals(listing.optString("listing_type"));
        int price = auction ? listing.optInt("buyout_price") : listing.optInt("price");
        if (price <= 0) throw new StandInServer.Refusal("该拍卖没有一口价");
        pay(r.user, code, price, "市场买入");
        if (auction && bidder != null) earn(bidder, code, current, "拍卖被买断退回");
        if (seller != null) earn(seller, code, price, "市场卖出");
        giveCard(r.user, listing.optInt("card_id"), listing.optInt("quantity"));
        listing.put("status", "sold").put("buyer_id", r.user.optInt("id"));
        db.getJSONArray("market_deals").put(new JSONObject().put("card_id", listing.optInt("card_id")).put("price", price).put("currency", code));
        return "购买成功，卡牌已进入卡册";
    }

    private String bankAction(StandInServer.Request r, String operation, String amount) throws Exception {
        JSONObject seed = db.getJSONObject("bank"), bank = game(r.user, "bank");
        double value = r.dec("amount");
        if ("bank_deposit".equals(operation) || "bank_loan".equals(operation)) {
            int term = r.num("term");
            if (term != 1 && term != 3 && term != 7) throw new StandInServer.Refusal("期限只能是 1、3 或 7 天");
            if (!(value > 0) || value != Math.rint(value)) throw new StandInServer.Refusal("请输入有效金额");
            boolean loan = "bank_loan".equals(operation);
            JSONArray entries = list(bank, loan ? "loan" : "deposit");
            double rate = seed.optDouble(loan ? "loan_daily_rate" : "deposit_daily_rate");
            if (loan) {
                JSONObject answer = new JSONObject();
                bank(r.user, answer, new JSONArray());
                if (value > answer.optInt("loan_limit")) throw new StandInServer.Refusal("超出可贷上限");
                earn(r.user, "points", value, "银行贷款");
                double due = value + Math.ceil(value * rate * term);
                entries.put(new JSONObject().put("id", s.nextId(entries)).put("amount", value).put("due", due).put("active", true)
                        .put("title", "贷款 · " + term + " 天").put("subtitle", "待还 " + plain(due) + " 鬼钱"));
            } else {
                if (value > seed.optInt("deposit_limit")) throw new StandInServer.Refusal("超出存款上限");
                pay(r.user, "points", value, "银行存款");
                entries.put(new JSONObject().put("id", s.nextId(entries)).put("amount", value).put("active", true)
                        .put("title", "定期存款 · " + term + " 天").put("subtitle", "本金 " + plain(value) + " 鬼钱 · 到期利息 " + plain(Math.floor(value * rate * term))));
            }
            bankFlow(r.user, loan ? "贷款到账" : "存入", loan ? value : -value);
            return loan ? "贷款已到账" : "存款成功";
        }
        boolean withdraw = "bank_withdraw".equals(operation);
        if (!withdraw && !"bank_repay".equals(operation)) throw new StandInServer.Refusal("未知操作");
        JSONObject entry = find(bank.optJSONArray(withdraw ? "deposit" : "loan"), "id", r.num("item_id"));
        if (entry == null || !entry.optBoolean("active")) throw new StandInServer.Refusal("记录不存在或已结清");
        if (withdraw) {
            earn(r.user, "points", entry.optDouble("amount"), "银行取款");
            entry.put("active", false).put("subtitle", "已取出");
            bankFlow(r.user, "取出", entry.optDouble("amount"));
            return "已取出 " + plain(entry.optDouble("amount")) + " 鬼钱";
        }
        if (!(value > 0)) throw new StandInServer.Refusal("请输入有效金额");
        double paid = Math.min(value, entry.optDouble("due"));
        pay(r.user, "points", paid, "银行还款");
        double left = entry.optDouble("due") - paid;
        entry.put("due", left).put("active", left > 0).put("subtitle", left > 0 ? "待还 " + plain(left) + " 鬼钱" : "已结清");
        bankFlow(r.user, "还款", -paid);
        return left > 0 ? "已还款 " + plain(paid) + " 鬼钱" : "贷款已结清";
    }

    private JSONObject marketCreate(StandInServer.Request r) throws Exception {
        JSONObject row = ownedRow(r.user, r.num("item_id"));
        JSONObject card = card(row.optInt("card_id"));
        String type = r.get("listing_type"), code = r.get("currency");
        int quantity = r.num("quantity"), price = r.num("price"), buyout = r.num("buyout"), hours = r.num("hours");
        currency(code);
        if (!"fixed".equals(type) && !"auction".equals(type)) throw new StandInServer.Refusal("交易方式无效");
        if (price <= 0) throw new StandInServer.Refusal("请输入有效价格");
        if (hours <= 0 || hours > 168) throw new StandInServer.Refusal("有效时长需为 1–168 小时");
        if ("auction".equals(type) && buyout > 0 && buyout <= price) throw new StandInServer.Refusal("一口价需高于起拍价");
        takeCard(row, quantity);
        JSONArray listings = db.getJSONArray("market_listings");
        listings.put(new JSONObject().put("id", s.nextId(listings)).put("seller_id", r.user.optInt("id")).put("card_id", card.optInt("id"))
                .put("listing_type", type).put("currency", code).put("quantity", quantity).put("price", price).put("current_price", price)
                .put("buyout_price", "auction".equals(type) ? buyout : 0).put("status", "active")
                .put("ends_at", LocalDateTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
        return StandInServer.ok("message", "挂牌成功", "asset", section(r.user, "market"));
    }

    // ---- city ----

    private JSONObject city(StandInServer.Request r) throws Exception {
        String operation = r.get("operation"), message = "";
        if (!"bootstrap".equals(operation)) check(r.user, "city", r.get("csrf"));
        JSONObject city = game(r.user, "city"), seed = db.getJSONObject("city"), profile = city.optJSONObject("profile");
        long now = seconds();
        if (!"bootstrap".equals(operation) && !"ranking".equals(operation) && !"choose_city".equals(operation) && profile == null) {
            throw new StandInServer.Refusal("请先选择城市");
        }
        switch (operation) {
            case "bootstrap":
            case "ranking":
                break;
            case "choose_city": {
                JSONObject choice = find(seed.getJSONArray("cities"), "code", r.get("city_code"));
                if (profile != null) throw new StandInServer.Refusal("已选择城市");
                if (choice == null) throw new StandInServer.Refusal("城市不存在");
                city.put("profile", new JSONObject(seed.getJSONObject("start").toString()).put("city_code", choice.optString("code"))
                        .put("city_name", choice.optString("name")).put("level", 1));
                city.put("buildings", new JSONObject()).put("last_collect", now);
                message = "已入驻" + choice.optString("name");
                break;
            }
            case "collect": {
                if (now - city.optLong("last_collect") < seed.optLong("collect_seconds")) throw new StandInServer.Refusal("产出尚未就绪");
                JSONObject gain = seed.getJSONObject("production");
                for (Iterator<String> keys = gain.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    profile.put(key, profile.optLong(key) + gain.optLong(key));
                }
                city.put("last_collect", now);
                message = "产出已领取";
                break;
            }
            case "claim_hourly":
                if (city.optLong("hourly_claimed") == now / 3600) throw new StandInServer.Refusal("本小时已领取");
                city.put("hourly_claimed", now / 3600);
                earn(r.user, "points", seed.optInt("hourly_points"), "城市小时收益");
                message = "已领取 " + seed.optInt("hourly_points") + " 鬼钱";
                break;
            case "claim_reward": {
                String key = r.get("reward_key");
                if ("sign_in".equals(key)) {
                    if (LocalDate.now().toString().equals(city.optString("signed"))) throw new StandInServer.Refusal("今日已签到");
                    city.put("signed", LocalDate.now().toString());
                    earn(r.user, "points", seed.getJSONObject("sign_reward").optInt("points"), "城市签到");
                } else {
                    JSONObject reward = find(seed.getJSONArray("rewards"), "key", key);
                    if (reward == null) throw new StandInServer.Refusal("奖励不存在");
                    if (has(city.optJSONArray("claimed"), key)) throw new StandInServer.Refusal("该奖励已领取");
                    if (profile.optInt("level") < reward.optInt("need")) throw new StandInServer.Refusal("尚未完成");
                    list(city, "claimed").put(key);
                    earn(r.user, "points", reward.optInt("points"), "城市奖励");
                }
                message = "奖励已领取";
                break;
            }
            case "upgrade": {
                JSONObject building = find(seed.getJSONArray("buildings"), "key", r.get("building_key"));
                if (building == null) throw new StandInServer.Refusal("建筑不存在");
                int level = city.getJSONObject("buildings").optInt(building.optString("key"), 1);
                if (level >= building.optInt("max_level")) throw new StandInServer.Refusal("已满级");
                JSONObject cost = buildingCost(building, level);
                for (Iterator<String> keys = cost.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (profile.optLong(key) < cost.optLong(key)) throw new StandInServer.Refusal("资源不足");
                }
                for (Iterator<String> keys = cost.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    profile.put(key, profile.optLong(key) - cost.optLong(key));
                }
                city.getJSONObject("buildings").put(building.optString("key"), level + 1);
                // The city's level follows its hall.
                if ("hall".equals(building.optString("key"))) profile.put("level", level + 1);
                message = building.optString("name") + " 升至 Lv." + (level + 1);
                break;
            }
            case "resolve_event": {
                JSONObject event = find(seed.getJSONArray("events"), "id", r.num("event_id"));
                if (event == null || has(city.optJSONArray("resolved"), event.optInt("id"))) throw new StandInServer.Refusal("事件已处理");
                JSONObject choice = find(event.getJSONArray("choices"), "index", r.num("choice_index"));
                if (choice == null) throw new StandInServer.Refusal("选项无效");
                JSONObject effect = choice.optJSONObject("effect");
                for (Iterator<String> keys = effect.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    profile.put(key, Math.max(0, profile.optLong(key) + effect.optLong(key)));
                }
                list(city, "resolved").put(event.optInt("id"));
                message = "事件已处理";
                break;
            }
            default:
                throw new StandInServer.Refusal("未知操作");
        }
        return StandInServer.ok("message", message, "data", cityState(r.user, "bootstrap".equals(operation) ? issue(r.user, "city") : r.get("csrf")),
                "ranking", cityRanking(r.user));
    }

    private static JSONObject buildingCost(JSONObject building, int level) throws Exception {
        JSONObject cost = new JSONObject(), base = building.getJSONObject("cost");
        for (Iterator<String> keys = base.keys(); keys.hasNext(); ) {
            String key = keys.next();
            cost.put(key, base.optLong(key) * level);
        }
        return cost;
    }

    private JSONObject cityState(JSONObject user, String csrf) throws Exception {
        JSONObject city = game(user, "city"), seed = db.getJSONObject("city"), profile = city.optJSONObject("profile");
        JSONObject state = new JSONObject().put("csrf", csrf).put("selected", profile != null).put("cities", seed.getJSONArray("cities"));
        if (profile == null) return state;
        JSONArray weathers = seed.getJSONArray("weathers"), buildings = new JSONArray(), events = new JSONArray(), rewards = new JSONArray();
        JSONObject weather = weathers.getJSONObject((LocalDate.now().getDayOfYear() + profile.optString("city_code").length()) % weathers.length());
        for (int i = 0; i < seed.getJSONArray("buildings").length(); i++) {
            JSONObject building = seed.getJSONArray("buildings").getJSONObject(i);
            int level = city.getJSONObject("buildings").optInt(building.optString("key"), 1);
            buildings.put(new JSONObject().put("key", building.optString("key")).put("name", building.optString("name")).put("level", level)
                    .put("max_level", building.optInt("max_level")).put("cost", buildingCost(building, level)));
        }
        for (int i = 0; i < seed.getJSONArray("events").length(); i++) {
            JSONObject event = seed.getJSONArray("events").getJSONObject(i);
            if (!has(city.optJSONArray("resolved"), event.optInt("id"))) events.put(event);
        }
        for (int i = 0; i < seed.getJSONArray("rewards").length(); i++) {
            JSONObject reward = seed.getJSONArray("rewards").getJSONObject(i);
            rewards.put(new JSONObject(reward.toString()).put("progress", profile.optInt("level")).put("claimed", has(city.optJSONArray("claimed"), reward.optString("key"))));
        }
        long now = seconds();
        JSONObject production = new JSONObject().put("claimable", now - city.optLong("last_collect") >= seed.optLong("collect_seconds")).put("gain", seed.getJSONObject("production"));
        JSONObject hourly = new JSONObject().put("claimable", city.optLong("hourly_claimed") != now / 3600).put("amount", seed.optInt("hourly_points"));
        return state.put("profile", profile).put("city", new JSONObject().put("code", profile.optString("city_code")).put("name", profile.optString("city_name")))
                .put("weather", weather).put("buildings", buildings).put("events", events)
                .put("rewards", new JSONObject().put("production", production).put("hourly", hourly).put("items", rewards)
                        .put("sign_in_claimed", LocalDate.now().toString().equals(city.optString("signed"))).put("sign_reward", seed.getJSONObject("sign_reward")));
    }

    private JSONObject cityRanking(JSONObject me) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i), city = user.optJSONObject("city"), profile = city == null ? null : city.optJSONObject("profile");
            if (profile == null) continue;
            long score = profile.optLong("population") + profile.optLong("funds") / 10 + profile.optInt("level") * 100L;
            entries.add(new JSONObject().put("name", user.optString("username")).put("city_name", profile.optString("city_name"))
                    .put("level", profile.optInt("level")).put("score", score).put("is_me", user == me));
        }
        entries.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        JSONArray items = new JSONArray();
        JSONObject ranking = new JSONObject().put("my_rank", 0).put("my_score", 0);
        for (int i = 0; i < entries.size(); i++) {
            items.put(entries.get(i).put("rank", i + 1));
            if (entries.get(i).optBoolean("is_me")) ranking.put("my_rank", i + 1).put("my_score", entries.get(i).optLong("score"));
        }
        return ranking.put("items", items);
    }

    // ---- identity wheel ----

    private int freeSpins(JSONObject identity) {
        int used = LocalDate.now().toString().equals(identity.optString("date")) ? identity.optInt("spins") : 0;
        return Math.max(0, db.optJSONObject("identity").optInt("free_per_day") - used);
    }

    private JSONObject identityState(StandInServer.Request r) throws Exception {
        JSONObject seed = db.getJSONObject("identity"), identity = game(r.user, "identity");
        return StandInServer.ok("free_remaining", freeSpins(identity), "cost", seed.optInt("cost"), "balance", (long) balance(r.user, "points"),
                "csrf", issue(r.user, "identity"), "latest_result", identity.optJSONObject("latest"), "options", seed.getJSONObject("options"));
    }

    /** One spin decides every stage; a repeated request token gets the answer it had the first time. */
    private JSONObject identitySpin(StandInServer.Request r) throws Exception {
        String csrf = check(r.user, "identity", r.get("csrf")), key = r.user.optInt("id") + ":" + r.get("request_token");
        if (r.get("request_token").length() == 0) throw new StandInServer.Refusal("请求无效");
        if (spins.containsKey(key)) return spins.get(key);
        JSONObject seed = db.getJSONObject("identity"), identity = game(r.user, "identity"), options = seed.getJSONObject("options");
        if (freeSpins(identity) <= 0) pay(r.user, "points", seed.optInt("cost"), "身份转盘");
        String today = LocalDate.now().toString();
        identity.put("spins", today.equals(identity.optString("date")) ? identity.optInt("spins") + 1 : 1).put("date", today);
        String kind = one(options, "identities");
        JSONObject result = new JSONObject().put("identity", kind).put("gender", one(options, "genders")).put("era", one(options, "eras"))
                .put("location", one(options, "locations")).put("faction", one(options, "factions")).put("rating", one(options, "ratings"))
                .put("ratingScore", 40 + s.random.nextInt(60)).put("serial", "YGZ" + (100000 + s.random.nextInt(900000)));
        if ("厉鬼".equals(kind)) result.put("wisdom", one(options, "wisdom")).put("killTarget", one(options, "killTargets"));
        else result.put("personality", one(options, "personalities"));
        if (!"厉鬼".equals(kind)) result.put("teammate", one(options, "teammates"));
        if (!"普通人".equals(kind)) {
            result.put("strength", one(options, "strengths")).put("trait", one(options, "traits")).put("growth", one(options, "growth"))
                    .put("complete", one(options, "complete")).put("ghostDomain", one(options, "ghostDomainPresence"))
                    .put("tools", some(options, "tools", null));
            if ("有鬼域".equals(result.optString("ghostDomain"))) result.put("ghostDomainLevel", one(options, "ghostDomainLevels"));
        }
        if ("厉鬼".equals(kind)) result.put("branch", some(options, "laws", "杀人规律"));
        if ("驭鬼者".equals(kind)) {
            result.put("branch", some(options, "ghosts", "驾驭厉鬼").put("method", one(options, "methods"))).put("events", some(options, "events", null));
        }
        result.put("title", result.optString("era") + "的" + kind);
        identity.put("latest", result);
        JSONObject answer = StandInServer.ok("result", result, "balance", (long) balance(r.user, "points"), "free_remaining", freeSpins(identity), "csrf", csrf);
        spins.put(key, answer);
        return answer;
    }

    private String one(JSONObject options, String key) {
        JSONArray list = options.optJSONArray(key);
        return list.optString(s.random.nextInt(list.length()));
    }

    private JSONObject some(JSONObject options, String key, String label) throws Exception {
        JSONArray items = new JSONArray(), list = options.optJSONArray(key);
        int count = 1 + s.random.nextInt(Math.min(3, list.length()));
        for (int i = 0; i < count; i++) items.put(list.optString((i + s.random.nextInt(list.length())) % list.length()));
        JSONObject some = new JSONObject().put("count", count).put("items", items);
        return label == null ? some : some.put("label", label);
    }

    // ---- roulette ----

    private JSONObject rouletteDay(JSONObject user) throws Exception {
        JSONObject roulette = game(user, "roulette");
        String today = LocalDate.now().toString();
        if (!today.equals(roulette.optString("date"))) roulette.put("date", today).put("best", 0).put("profit", 0).put("bet", 0);
        return roulette;
    }

    private JSONObject difficulties() throws Exception {
        JSONObject seed = db.getJSONObject("roulette"), out = new JSONObject(), all = seed.getJSONObject("difficulties");
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = new JSONObject(all.getJSONObject(key).toString());
            out.put(key, item.put("safeCount", seed.optInt("cells") - item.optInt("ghostCount")).put("multiplierText", plain(item.optDouble("multiplier"))));
        }
        return out;
    }

    private JSONObject rouletteState(StandInServer.Request r) throws Exception {
        JSONObject roulette = rouletteDay(r.user);
        return StandInServer.ok("selectedDifficulty", roulette.optString("difficulty", "normal"), "difficulties", difficulties(),
                "minBet", db.getJSONObject("roulette").optInt("minBet"), "balance", (long) balance(r.user, "points"),
                "streak", roulette.optInt("streak"), "leaderboards", leaderboards());
    }

    /** The ghost cells are drawn at random; a bet on a safe cell pays the bet times the multiplier. */
    private JSONObject rouletteBet(StandInServer.Request r) throws Exception {
        JSONObject seed = db.getJSONObject("roulette"), difficulty = difficulties().optJSONObject(r.get("difficulty"));
        if (difficulty == null) throw new StandInServer.Refusal("难度无效");
        int bet = r.num("bet"), cell = r.num("cell"), cells = seed.optInt("cells");
        if (bet < seed.optInt("minBet") || bet > difficulty.optInt("maxBet")) throw new StandInServer.Refusal("下注范围 " + seed.optInt("minBet") + " - " + difficulty.optInt("maxBet"));
        if (cell < 1 || cell > cells) throw new StandInServer.Refusal("请选择格子");
        pay(r.user, "points", bet, "轮盘下注");
        List<Integer> free = new ArrayList<>();
        for (int i = 1; i <= cells; i++) free.add(i);
        JSONArray ghosts = new JSONArray();
        boolean win = true;
        for (int i = 0; i < difficulty.optInt("ghostCount"); i++) {
            int ghost = free.remove(s.random.nextInt(free.size()));
            ghosts.put(ghost);
            win &= ghost != cell;
        }
        int amount = win ? (int) Math.round(bet * difficulty.optDouble("multiplier")) : 0;
        earn(r.user, "points", amount, "轮盘结算");
        JSONObject roulette = rouletteDay(r.user);
        int streak = win ? roulette.optInt("streak") + 1 : 0;
        roulette.put("difficulty", r.get("difficulty")).put("streak", streak).put("best", Math.max(streak, roulette.optInt("best")))
                .put("profit", roulette.optInt("profit") + amount - bet).put("bet", roulette.optInt("bet") + bet);
        return StandInServer.ok("result", new JSONObject().put("ghostCells", ghosts).put("cell", cell).put("win", win).put("amount", amount)
                .put("balance", (long) balance(r.user, "points")).put("streak", streak));
    }

    private JSONObject leaderboards() throws Exception {
        JSONObject boards = new JSONObject();
        String[][] kinds = {{"daily-streak", "best", " 连胜"}, {"daily-profit", "profit", " 鬼钱"}, {"daily-bet", "bet", " 鬼钱"}};
        JSONArray users = db.getJSONArray("users");
        for (String[] kind : kinds) {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject roulette = users.getJSONObject(i).optJSONObject("roulette");
                if (roulette == null || !LocalDate.now().toString().equals(roulette.optString("date")) || roulette.optInt("bet") == 0) continue;
                rows.add(new JSONObject().put("username", users.getJSONObject(i).optString("username")).put(kind[1], roulette.optInt(kind[1])));
            }
            rows.sort((a, b) -> Integer.compare(b.optInt(kind[1]), a.optInt(kind[1])));
            boards.put(kind[0], new JSONObject().put("value_key", kind[1]).put("unit", kind[2]).put("items", new JSONArray(rows)));
        }
        return boards;
    }

    // ---- spirit cleaning ----

    private static final String[][] SLOTS = {{"card", "cardSlots", "availableCards", "ghost", "4"}, {"item", "itemSlots", "availableItems", "item", "3"},
            {"scene", "sceneSlots", "availableScenes", "scene", "2"}};

    private JSONObject dailyStatus() {
        JSONArray statuses = db.optJSONObject("cleaning").optJSONArray("statuses");
        return statuses.optJSONObject(LocalDate.now().getDayOfYear() % statuses.length());
    }

    private long hourlyIncome(JSONObject cleaning) throws Exception {
        JSONObject rates = db.getJSONObject("cleaning").getJSONObject("rates");
        long total = 0;
        for (String[] slot : SLOTS) {
            JSONObject placed = cleaning.optJSONObject(slot[0]);
            for (Iterator<String> keys = placed == null ? new JSONObject().keys() : placed.keys(); keys.hasNext(); ) {
                total += rates.optLong(card(placed.optInt(keys.next())).optString("rarity"));
            }
        }
        return Math.round(total * (100 + dailyStatus().optDouble("effect")) / 100);
    }

    /** Income earned since the cards were placed (or last collected), up to the storage cap. */
    private long currentReward(JSONObject cleaning) throws Exception {
        long earned = cleaning.optLong("stored") + hourlyIncome(cleaning) * Math.max(0, seconds() - cleaning.optLong("since", seconds())) / 3600;
        return Math.min(db.getJSONObject("cleaning").optLong("max_stored"), earned);
    }

    private JSONObject cleaning(JSONObject user, String message) throws Exception {
        JSONObject seed = db.getJSONObject("cleaning"), cleaning = game(user, "cleaning");
        JSONObject answer = StandInServer.ok("message", message, "csrf_token", issue(user, "cleaning"), "hourlyIncome", hourlyIncome(cleaning),
                "maxStoredReward", seed.optLong("max_stored"), "currentReward", currentReward(cleaning),
                "collectCooldownRemaining", Math.max(0, cleaning.optLong("last_collect") + seed.optLong("cooldown") - seconds()),
                "dailyStatus", dailyStatus(), "statusEffectPercent", dailyStatus().optDouble("effect"), "skinBonus", 0);
        for (String[] slot : SLOTS) {
            JSONObject slots = new JSONObject(), placed = game(cleaning, slot[0]);
            JSONArray available = new JSONArray();
            for (Iterator<String> keys = placed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                slots.put(key, cleaningCard(card(placed.optInt(key))));
            }
            for (JSONObject row : rows(user)) {
                JSONObject card = card(row.optInt("card_id"));
                if (slot[3].equals(card.optString("type"))) available.put(cleaningCard(card));
            }
            answer.put(slot[1], slots).put(slot[2], available);
        }
        return answer;
    }

    private static JSONObject cleaningCard(JSONObject card) throws Exception {
        return new JSONObject().put("card_id", card.optInt("id")).put("name", card.optString("name")).put("rarity", card.optString("rarity"))
                .put("image", card.optString("image")).put("media_type", "image").put("set_name", card.optString("set_name")).put("level", 1);
    }

    private JSONObject cleaningAction(StandInServer.Request r) throws Exception {
        check(r.user, "cleaning", r.get("csrf_token"));
        JSONObject cleaning = game(r.user, "cleaning");
        String operation = r.get("operation"), message = "";
        long now = seconds();
        if (operation.startsWith("place_") || "clear".equals(operation)) {
            // The income so far is kept before the slots change, so it is paid at the old rate.
            cleaning.put("stored", currentReward(cleaning)).put("since", now);
        }
        if ("collect".equals(operation)) {
            if (cleaning.optLong("last_collect") + db.getJSONObject("cleaning").optLong("cooldown") > now) throw new StandInServer.Refusal("领取冷却中");
            long reward = currentReward(cleaning);
            if (reward <= 0) throw new StandInServer.Refusal("暂无可领取收益");
            earn(r.user, "points", reward, "灵异清扫收益");
            cleaning.put("stored", 0).put("since", now).put("last_collect", now);
            message = "已领取 " + reward + " 鬼钱";
        } else if ("clear".equals(operation)) {
            for (String[] slot : SLOTS) cleaning.put(slot[0], new JSONObject());
            message = "卡槽已清空";
        } else if (operation.startsWith("place_")) {
            String[] slot = null;
            for (String[] candidate : SLOTS) if (("place_" + candidate[0]).equals(operation)) slot = candidate;
            if (slot == null) throw new StandInServer.Refusal("未知操作");
            int number = r.num("slot"), cardId = r.num("card_id");
            if (number < 1 || number > Integer.parseInt(slot[4])) throw new StandInServer.Refusal("卡槽无效");
            if (!slot[3].equals(card(cardId).optString("type"))) throw new StandInServer.Refusal("该卡片不能放入此卡槽");
            JSONObject placed = game(cleaning, slot[0]);
            int used = 0;
            for (Iterator<String> keys = placed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (placed.optInt(key) == cardId && !key.equals(String.valueOf(number))) used++;
            }
            if (owned(r.user, cardId) <= used) throw new StandInServer.Refusal("没有更多可放入的这张卡");
            if (!cleaning.has("since")) cleaning.put("since", now);
            placed.put(String.valueOf(number), cardId);
            message = "已放入卡槽";
        } else if (!"sync".equals(operation)) {
            throw new StandInServer.Refusal("未知操作");
        }
        return cleaning(r.user, message);
    }
}
