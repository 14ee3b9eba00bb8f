/*
 * Holds one challenge record as display text, filled from a JSON object by setParseResponse and
 * read back through the getters; stats is shown as sent, so nothing here interprets it.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * One of the member's own challenge records (/v3/challenge/list).
 */
public class ChallengeRecordInfo {

    // 时间
    private String time = "";

    // 状态（直接显示的文字）
    private String stats = "";

    // 获得奖励
    private String earn_amount = "";

    // 连续天数
    private String days = "";

    public String getTime() {
        return time;
    }

    public String getStats() {
        return stats;
    }

    public String getEarn_amount() {
        return earn_amount;
    }

    public String getDays() {
        return days;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        // optString turns a numeric value into its text, so earn_amount sent as the number 1.50
        // reads "1.5".
        time = json.optString("time");
        stats = json.optString("stats");
        earn_amount = json.optString("earn_amount");
        days = json.optString("days");
    }
}
