/*
 * Plain holder filled from one JSON object; until setParseResponse runs, every getter returns "".
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * One row of the shopping-bank detail list (/v3/bank/detail).
 */
public class BankDetailInfo {

    // 时间
    private String time = "";

    // 金额
    private String balance = "";

    // 类型
    private String type = "";

    public String getTime() {
        return time;
    }

    public String getBalance() {
        return balance;
    }

    public String getType() {
        return type;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        // optString also accepts numbers and gives their text, so a numeric balance arrives as a
        // string such as "12.5".
        time = json.optString("time");
        balance = json.optString("balance");
        type = json.optString("type");
    }
}
