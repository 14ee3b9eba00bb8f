// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend replacement's endpoints: each answers from data.json and the in-memory state (users,
 * verification codes and the rest) that the app's calls change.
 */
public final class Api {

    static final byte[] PLACEHOLDER_PNG = read("stubs/backend/placeholder.png");

    /** The test account: its verification code comes back in result.data, as the app expects. */
    public static final String TEST_MOBILE = "10000000000";

    final JSONObject data;
    public final Map<String, JSONObject> goodsById = new LinkedHashMap<>();
    public final Map<String, JSONObject> usersByUuid = new LinkedHashMap<>();
    /** Each user's balance records (as /v3/balance/record lists them), newest last. */
    public final Map<String, List<JSONObject>> recordsByUuid = new HashMap<>();
    /** Each user's points records (as /v3/integral/record lists them), newest last. */
    public final Map<String, List<JSONObject>> integralRecordsByUuid = new HashMap<>();
    /** Each user's shopping orders (recorded by /v3/orders/create), newest last. */
    public final Map<String, List<JSONObject>> ordersByUuid = new HashMap<>();
    /** Files taken by the upload host, by key; served at http://img.example/img/{key}. */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Payment orders (/v3/order/create) by id. */
    final Map<String, JSONObject> paymentOrders = new LinkedHashMap<>();
    /** What /v3/tasks/execute does for each task id (1 sign-in, 2-4 shares, 5 show ...). */
    final Map<String, Handler> taskExecutors = new HashMap<>();
    /** What a paid payment order of a type ("1" upgrade, "2" challenge entry) does. */
    final Map<String, PaidHandler> onPaid = new HashMap<>();
    final Map<String, String> uuidByToken = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final String anonymousToken = "anon-" + UUID.randomUUID();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Paths that answer a server's error page (status 502, not JSON) while listed; tests list them. */
    public final java.util.Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Favourites and history, which a goods' detail reads. */
    private final GoodsApi goodsApi;
    final Random random = new Random();
    private int nextUserId = 1;

    Api(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray goods = data.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            goodsById.put(goods.getJSONObject(i).getString("id"), goods.getJSONObject(i));
        }
        route("GET /v3/common/verify", this::verify);
        route("POST /v3/member/login", this::login);
        route("GET /v3/member/info", this::memberInfo);
        route("GET /v3/system/system", r -> ok(new JSONObject(data.getJSONObject("system").toString())
                .put("auth", anonymousToken)));
        route("GET /v3/banner/banners", this::banners);
        route("GET /v3/product/products", this::products);
        route("GET /v3/product/display", r -> ok(new JSONObject()));
        route("GET /v3/product/detail", this::productDetail);
        route("GET /v3/popular/popular", r -> popular());
        route("GET /v3/activity/activity", this::activityGoods);
        route("GET /v3/checklist/checklist", r -> checklist());
        route("GET /v3/notification/pop", r -> ok(data.getJSONArray("notifications")));
        route("GET /v3/announce/lists", this::announcements);
        route("PUT /v3/member/*/edit", this::editMember);
        route("GET /v3/tasks/execute", this::executeTask);
        route("POST /v3/tasks/execute", this::executeTask);
        route("POST /v3/order/create", this::createPaymentOrder);
        route("POST /v3/order/payout", this::payout);
        route("POST /v3/order/notify", this::paymentNotified);

        new HomeApi(this);
        goodsApi = new GoodsApi(this);
        new MemberApi(this);
        new BalanceApi(this);
        new TaskApi(this);
        new InviteApi(this);
        new OrderApi(this);
    }

    /** Reacts to a payment order paid in full. */
    public interface PaidHandler {
        void paid(JSONObject user, JSONObject order) throws JSONException;
    }

    /** A user's list in one of the per-user maps, made on first use. */
    static List<JSONObject> listOf(Map<String, List<JSONObject>> map, JSONObject user) throws JSONException {
        return map.computeIfAbsent(user.getString("uuid"), k -> new ArrayList<>());
    }

    /** A balance record of the user's (type, amount, time by the replacement's clock), added as the newest. */
    JSONObject addRecord(JSONObject user, int type, BigDecimal amount) throws JSONException {
        JSONObject record = new JSONObject().put("type", type).put("balance", money(amount)).put("time", TIME.format(now()));
        listOf(recordsByUuid, user).add(record);
        return record;
    }

    /** Adds an income to the user's balance and total balance. */
    static void credit(JSONObject user, BigDecimal amount) throws JSONException {
        for (String field : new String[] {"balance", "total_balance"}) {
            user.put(field, money(new BigDecimal(user.getString(field)).add(amount)));
        }
    }

    /** An amount as the app shows money: two decimals. */
    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A data file beside data.json, for an area's own data. */
    static JSONObject readData(String name) {
        try {
            return new JSONObject(new String(read("stubs/backend/" + name), java.nio.charset.StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** One endpoint. */
    public interface Handler {
        Object handle(Backend.Request r) throws JSONException;
    }

    /** Adds an endpoint: "METHOD /path", where a path segment "*" matches any one segment. */
    public void route(String methodAndPath, Handler handler) {
        routes.put(methodAndPath, handler);
    }

    Object answer(Backend.Request r) throws JSONException {
        if (failing.contains(r.path)) {
            r.status = 502;
            return "<html><body><h1>502 Bad Gateway</h1></body></html>";
        }
        String route = r.method + " " + r.path;
        Handler handler = routes.get(route);
        if (handler == null) {
            String[] segments = route.split("/");
            for (Map.Entry<String, Handler> entry : routes.entrySet()) {
                String[] pattern = entry.getKey().split("/");
                boolean matches = pattern.length == segments.length;
                for (int i = 0; matches && i < pattern.length; i++) {
                    matches = pattern[i].equals("*") || pattern[i].equals(segments[i]);
                }
                if (matches) {
                    handler = entry.getValue();
                }
            }
        }
        return handler == null ? error(404, "未提供的接口: " + route) : handler.handle(r);
    }

    // ---- members

    private Object verify(Backend.Request r) throws JSONException {
        String mobile = r.param("mobile");
        if (!mobile.matches("1\\d{10}")) {
            return error(1, "手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(r.param("type") + ":" + mobile, code);
        JSONArray result = new JSONArray();
        if (TEST_MOBILE.equals(mobile)) {
            result.put(code);
        }
        return ok(result);
    }

    /** The replacement's time zone, and how far its clock runs from the real one (tests move it). */
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    public static volatile Duration clockOffset = Duration.ZERO;
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The replacement's clock: every area dates its records and days by it. */
    public static LocalDateTime now() {
        return LocalDateTime.now(ZONE).plus(clockOffset);
    }

    /** The code last sent to a mobile for a purpose ("register", "withdrawals" ...), as its SMS would show it. */
    public String codeSentTo(String type, String mobile) {
        synchronized (this) {
            return codes.get(type + ":" + mobile);
        }
    }

    boolean codeMatches(String type, String mobile, String code) {
        return code.length() > 0 && code.equals(codes.remove(type + ":" + mobile));
    }

    private Object login(Backend.Request r) throws JSONException {
        String mobile = r.param("mobile");
        if (!codeMatches("register", mobile, r.param("verification"))) {
            return error(2, "验证码错误");
        }
        JSONObject user = null;
        for (JSONObject u : usersByUuid.values()) {
            if (mobile.equals(u.optString("mobile"))) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(mobile);
            String inviter = r.param("introduce");
            if (inviter.length() > 0) {
                JSONObject introducer = userByInviteCode(inviter);
                if (introducer == null) {
                    return error(3, "邀请码不存在");
                }
                user.put("introducer", inviter).put("inviter_uuid", introducer.getString("uuid"));
            }
            usersByUuid.put(user.getString("uuid"), user);
        }
        user.put("alias", r.param("alias"));
        user.put("imei", r.param("imei"));
        return ok(sessionOf(user));
    }

    JSONObject newUser(String mobile) throws JSONException {
        int id = nextUserId++;
        return new JSONObject()
                .put("id", id)
                .put("uuid", UUID.randomUUID().toString())
                .put("mobile", mobile)
                .put("nickname", "淘友" + mobile.substring(mobile.length() - 4))
                .put("avatar", "http://img.example/img/avatar" + id + ".png")
                .put("sex", 1)
                .put("alipay", "")
                .put("introducer", "")
                .put("invite_code", String.format("%012d", 100000000000L + id))
                .put("level", 1)
                .put("l_name", "普通会员")
                .put("birth", "1990-01-01")
                .put("integral", "0")
                .put("total_balance", "0.00")
                .put("balance", "0.00")
                .put("payment_total", "0.00")
                .put("is_push", 2)
                .put("is_online", 1)
                .put("is_vip", false)
                .put("is_sign", false)
                .put("sign_days", 0)
                .put("last_sign_time", "")
                .put("created", TIME.format(now()));
    }

    /** A new token for the user; the member object with it as "auth". */
    JSONObject sessionOf(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        uuidByToken.put(token, user.getString("uuid"));
        return new JSONObject(user.toString()).put("auth", token);
    }

    JSONObject userByInviteCode(String code) {
        for (JSONObject u : usersByUuid.values()) {
            if (code.equals(u.optString("invite_code"))) {
                return u;
            }
        }
        return null;
    }

    /** The signed-in user of the call, from its Authorization header; null for none. */
    JSONObject caller(Backend.Request r) {
        String uuid = r.auth == null ? null : uuidByToken.get(r.auth);
        return uuid == null ? null : usersByUuid.get(uuid);
    }

    private Object memberInfo(Backend.Request r) throws JSONException {
        JSONObject user = caller(r);
        if (user == null || !user.getString("uuid").equals(r.param("uuid"))) {
            return error(401, "请重新登录");
        }
        // Signed in today, by the day of the last sign-in.
        user.put("is_sign", user.getString("last_sign_time").startsWith(now().toLocalDate().toString()));
        return ok(new JSONObject(user.toString()).put("auth", r.auth));
    }

    /** One field (or, for Alipay, the account with its code) of the caller's profile. */
    private Object editMember(Backend.Request r) throws JSONException {
        JSONObject user = caller(r);
        if (user == null || !r.path.split("/")[3].equals(user.getString("uuid"))) {
            return error(401, "请重新登录");
        }
        for (String field : new String[] {"nickname", "sex", "is_push", "alias", "avatar", "birth"}) {
            if (r.params.containsKey(field)) {
                String value = r.param(field);
                if (field.equals("birth")) {
                    String[] ymd = value.split("-");
                    value = String.format("%04d-%02d-%02d", Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]),
                            Integer.parseInt(ymd[2]));
                } else if (field.equals("avatar") && !value.startsWith("http")) {
                    value = "http://img.example/img/" + value;
                }
                user.put(field, field.equals("sex") || field.equals("is_push") ? Integer.valueOf(value) : value);
            }
        }
        if (r.params.containsKey("alipay")) {
            if (!codeMatches("alipay", user.getString("mobile"), r.param("verification"))) {
                return error(2, "验证码错误");
            }
            user.put("alipay", r.param("alipay"));
        }
        if (r.params.containsKey("invite_code")) {
            JSONObject inviter = userByInviteCode(r.param("invite_code"));
            if (user.getString("introducer").length() > 0) {
                return error(8, "已绑定过邀请码");
            } else if (inviter == null || inviter == user) {
                return error(3, "邀请码不存在");
            }
            user.put("introducer", r.param("invite_code")).put("inviter_uuid", inviter.getString("uuid"));
            // The reward that the bind screen announces: 200 into the shopping bank, as its records (type 4) are kept.
            addRecord(user, 4, new BigDecimal(200));
            credit(user, new BigDecimal(200));
        }
        return ok(user);
    }

    private Object executeTask(Backend.Request r) throws JSONException {
        Handler executor = taskExecutors.get(r.param("id"));
        if (caller(r) == null) {
            return error(401, "请先登录");
        }
        return executor == null ? error(9, "任务不存在") : executor.handle(r);
    }

    // ---- payment orders: paid through Alipay, which notifies /v3/order/notify

    private Object createPaymentOrder(Backend.Request r) throws JSONException {
        JSONObject user = caller(r);
        if (user == null) {
            return error(401, "请先登录");
        }
        String type = r.param("type");
        String amount = type.equals("1") ? "99.00" : r.param("amount");
        if (!onPaid.containsKey(type) || !amount.matches("\\d+(\\.\\d+)?")) {
            return error(6, "订单参数错误");
        }
        String id = String.valueOf(paymentOrders.size() + 1);
        JSONObject order = new JSONObject().put("id", id).put("uuid", user.getString("uuid"))
                .put("type", type).put("amount", amount).put("paid", false);
        paymentOrders.put(id, order);
        return ok(new JSONObject().put("id", id).put("amount", amount));
    }

    private Object payout(Backend.Request r) throws JSONException {
        JSONObject user = caller(r);
        JSONObject order = paymentOrders.get(r.param("id"));
        if (user == null || order == null || !order.getString("uuid").equals(user.getString("uuid"))) {
            return error(7, "订单不存在");
        }
        String orderStr = "out_trade_no=" + order.getString("id") + "&total_amount=" + order.getString("amount")
                + "&notify_url=https://api.example/v3/order/notify";
        return ok(new JSONObject().put("order_str", orderStr));
    }

    private Object paymentNotified(Backend.Request r) throws JSONException {
        JSONObject order = paymentOrders.get(r.param("out_trade_no"));
        if (order == null || !r.param("trade_status").equals("TRADE_SUCCESS")) {
            return error(7, "订单不存在");
        }
        if (!order.getBoolean("paid")) {
            order.put("paid", true);
            onPaid.get(order.getString("type")).paid(usersByUuid.get(order.getString("uuid")), order);
        }
        return ok(new JSONObject());
    }

    // ---- catalogue

    private Object banners(Backend.Request r) throws JSONException {
        JSONArray all = data.getJSONArray("banners");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("position") == r.intParam("position", -1)) {
                list.add(all.getJSONObject(i));
            }
        }
        return page(list, r);
    }

    private Object products(Backend.Request r) throws JSONException {
        int position = r.intParam("position", 0);
        int category = r.intParam("category", 0);
        String keywords = r.param("keywords");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject goods : goodsById.values()) {
            if (position > 0 && !goods.getJSONArray("positions").toString().contains(String.valueOf(position))) {
                continue;
            }
            if (category > 0 && category != goods.getInt("category")) {
                continue;
            }
            if (r.param("high_comm").equals("1") && goods.getInt("high_comm") != 1) {
                continue;
            }
            if (keywords.length() > 0 && !goods.getString("title").contains(keywords)) {
                continue;
            }
            list.add(goods);
        }
        if (r.param("orders").equals("p_biz_30_day")) {
            list.sort(Comparator.comparingInt((JSONObject g) -> g.optInt("biz_30_day")).reversed());
        }
        return pageOfGoods(list, r);
    }

    /** A page of goods, each with the page number it was served on (echoed back by display). */
    Object pageOfGoods(List<JSONObject> goods, Backend.Request r) throws JSONException {
        int page = Math.max(1, r.intParam("page", 1));
        List<Object> list = new ArrayList<>();
        for (JSONObject g : goods) {
            list.add(new JSONObject(g.toString()).put("page", page));
        }
        return page(list, r);
    }

    private Object productDetail(Backend.Request r) throws JSONException {
        JSONObject goods = goodsById.get(r.param("id"));
        if (goods == null) {
            return error(4, "商品不存在");
        }
        return ok(goodsApi.detailFor(caller(r), new JSONObject(goods.toString())));
    }

    private Object popular() throws JSONException {
        JSONArray popular = new JSONArray(data.getJSONArray("popular").toString());
        for (int i = 0; i < popular.length(); i++) {
            JSONArray index = popular.getJSONObject(i).getJSONArray("index");
            for (int j = 0; j < index.length(); j++) {
                JSONArray ids = index.getJSONObject(j).getJSONArray("goods");
                JSONArray goods = new JSONArray();
                for (int k = 0; k < ids.length(); k++) {
                    JSONObject g = goodsById.get(ids.getString(k));
                    goods.put(new JSONObject().put("gid", g.get("id")).put("thumb", g.get("thumb"))
                            .put("qprice", g.get("qprice")));
                }
                index.getJSONObject(j).put("goods", goods);
            }
        }
        return envelope(0, "", popular);
    }

    private Object activityGoods(Backend.Request r) throws JSONException {
        JSONObject activity = activity(r.intParam("id", 0));
        if (activity == null) {
            return error(5, "活动不存在");
        }
        List<JSONObject> goods = new ArrayList<>();
        JSONArray ids = activity.getJSONArray("goods");
        for (int i = 0; i < ids.length(); i++) {
            goods.add(goodsById.get(ids.getString(i)));
        }
        return pageOfGoods(goods, r);
    }

    JSONObject activity(int id) throws JSONException {
        JSONArray activities = data.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            if (activities.getJSONObject(i).getInt("id") == id) {
                return activities.getJSONObject(i);
            }
        }
        return null;
    }

    private Object checklist() throws JSONException {
        JSONArray checklist = new JSONArray(data.getJSONArray("checklist").toString());
        for (int i = 0; i < checklist.length(); i++) {
            JSONArray ids = checklist.getJSONObject(i).getJSONArray("goods");
            JSONArray goods = new JSONArray();
            for (int k = 0; k < ids.length(); k++) {
                JSONObject g = goodsById.get(ids.getString(k));
                goods.put(new JSONObject().put("gid", g.get("id")).put("thumb", g.get("thumb"))
                        .put("title", g.get("title")).put("qprice", g.get("qprice")).put("stats", true));
            }
            checklist.getJSONObject(i).put("goods", goods);
        }
        return ok(checklist);
    }

    private Object announcements(Backend.Request r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray all = data.getJSONArray("announcements");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = new JSONObject(all.getJSONObject(i).toString());
            boolean read = user != null && user.optJSONArray("read_announcements") != null
                    && ("," + user.getJSONArray("read_announcements").join(",") + ",").contains("," + a.getInt("id") + ",");
            list.add(a.put("read", read ? 0 : 1));
        }
        return page(list, r);
    }

    // ---- envelope

    static JSONObject envelope(int errno, String errmsg, Object result) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", errmsg).put("result", result);
    }

    static JSONObject ok(Object data) throws JSONException {
        return envelope(0, "", new JSONObject().put("data", data));
    }

    static JSONObject error(int errno, String errmsg) throws JSONException {
        return envelope(errno, errmsg, new JSONObject());
    }

    /** One page of a list, with result.meta.total_pages, from the call's page and page_size. */
    static JSONObject page(List<?> all, Backend.Request r) throws JSONException {
        int size = Math.max(1, r.intParam("page_size", 20));
        int page = Math.max(1, r.intParam("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            items.put(all.get(i));
        }
        JSONObject meta = new JSONObject().put("total_pages", (all.size() + size - 1) / size)
                .put("page", page).put("page_size", size);
        return envelope(0, "", new JSONObject().put("data", items).put("meta", meta));
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
