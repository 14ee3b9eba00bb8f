/*
 * Keeps one points record as four strings copied from JSON by setParseResponse; task stays text,
 * so a numeric 0 from the server also reads "0" and meets the exchange rule.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * One integral (points) record (/v3/integral/record). A task of "0" means an exchange to
 * balance.
 */
public class IntegralRecordInfo {

    // 时间
    private String time = "";

    // 任务
    private String task = "";

    // 积分数额
    private String integral = "";

    // 积分类型
    private String type = "";

    public String getTime() {
        return time;
    }

    public String getTask() {
        return task;
    }

    public String getIntegral() {
        return integral;
    }

    public String getType() {
        return type;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        time = json.optString("time");
        task = json.optString("task");
        // A numeric integral comes back as its text, e.g. 5 gives "5".
        integral = json.optString("integral");
        type = json.optString("type");
    }
}
