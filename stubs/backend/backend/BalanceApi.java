// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backend replacement's endpoints for profit, withdrawal, the shopping bank and points. The
 * user's balance records (api.recordsByUuid: {type, balance, time, ...}, time "yyyy-MM-dd HH:mm:ss")
 * and member fields are the state; the bill types, the points rate and the bank terms come from
 * balance.json.
 */
final class BalanceApi {

    private final Api api;
    private final JSONObject config = Api.readData("balance.json");

    BalanceApi(Api api) {
        this.api = api;
        api.route("GET /v3/balance/type", r -> Api.page(jsonList(config.getJSONArray("types")), r));
        api.route("GET /v3/balance/bill", this::bill);
        api.route("GET /v3/balance/record", this::records);
        api.route("POST /v3/balance/cash", this::cash);
        api.route("GET /v3/bank/profit", this::bankProfit);
        api.route("GET /v3/bank/detail", this::bankDetail);
        api.route("POST /v3/integral/exchange", this::exchange);
        api.route("GET /v3/integral/record", this::integralRecords);
    }

    // ---- balance

    /**
     * The caller's income and expense, newest first: type 0 is all; start_time and end_time
     * (epoch seconds of the device's midnights, or now; either may be empty) take the records
     * made from start_time to a day after end_time, so a picked end day is taken whole.
     * statistics sums the income listed, and the part of it made today.
     */
    private Object bill(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        int type = r.intParam("type", 0);
        long start = r.intParam("start_time", 0);
        long end = r.intParam("end_time", Integer.MAX_VALUE);
        String today = Api.now().toLocalDate().toString();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountToday = BigDecimal.ZERO;
        List<Object> items = new ArrayList<>();
        for (JSONObject record : newestFirst(Api.listOf(api.recordsByUuid, user))) {
            long made = secondsOf(record.getString("time"));
            if ((type != 0 && record.getInt("type") != type) || made < start || made >= end + 86400) {
                continue;
            }
            JSONObject billType = typeOf(record.getInt("type"));
            BigDecimal value = new BigDecimal(record.getString("balance"));
            if (!billType.getBoolean("expense")) {
                amount = amount.add(value);
                amountToday = record.getString("time").startsWith(today) ? amountToday.add(value) : amountToday;
            }
            items.add(new JSONObject().put("thumb", billType.getString("thumb")).put("name", billType.getString("name"))
                    .put("time", record.getString("time"))
                    .put("amount", (billType.getBoolean("expense") ? "-" : "+") + Api.money(value)));
        }
        JSONObject page = Api.page(items, r);
        page.getJSONObject("result").put("statistics",
                new JSONObject().put("amount", Api.money(amount)).put("amount_today", Api.money(amountToday)));
        return page;
    }

    /** The caller's balance records of one type (2 withdrawals, 6 task income ...), newest first. */
    private Object records(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        List<Object> list = new ArrayList<>();
        for (JSONObject record : newestFirst(Api.listOf(api.recordsByUuid, user))) {
            if (record.getInt("type") == r.intParam("type", 0)) {
                list.add(record);
            }
        }
        return Api.page(list, r);
    }

    /**
     * A withdrawal to the caller's Alipay account: the amount comes off the balance and a
     * withdrawal record (type 2) is added; the code is the one sent for "withdrawals".
     */
    private Object cash(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        BigDecimal amount = decimal(r.param("balance"));
        BigDecimal balance = new BigDecimal(user.getString("balance"));
        if (amount.signum() <= 0 || amount.scale() > 2) {
            return Api.error(12, "提现金额不正确");
        } else if (user.getString("alipay").isEmpty()) {
            return Api.error(11, "请先绑定支付宝");
        } else if (amount.compareTo(balance) > 0) {
            return Api.error(10, "余额不足");
        } else if (!api.codeMatches("withdrawals", user.getString("mobile"), r.param("verification"))) {
            return Api.error(2, "验证码错误");
        }
        user.put("balance", Api.money(balance.subtract(amount)));
        api.addRecord(user, 2, amount).put("alipay", user.getString("alipay")).put("name", r.param("name"))
                .put("stats", "审核中");
        return Api.ok(new JSONObject());
    }

    // ---- shopping bank

    /** The caller's bank profit (records of the bank type), payments, and the terms of their level. */
    private Object bankProfit(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        JSONObject bank = config.getJSONObject("bank");
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal today = BigDecimal.ZERO;
        String day = Api.now().toLocalDate().toString();
        for (JSONObject record : bankRecords(user)) {
            total = total.add(new BigDecimal(record.getString("balance")));
            if (record.getString("time").startsWith(day)) {
                today = today.add(new BigDecimal(record.getString("balance")));
            }
        }
        JSONArray ratios = bank.getJSONArray("ratio_by_level");
        int level = Math.min(Math.max(user.optInt("level", 1), 1), ratios.length());
        return Api.ok(new JSONObject().put("profit_today", Api.money(today)).put("profit_total", Api.money(total))
                .put("payment_total", user.getString("payment_total")).put("bank_ratio", ratios.getString(level - 1))
                .put("bank_payment_limit", bank.getString("payment_limit")));
    }

    /** The caller's bank profit rows, newest first. */
    private Object bankDetail(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        String name = typeOf(config.getJSONObject("bank").getInt("type")).getString("name");
        List<Object> rows = new ArrayList<>();
        for (JSONObject record : newestFirst(bankRecords(user))) {
            rows.add(new JSONObject().put("time", record.getString("time"))
                    .put("balance", "+" + Api.money(new BigDecimal(record.getString("balance")))).put("type", name));
        }
        return Api.page(rows, r);
    }

    private List<JSONObject> bankRecords(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject record : Api.listOf(api.recordsByUuid, user)) {
            if (record.getInt("type") == config.getJSONObject("bank").getInt("type")) {
                list.add(record);
            }
        }
        return list;
    }

    // ---- points

    /**
     * Exchanges points for balance at balance.json's rate, refused above the caller's points;
     * recorded as a points record (task "0") and a balance record (type 3).
     */
    private Object exchange(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        int integral = r.intParam("integral", 0);
        int points = Integer.parseInt(user.getString("integral"));
        if (integral <= 0) {
            return Api.error(14, "兑换积分不正确");
        } else if (integral > points) {
            return Api.error(13, "积分不足");
        }
        BigDecimal yuan = new BigDecimal(integral).divide(new BigDecimal(config.getInt("integral_per_yuan")), 2,
                RoundingMode.DOWN);
        user.put("integral", String.valueOf(points - integral));
        Api.credit(user, yuan);
        api.addRecord(user, 3, yuan);
        Api.listOf(api.integralRecordsByUuid, user).add(new JSONObject().put("time", Api.TIME.format(Api.now())).put("task", "0")
                .put("integral", "-" + integral).put("type", r.param("type")));
        return Api.ok(new JSONObject());
    }

    private Object integralRecords(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        return Api.page(new ArrayList<Object>(newestFirst(Api.listOf(api.integralRecordsByUuid, user))), r);
    }

    // ---- helpers

    private JSONObject typeOf(int id) throws JSONException {
        JSONArray types = config.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("id") == id) {
                return types.getJSONObject(i);
            }
        }
        throw new JSONException("no bill type " + id);
    }

    private static List<JSONObject> jsonList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    /** Epoch seconds of a record's "yyyy-MM-dd HH:mm:ss" time, which is of the replacement's clock (Api.ZONE). */
    private static long secondsOf(String time) {
        return LocalDateTime.parse(time, Api.TIME).atZone(Api.ZONE).toEpochSecond();
    }

    private static BigDecimal decimal(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
