// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend replacement's endpoints for tasks, daily sign-in and the challenge, from tasks.json
 * and what the users do. A challenge is joined (a paid order of type "2") on one day for the next
 * day, whose punch-in window is PUNCH_START to PUNCH_END; it is settled when the window ends:
 * those who punched in share the stakes of those who did not.
 */
public final class TaskApi {

    /** The daily punch-in window of a challenge (two hours, as the app counts down to it). */
    public static final LocalTime PUNCH_START = LocalTime.of(6, 0);
    public static final LocalTime PUNCH_END = LocalTime.of(8, 0);

    private final Api api;
    private final JSONObject data = Api.readData("tasks.json");
    private final Map<String, JSONObject> tasksById = new LinkedHashMap<>();
    /** Tasks done: uuid, task, day, amount, integral. */
    private final List<JSONObject> executions = new ArrayList<>();
    /** Challenge entries, in the order they were paid: uuid, day (of the challenge), amount, time, punched. */
    private final List<JSONObject> entries = new ArrayList<>();

    TaskApi(Api api) throws JSONException {
        this.api = api;
        JSONArray tasks = data.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            tasksById.put(tasks.getJSONObject(i).getString("id"), tasks.getJSONObject(i));
        }
        api.route("GET /v3/tasks/tasks", this::tasks);
        api.route("GET /v3/tasks/detail", this::detail);
        api.route("GET /v3/tasks/ranking", this::ranking);
        api.route("GET /v3/share/template", this::templates);
        for (String id : new String[] {"1", "2", "3", "4"}) {
            api.taskExecutors.put(id, this::execute);
        }
        api.route("GET /v3/challenge/infos", this::challengeInfos);
        api.route("GET /v3/challenge/latest", this::challengeLatest);
        api.route("PUT /v3/challenge/punch", this::punch);
        api.route("GET /v3/challenge/myRecord", this::myRecord);
        api.route("GET /v3/challenge/list", this::challengeList);
        api.onPaid.put("2", this::joined);
    }


    // ---- tasks

    private Object tasks(Backend.Request r) throws JSONException {
        return Api.page(new ArrayList<>(tasksById.values()), r);
    }

    private Object templates(Backend.Request r) throws JSONException {
        JSONArray all = data.getJSONArray("templates");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("type").equals(r.param("type"))) {
                list.add(all.getJSONObject(i));
            }
        }
        return Api.ok(new JSONArray(list));
    }

    /** Credits a task once a day: the reward to balance and integral, a task income record, and for sign-in the streak. */
    private Object execute(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        String id = r.param("id");
        JSONObject task = tasksById.get(id);
        LocalDateTime now = Api.now();
        LocalDate today = now.toLocalDate();
        if (!done(id, user.getString("uuid"), today.toString()).isEmpty()) {
            return Api.error(11, id.equals("1") ? "今天已经签到过了" : "今天已经完成过这个任务了");
        }
        if (id.equals("1")) {
            boolean running = user.getString("last_sign_time").startsWith(today.minusDays(1).toString());
            user.put("sign_days", running ? user.getInt("sign_days") + 1 : 1).put("is_sign", true)
                    .put("last_sign_time", Api.TIME.format(now));
        }
        String amount = task.getString("amount");
        int integral = task.getInt("integral");
        Api.credit(user, new BigDecimal(amount));
        user.put("integral", String.valueOf(Integer.parseInt(user.getString("integral")) + integral));
        executions.add(new JSONObject().put("uuid", user.getString("uuid")).put("task", id).put("day", today.toString())
                .put("amount", amount).put("integral", integral));
        Api.listOf(api.recordsByUuid, user).add(new JSONObject().put("type", 6).put("time", Api.TIME.format(now))
                .put("stats", "已到账").put("balance", amount).put("task", task.getString("name")));
        Api.listOf(api.integralRecordsByUuid, user).add(new JSONObject().put("time", Api.TIME.format(now))
                .put("task", task.getString("name")).put("integral", "+" + integral).put("type", "1"));
        return Api.envelope(0, "", new JSONObject().put("integral", integral).put("data", new JSONObject(user.toString())));
    }

    /** The task with the caller's state today and its summaries (all users' and the caller's, today and in total). */
    private Object detail(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        JSONObject task = tasksById.get(r.param("id"));
        if (user == null) {
            return Api.error(401, "请先登录");
        } else if (task == null) {
            return Api.error(9, "任务不存在");
        }
        String id = r.param("id");
        String uuid = user.getString("uuid");
        LocalDate today = Api.now().toLocalDate();
        String last = user.getString("last_sign_time");
        boolean running = last.startsWith(today.toString()) || last.startsWith(today.minusDays(1).toString());
        return Api.ok(new JSONObject(task.toString())
                .put("days", id.equals("1") && running ? user.getInt("sign_days") : 0)
                .put("is_done", !done(id, uuid, today.toString()).isEmpty())
                .put("task_today", summary(done(id, null, today.toString())))
                .put("task_total", summary(done(id, null, null)))
                .put("member_task_today", summary(done(id, uuid, today.toString())))
                .put("member_task_total", summary(done(id, uuid, null))));
    }

    /** Everyone who did the task, most times first (then most earned, then first to do it). */
    private Object ranking(Backend.Request r) throws JSONException {
        Map<String, List<JSONObject>> byUser = new LinkedHashMap<>();
        for (JSONObject done : done(r.param("id"), null, null)) {
            byUser.computeIfAbsent(done.getString("uuid"), k -> new ArrayList<>()).add(done);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> e : byUser.entrySet()) {
            JSONObject user = api.usersByUuid.get(e.getKey());
            JSONObject sum = summary(e.getValue());
            rows.add(new JSONObject().put("avatar", user.getString("avatar")).put("nickname", user.getString("nickname"))
                    .put("counts", sum.getString("counts")).put("amount", sum.getString("amount")));
        }
        rows.sort(Comparator.comparingInt((JSONObject row) -> Integer.parseInt(row.optString("counts")))
                .thenComparing(row -> new BigDecimal(row.optString("amount"))).reversed());
        return Api.ok(new JSONArray(rows.subList(0, Math.min(rows.size(), 50))));
    }

    /** Executions of a task, by one user (or null for all) on one day (or null for all days). */
    private List<JSONObject> done(String task, String uuid, String day) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject done : executions) {
            if (done.getString("task").equals(task) && (uuid == null || done.getString("uuid").equals(uuid))
                    && (day == null || done.getString("day").equals(day))) {
                list.add(done);
            }
        }
        return list;
    }

    private static JSONObject summary(List<JSONObject> executions) throws JSONException {
        BigDecimal amount = BigDecimal.ZERO;
        int integral = 0;
        for (JSONObject done : executions) {
            amount = amount.add(new BigDecimal(done.getString("amount")));
            integral += done.getInt("integral");
        }
        return new JSONObject().put("counts", String.valueOf(executions.size())).put("amount", money(amount))
                .put("integral", String.valueOf(integral));
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.DOWN).toPlainString();
    }

    // ---- the challenge

    /** A paid entry: for tomorrow's challenge; paying again the same day raises the stake. */
    private void joined(JSONObject user, JSONObject order) throws JSONException {
        LocalDateTime now = Api.now();
        String day = now.toLocalDate().plusDays(1).toString();
        JSONObject entry = entryOf(user.getString("uuid"), day);
        if (entry == null) {
            entry = new JSONObject().put("uuid", user.getString("uuid")).put("day", day).put("amount", "0")
                    .put("punched", false);
        }
        entries.remove(entry);
        entries.add(entry.put("time", Api.TIME.format(now))
                .put("amount", new BigDecimal(entry.getString("amount")).add(new BigDecimal(order.getString("amount")))
                        .stripTrailingZeros().toPlainString()));
    }

    private JSONObject entryOf(String uuid, String day) throws JSONException {
        for (JSONObject entry : entries) {
            if (entry.getString("uuid").equals(uuid) && entry.getString("day").equals(day)) {
                return entry;
            }
        }
        return null;
    }

    private static LocalDateTime windowEnd(JSONObject entry) throws JSONException {
        return LocalDateTime.of(LocalDate.parse(entry.getString("day")), PUNCH_END);
    }

    /** The pool and entrants of tomorrow's challenge, the last settled one's outcome, and the caller's state. */
    private Object challengeInfos(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        LocalDateTime now = Api.now();
        String open = now.toLocalDate().plusDays(1).toString();
        String settled = now.toLocalDate().minusDays(now.toLocalTime().isBefore(PUNCH_END) ? 1 : 0).toString();
        BigDecimal pool = BigDecimal.ZERO;
        int joins = 0;
        int success = 0;
        int fail = 0;
        JSONObject mine = null;
        for (JSONObject entry : entries) {
            if (entry.getString("day").equals(open)) {
                pool = pool.add(new BigDecimal(entry.getString("amount")));
                joins++;
            } else if (entry.getString("day").equals(settled)) {
                success += entry.getBoolean("punched") ? 1 : 0;
                fail += entry.getBoolean("punched") ? 0 : 1;
            }
            if (entry.getString("uuid").equals(user.getString("uuid")) && now.isBefore(windowEnd(entry))
                    && (mine == null || entry.getString("day").compareTo(mine.getString("day")) < 0)) {
                mine = entry;
            }
        }
        return Api.ok(new JSONObject().put("amount_total", pool.stripTrailingZeros().toPlainString())
                .put("join_users", String.valueOf(joins)).put("success_count", String.valueOf(success))
                .put("fail_count", String.valueOf(fail)).put("is_signup", mine != null)
                .put("is_punch", mine != null && mine.getBoolean("punched"))
                .put("is_join", entryOf(user.getString("uuid"), open) != null)
                .put("next_time", mine == null ? 0 : Duration.between(now, windowEnd(mine)).getSeconds()));
    }

    /** The latest entrants (general) and the biggest stakes of tomorrow's challenge (top). */
    private Object challengeLatest(Backend.Request r) throws JSONException {
        int size = Math.max(1, r.intParam("page_size", 1));
        String open = Api.now().toLocalDate().plusDays(1).toString();
        JSONArray general = new JSONArray();
        List<JSONObject> top = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (general.length() < size) {
                general.put(entrant(entries.get(i)));
            }
            if (entries.get(i).getString("day").equals(open)) {
                top.add(entries.get(i));
            }
        }
        top.sort(Comparator.comparing((JSONObject e) -> new BigDecimal(e.optString("amount"))).reversed());
        JSONArray tops = new JSONArray();
        for (JSONObject entry : top.subList(0, Math.min(size, top.size()))) {
            tops.put(entrant(entry));
        }
        return Api.ok(new JSONObject().put("general", general).put("top", tops));
    }

    private JSONObject entrant(JSONObject entry) throws JSONException {
        JSONObject user = api.usersByUuid.get(entry.getString("uuid"));
        return new JSONObject().put("avatar", user.getString("avatar")).put("nickname", user.getString("nickname"))
                .put("amount", entry.getString("amount")).put("time", entry.getString("time"));
    }

    /** Punches the caller in for today's challenge, within its window, once. */
    private Object punch(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        LocalDateTime now = Api.now();
        JSONObject entry = entryOf(user.getString("uuid"), now.toLocalDate().toString());
        if (entry == null) {
            return Api.error(21, "您没有参加今天的挑战");
        } else if (now.toLocalTime().isBefore(PUNCH_START) || !now.toLocalTime().isBefore(PUNCH_END)) {
            return Api.error(22, "不在打卡时间内，打卡时间为每天06:00-08:00");
        } else if (entry.getBoolean("punched")) {
            return Api.error(23, "今天已经打过卡了");
        }
        entry.put("punched", true).put("punch_time", Api.TIME.format(now));
        return Api.ok(new JSONObject());
    }

    /** What a settled entry earned: its stake back and its share of the failed stakes; 0 otherwise. */
    private BigDecimal earned(JSONObject entry, LocalDateTime now) throws JSONException {
        if (!entry.getBoolean("punched") || now.isBefore(windowEnd(entry))) {
            return BigDecimal.ZERO;
        }
        BigDecimal failed = BigDecimal.ZERO;
        BigDecimal succeeded = BigDecimal.ZERO;
        for (JSONObject other : entries) {
            if (other.getString("day").equals(entry.getString("day"))) {
                BigDecimal stake = new BigDecimal(other.getString("amount"));
                failed = other.getBoolean("punched") ? failed : failed.add(stake);
                succeeded = other.getBoolean("punched") ? succeeded.add(stake) : succeeded;
            }
        }
        BigDecimal stake = new BigDecimal(entry.getString("amount"));
        return stake.add(failed.multiply(stake).divide(succeeded, 2, RoundingMode.DOWN));
    }

    private List<JSONObject> entriesOf(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : entries) {
            if (entry.getString("uuid").equals(user.getString("uuid"))) {
                list.add(entry);
            }
        }
        return list;
    }

    /** The caller's totals: stakes paid, earned, challenges joined and won (settled ones). */
    private Object myRecord(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        LocalDateTime now = Api.now();
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal earned = BigDecimal.ZERO;
        int won = 0;
        List<JSONObject> mine = entriesOf(user);
        for (JSONObject entry : mine) {
            paid = paid.add(new BigDecimal(entry.getString("amount")));
            earned = earned.add(earned(entry, now));
            won += entry.getBoolean("punched") && !now.isBefore(windowEnd(entry)) ? 1 : 0;
        }
        return Api.ok(new JSONObject().put("pay_amount", money(paid)).put("earn_amount", money(earned))
                .put("join_times", String.valueOf(mine.size())).put("success_times", String.valueOf(won)));
    }

    /** The caller's challenges, latest first, each with its outcome and the run of wins it ends. */
    private Object challengeList(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        LocalDateTime now = Api.now();
        List<JSONObject> mine = entriesOf(user);
        mine.sort(Comparator.comparing((JSONObject e) -> e.optString("day")).reversed());
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : mine) {
            boolean settled = !now.isBefore(windowEnd(entry));
            boolean punched = entry.getBoolean("punched");
            int days = 0;
            for (LocalDate d = LocalDate.parse(entry.getString("day")); settled && punched; d = d.minusDays(1)) {
                JSONObject e = entryOf(user.getString("uuid"), d.toString());
                if (e == null || !e.getBoolean("punched")) {
                    break;
                }
                days++;
            }
            list.add(new JSONObject().put("time", entry.getString("day"))
                    .put("stats", settled ? (punched ? "挑战成功" : "挑战失败") : (punched ? "已打卡" : "挑战中"))
                    .put("earn_amount", money(earned(entry, now))).put("days", String.valueOf(days)));
        }
        return Api.page(list, r);
    }
}
