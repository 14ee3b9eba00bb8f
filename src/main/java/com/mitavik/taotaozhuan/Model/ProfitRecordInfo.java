/*
 * Holds one profit record as four strings for display, overwritten by setParseResponse.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * One profit record (/v3/balance/bill).
 */
public class ProfitRecordInfo {

    // 图片
    private String thumb = "";

    // 名称
    private String name = "";

    // 时间
    private String time = "";

    // 金额
    private String amount = "";

    public String getThumb() {
        return thumb;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        thumb = json.optString("thumb");
        name = json.optString("name");
        time = json.optString("time");
        // An amount sent as a number loses trailing zeros, e.g. 0.50 reads "0.5"; sent as a string
        // it stays as written.
        amount = json.optString("amount");
    }
}
