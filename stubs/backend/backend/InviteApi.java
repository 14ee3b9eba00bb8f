// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend replacement's endpoints for invitations, VIP and the show-your-order screens.
 * Friends: direct ones are the users whose inviter_uuid is the user, indirect ones their friends.
 * A shown order (task 5) gives a draw; a user holds at most 3 draws, and below that one more comes
 * every 3 hours. The n-th draw of a user wins a free-order voucher when round(n x ratio) goes up,
 * the ratio being the level's (20% at level 1: the 3rd, 8th, 13th ... draws win).
 */
final class InviteApi {

    private static final int MAX_DRAWS = 3;
    private static final long DRAW_PERIOD = 3 * 3600 * 1000L;
    /** Win ratio (percent) of levels 1 to 6, as the level rules state. */
    private static final int[] RATIOS = {20, 30, 40, 45, 49, 49};
    /** A voucher makes a shown order free up to this amount. */
    private static final double VOUCHER_AMOUNT = 100;

    private final Api api;
    /** Every shown order, oldest first. */
    private final List<JSONObject> shown = new ArrayList<>();
    /** Each user's draws: count held, voucher, made, next_at (ms; 0 while full). */
    private final Map<String, JSONObject> drawsByUuid = new HashMap<>();
    /** Won draws, newest first. */
    private final List<JSONObject> wins = new ArrayList<>();

    InviteApi(Api api) {
        this.api = api;
        api.route("GET /v3/member/referralsCount", this::referralsCount);
        api.route("GET /v3/member/referrals", this::referrals);
        api.route("GET /v3/memberorder/myOrder", this::myOrders);
        api.route("GET /v3/memberorder/friends", this::friendOrders);
        api.route("GET /v3/draw/infos", this::drawInfos);
        api.route("POST /v3/draw/draw", this::draw);
        api.route("GET /v3/draw/latest", this::latest);
        api.taskExecutors.put("5", this::show);
        // The paid upgrade: super partner (level 6) and VIP.
        api.onPaid.put("1", (user, order) -> user.put("level", 6).put("l_name", "超级合伙人").put("is_vip", true));
    }

    // ---- friends

    /** The users invited by any of the given uuids, newest first. */
    private List<JSONObject> invitedBy(Set<String> uuids) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : api.usersByUuid.values()) {
            if (uuids.contains(u.optString("inviter_uuid"))) {
                list.add(0, u);
            }
        }
        return list;
    }

    private static Set<String> uuidsOf(List<JSONObject> users) {
        Set<String> uuids = new HashSet<>();
        for (JSONObject u : users) {
            uuids.add(u.optString("uuid"));
        }
        return uuids;
    }

    private static boolean joinedYesterday(JSONObject user) {
        return user.optString("created").startsWith(Api.now().toLocalDate().minusDays(1).toString());
    }

    private static int count(List<JSONObject> users, boolean vip, boolean yesterday) {
        int n = 0;
        for (JSONObject u : users) {
            if ((!vip || u.optBoolean("is_vip")) && (!yesterday || joinedYesterday(u))) {
                n++;
            }
        }
        return n;
    }

    private Object referralsCount(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        List<JSONObject> direct = invitedBy(new HashSet<>(Arrays.asList(user.getString("uuid"))));
        List<JSONObject> indirect = invitedBy(uuidsOf(direct));
        Set<String> friends = uuidsOf(direct);
        friends.addAll(uuidsOf(indirect));
        int orders = 0;
        for (JSONObject o : shown) {
            orders += friends.contains(o.getString("uuid")) ? 1 : 0;
        }
        double profit = 0;
        double vipProfit = 0;
        for (JSONObject record : Api.listOf(api.recordsByUuid, user)) {
            if (record.optInt("type") == 9) {
                profit += record.getDouble("amount");
                vipProfit += record.optBoolean("vip") ? record.getDouble("amount") : 0;
            }
        }
        return Api.ok(new JSONObject()
                .put("profit", money(profit))
                .put("lv1_total", direct.size())
                .put("lv2_total", indirect.size())
                .put("lv1_yesterday", count(direct, false, true))
                .put("lv2_yesterday", count(indirect, false, true))
                .put("vip_profit", money(vipProfit))
                .put("vip1_total", count(direct, true, false))
                .put("vip2_total", count(indirect, true, false))
                .put("vip1_yesterday", count(direct, true, true))
                .put("vip2_yesterday", count(indirect, true, true))
                .put("order_count", orders)
                .put("is_update", direct.size() >= 100 && indirect.size() >= 200 && orders >= 300));
    }

    /** The friends of a level ("0" both), only VIPs or only yesterday's as asked, newest first. */
    private Object referrals(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        List<JSONObject> direct = invitedBy(new HashSet<>(Arrays.asList(user.getString("uuid"))));
        List<JSONObject> indirect = invitedBy(uuidsOf(direct));
        String level = r.param("level");
        List<Object> list = new ArrayList<>();
        for (JSONObject u : api.usersByUuid.values()) {
            int friendLevel = direct.contains(u) ? 1 : indirect.contains(u) ? 2 : 0;
            if (friendLevel == 0 || !(level.equals("0") || level.equals("" + friendLevel))
                    || r.param("is_vip").equals("1") && !u.optBoolean("is_vip")
                    || r.param("is_last").equals("1") && !joinedYesterday(u)) {
                continue;
            }
            JSONObject inviter = api.usersByUuid.get(u.getString("inviter_uuid"));
            list.add(0, new JSONObject().put("avatar", u.getString("avatar")).put("nickname", u.getString("nickname"))
                    .put("level", friendLevel).put("time", u.optString("created"))
                    .put("pnickname", inviter.getString("nickname")));
        }
        return Api.page(list, r);
    }

    // ---- shown orders

    /** Task 5: records the order number as shown, spends a voucher if asked, and gives a draw. */
    private Object show(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        String sn = r.param("sn");
        if (!sn.matches("\\d{16,20}")) {
            return Api.error(10, "订单号格式不正确");
        }
        boolean first = true;
        for (JSONObject o : shown) {
            if (o.getString("sn").equals(sn)) {
                return Api.error(11, "该订单已晒过");
            }
            first &= !o.getString("uuid").equals(user.getString("uuid"));
        }
        JSONObject draws = drawsOf(user);
        boolean free = r.param("use_voucher").equals("1");
        if (free && draws.getInt("voucher") == 0) {
            return Api.error(12, "没有免单券");
        }
        // The goods of the user's own shopping order with this number, when there is one.
        JSONObject goods = null;
        for (JSONObject o : Api.listOf(api.ordersByUuid, user)) {
            if (Arrays.asList(o.optString("sn").split(",")).contains(sn)) {
                goods = api.goodsById.get(o.optString("item_id"));
            }
        }
        double paid = goods == null ? 0 : goods.getDouble("qprice");
        JSONObject order = new JSONObject().put("uuid", user.getString("uuid")).put("sn", sn)
                .put("title", goods == null ? "" : goods.getString("title"))
                .put("thumb", goods == null ? "" : goods.getString("thumb"))
                .put("time", Api.TIME.format(Api.now()))
                .put("payment_amount", money(paid))
                .put("amount", goods == null ? "0.00" : goods.getString(user.getBoolean("is_vip") ? "vip_rebate" : "rebate"))
                .put("stats", 0)
                .put("free", free ? money(goods == null ? VOUCHER_AMOUNT : Math.min(paid, VOUCHER_AMOUNT)) : "")
                .put("first", first);
        shown.add(order);
        draws.put("voucher", draws.getInt("voucher") - (free ? 1 : 0))
                .put("count", Math.min(MAX_DRAWS, draws.getInt("count") + 1));
        drawsOf(user); // the clock of the next draw stops when full
        // A friend's first shown order rewards the inviter 1 yuan and the inviter's inviter 0.5.
        JSONObject inviter = api.usersByUuid.get(user.optString("inviter_uuid"));
        if (first && inviter != null) {
            reward(inviter, user, 1, "直属好友首晒奖励");
            JSONObject second = api.usersByUuid.get(inviter.optString("inviter_uuid"));
            if (second != null) {
                reward(second, user, 0.5, "间属好友首晒奖励");
            }
        }
        return Api.ok(order);
    }

    /** Adds a friend reward (balance record type 9) to the user's balance. */
    private void reward(JSONObject user, JSONObject friend, double amount, String name) throws JSONException {
        Api.listOf(api.recordsByUuid, user).add(new JSONObject().put("type", 9).put("name", name)
                .put("thumb", friend.getString("avatar")).put("time", Api.TIME.format(Api.now())).put("amount", money(amount))
                .put("balance", money(amount)).put("vip", friend.getBoolean("is_vip")));
        Api.credit(user, BigDecimal.valueOf(amount));
    }

    private Object myOrders(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        List<Object> list = new ArrayList<>();
        for (JSONObject o : shown) {
            if (o.getString("uuid").equals(user.getString("uuid"))) {
                list.add(0, o);
            }
        }
        return Api.page(list, r);
    }

    private Object friendOrders(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        Set<String> direct = uuidsOf(invitedBy(new HashSet<>(Arrays.asList(user.getString("uuid")))));
        Set<String> indirect = uuidsOf(invitedBy(direct));
        List<Object> list = new ArrayList<>();
        for (JSONObject o : shown) {
            String uuid = o.getString("uuid");
            if (direct.contains(uuid) || indirect.contains(uuid)) {
                list.add(0, new JSONObject(o.toString()).put("type", direct.contains(uuid) ? "直属好友" : "间属好友"));
            }
        }
        return Api.page(list, r);
    }

    // ---- draws

    /** The user's draws, with the draws that came with time added. */
    private JSONObject drawsOf(JSONObject user) throws JSONException {
        JSONObject draws = drawsByUuid.get(user.getString("uuid"));
        if (draws == null) {
            draws = new JSONObject().put("count", 0).put("voucher", 0).put("made", 0).put("next_at", 0L);
            drawsByUuid.put(user.getString("uuid"), draws);
        }
        long now = System.currentTimeMillis();
        while (draws.getInt("count") < MAX_DRAWS && draws.getLong("next_at") > 0 && now >= draws.getLong("next_at")) {
            draws.put("count", draws.getInt("count") + 1).put("next_at", draws.getLong("next_at") + DRAW_PERIOD);
        }
        if (draws.getInt("count") >= MAX_DRAWS) {
            draws.put("next_at", 0L);
        } else if (draws.getLong("next_at") == 0) {
            draws.put("next_at", now + DRAW_PERIOD);
        }
        return draws;
    }

    private static int ratioOf(JSONObject user) {
        return RATIOS[Math.max(1, Math.min(RATIOS.length, user.optInt("level", 1))) - 1];
    }

    private Object drawInfos(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        JSONObject draws = drawsOf(user);
        long next = draws.getLong("next_at");
        return Api.envelope(0, "", new JSONObject()
                .put("voucher", String.valueOf(draws.getInt("voucher")))
                .put("ratio", ratioOf(user) + "%")
                .put("count", draws.getInt("count"))
                .put("diff_time", next == 0 ? 0 : (int) ((next - System.currentTimeMillis()) / 1000)));
    }

    private Object draw(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        JSONObject draws = drawsOf(user);
        if (draws.getInt("count") == 0) {
            return Api.error(13, "抽奖次数不足");
        }
        int made = draws.getInt("made") + 1;
        int ratio = ratioOf(user);
        boolean won = (made * ratio + 50) / 100 > ((made - 1) * ratio + 50) / 100;
        draws.put("count", draws.getInt("count") - 1).put("made", made)
                .put("voucher", draws.getInt("voucher") + (won ? 1 : 0));
        drawsOf(user); // the clock of the next draw starts when one is missing
        if (won) {
            wins.add(0, new JSONObject().put("avatar", user.getString("avatar")).put("nickname", user.getString("nickname"))
                    .put("amount", money(VOUCHER_AMOUNT)).put("time", Api.TIME.format(Api.now())));
        }
        return Api.envelope(0, "", new JSONObject().put("is_get", won));
    }

    /** The latest wins (general) and the biggest (top), page_size of each. */
    private Object latest(Backend.Request r) throws JSONException {
        int size = Math.max(1, r.intParam("page_size", 2));
        List<JSONObject> top = new ArrayList<>(wins);
        top.sort((a, b) -> Double.compare(b.optDouble("amount"), a.optDouble("amount")));
        return Api.ok(new JSONObject().put("general", new JSONArray(wins.subList(0, Math.min(size, wins.size()))))
                .put("top", new JSONArray(top.subList(0, Math.min(size, top.size())))));
    }

    private static String money(double amount) {
        return String.format("%.2f", amount);
    }
}
