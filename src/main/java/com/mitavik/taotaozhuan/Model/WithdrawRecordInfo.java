/*
 * Holds one balance record as six strings copied from JSON by setParseResponse; which of alipay
 * and task is filled depends on the kind of record, and the other stays "" when its key is absent.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Balance record (/v3/balance/record): withdrawals (with alipay) or task rewards (with
 * task).
 */
public class WithdrawRecordInfo {

    // 时间
    private String time = "";

    // 状态（直接显示的文字）
    private String stats = "";

    // 金额
    private String balance = "";

    // 提现帐号
    private String alipay = "";

    // 类型
    private String type = "";

    // 奖励任务
    private String task = "";

    public String getTime() {
        return time;
    }

    public String getStats() {
        return stats;
    }

    public String getBalance() {
        return balance;
    }

    public String getAlipay() {
        return alipay;
    }

    public String getType() {
        return type;
    }

    public String getTask() {
        return task;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        time = json.optString("time");
        stats = json.optString("stats");
        // A numeric balance reads as its text without trailing zeros, e.g. 12.50 gives "12.5".
        balance = json.optString("balance");
        alipay = json.optString("alipay");
        type = json.optString("type");
        task = json.optString("task");
    }
}
