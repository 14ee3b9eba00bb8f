/*
 * Holds one task's description and point figures parsed from JSON. It can also hold up to four
 * IntegralInfo summaries of points, counts and amount, for today and to date, covering all tasks
 * and the member's own tasks. setParseResponse first sets the scalar fields, then builds each
 * summary from a nested object in a fixed order. A summary field stays null, or keeps an earlier
 * value, when its key is absent or empty.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo {

    // 任务ID
    private int id = 0;

    // 任务名称
    private String name = "";

    // 任务描述
    private String desc = "";

    // 任务图片
    private String thumb = "";

    // 单价
    private String amount = "";

    // 积分
    private String integral = "";

    // 积分封顶
    private String integralExceed = "";

    // 总积分
    private String integralTotal = "";

    // 次数
    private String count = "";

    // 天数
    private String days = "";

    // 是否已完成
    private boolean done = false;

    // 已完成天数
    private int exceedDays = 0;

    // 今日所有任务积分
    private IntegralInfo todayTaskIntegral;

    // 到目前所有任务积分
    private IntegralInfo totalTaskIntegral;

    // 今日我的任务积分
    private IntegralInfo todayMyTaskIntegral;

    // 到目前我的任务积分
    private IntegralInfo totalMyTaskIntegral;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getIntegralExceed() {
        return integralExceed;
    }

    public void setIntegralExceed(String integralExceed) {
        this.integralExceed = integralExceed;
    }

    public String getIntegralTotal() {
        return integralTotal;
    }

    public void setIntegralTotal(String integralTotal) {
        this.integralTotal = integralTotal;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public boolean getDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getExceedDays() {
        return exceedDays;
    }

    public void setExceedDays(int exceedDays) {
        this.exceedDays = exceedDays;
    }

    public IntegralInfo getTodayTaskIntegral() {
        return todayTaskIntegral;
    }

    public void setTodayTaskIntegral(IntegralInfo todayTaskIntegral) {
        this.todayTaskIntegral = todayTaskIntegral;
    }

    public IntegralInfo getTotalTaskIntegral() {
        return totalTaskIntegral;
    }

    public void setTotalTaskIntegral(IntegralInfo totalTaskIntegral) {
        this.totalTaskIntegral = totalTaskIntegral;
    }

    public IntegralInfo getTodayMyTaskIntegral() {
        return todayMyTaskIntegral;
    }

    public void setTodayMyTaskIntegral(IntegralInfo todayMyTaskIntegral) {
        this.todayMyTaskIntegral = todayMyTaskIntegral;
    }

    public IntegralInfo getTotalMyTaskIntegral() {
        return totalMyTaskIntegral;
    }

    public void setTotalMyTaskIntegral(IntegralInfo totalMyTaskIntegral) {
        this.totalMyTaskIntegral = totalMyTaskIntegral;
    }

    /**
     * All scalar fields are assigned before any nested object is read. If a nested text fails to
     * parse, the JSONException reaches the caller with those fields already overwritten and the
     * later summaries not updated.
     */
    public void setParseResponse(JSONObject object) throws JSONException, Exception {

        // optInt and optBoolean give 0 and false for missing keys, matching the initial values of
        // id, done and exceedDays. Missing string keys give "".
        setId(object.optInt("id"));
        setName(object.optString("name"));
        setDesc(object.optString("description"));
        setThumb(object.optString("thumb"));
        setAmount(object.optString("amount"));
        setIntegral(object.optString("integral"));
        // Key names differ from field names for description, exceed_integral, integral_total,
        // is_done and exceed_days.
        setIntegralExceed(object.optString("exceed_integral"));
        setIntegralTotal(object.optString("integral_total"));
        setCount(object.optString("count"));
        setDays(object.optString("days"));
        setDone(object.optBoolean("is_done"));
        setExceedDays(object.optInt("exceed_days"));

        // optString returns a nested object as its JSON text, which is parsed again here. An empty
        // result, as for a missing key, skips the block, so todayTaskIntegral keeps its previous
        // value (null on a new instance). Non-empty text that is not an object makes the
        // constructor throw out of the method.
        if (object.optString("task_today") != null && !object.optString("task_today").equals("")) {
            JSONObject object1 = new JSONObject(object.optString("task_today"));
            if (object1 instanceof JSONObject) {
                // IntegralInfo is a non-static inner class, so it is created here through this
                // TaskInfo; code outside needs taskInfo.new IntegralInfo().
                IntegralInfo todayTaskIntegral = new IntegralInfo();
                todayTaskIntegral.setIntegral(object1.optString("integral"));
                todayTaskIntegral.setCounts(object1.optString("counts"));
                todayTaskIntegral.setAmount(object1.optString("amount"));
                setTodayTaskIntegral(todayTaskIntegral);
            }
        }

        // Follows the same pattern for the to-date total of all tasks. The blocks run in order, so
        // a throw in an earlier block leaves this summary and the later ones untouched.
        if (object.optString("task_total") != null && !object.optString("task_total").equals("")) {
            JSONObject object2 = new JSONObject(object.optString("task_total"));
            if (object2 instanceof JSONObject) {
                IntegralInfo totalTaskIntegral = new IntegralInfo();
                totalTaskIntegral.setIntegral(object2.optString("integral"));
                totalTaskIntegral.setCounts(object2.optString("counts"));
                totalTaskIntegral.setAmount(object2.optString("amount"));
                setTotalTaskIntegral(totalTaskIntegral);
            }
        }

        // The member's own today and to-date summaries follow the same rules, read from
        // member_task_today and member_task_total.
        if (object.optString("member_task_today") != null && !object.optString("member_task_today").equals("")) {
            JSONObject object3 = new JSONObject(object.optString("member_task_today"));
            if (object3 instanceof JSONObject) {
                IntegralInfo todayMyTaskIntegral = new IntegralInfo();
                todayMyTaskIntegral.setIntegral(object3.optString("integral"));
                todayMyTaskIntegral.setCounts(object3.optString("counts"));
                todayMyTaskIntegral.setAmount(object3.optString("amount"));
                setTodayMyTaskIntegral(todayMyTaskIntegral);
            }
        }

        if (object.optString("member_task_total") != null && !object.optString("member_task_total").equals("")) {
            JSONObject object4 = new JSONObject(object.optString("member_task_total"));
            if (object4 instanceof JSONObject) {
                IntegralInfo totalMyTaskIntegral = new IntegralInfo();
                totalMyTaskIntegral.setIntegral(object4.optString("integral"));
                totalMyTaskIntegral.setCounts(object4.optString("counts"));
                totalMyTaskIntegral.setAmount(object4.optString("amount"));
                setTotalMyTaskIntegral(totalMyTaskIntegral);
            }
        }
    }

    /**
     * Holds three strings, each null until its setter runs. After setParseResponse, a key missing
     * from the nested object reads as "". Each instance keeps a reference to the TaskInfo that
     * created it.
     */
    public class IntegralInfo {

        // 积分
        private String integral;

        // 次数
        private String counts;

        // 总金额
        private String amount;

        public String getIntegral() {
            return integral;
        }

        public void setIntegral(String integral) {
            this.integral = integral;
        }

        public String getCounts() {
            return counts;
        }

        public void setCounts(String counts) {
            this.counts = counts;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }
    }
}
