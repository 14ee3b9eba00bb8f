/*
 * Holds one shown order, the member's own or a friend's, filled field by field from JSON by
 * setParseResponse; amounts, free and type stay text while stats is a number and first a flag.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Shown (晒单) order, the member's own or a friend's (/v3/memberorder/myOrder, /friends).
 * stats is 0, 1 or 2; free is a number or ""; time must hold at least the 10-character date.
 */
public class ShowInfo {

    // 订单号
    private String sn = "";

    // 标题
    private String title = "";

    // 图片
    private String thumb = "";

    // 时间
    private String time = "";

    // 订单金额
    private String payment_amount = "";

    // 返现
    private String amount = "";

    // 状态
    private int stats = 0;

    // 免单金额
    private String free = "";

    // 好友类型
    private String type = "";

    // 是否首晒
    private boolean first = false;

    public String getSn() {
        return sn;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTime() {
        return time;
    }

    public String getPayment_amount() {
        return payment_amount;
    }

    public String getAmount() {
        return amount;
    }

    public int getStats() {
        return stats;
    }

    public String getFree() {
        return free;
    }

    public String getType() {
        return type;
    }

    public boolean getFirst() {
        return first;
    }

    /**
     * Overwrites every field: a missing key gives "", 0 or false.
     */
    public void setParseResponse(JSONObject json) {
        sn = json.optString("sn");
        title = json.optString("title");
        thumb = json.optString("thumb");
        time = json.optString("time");
        // Amounts sent as numbers come back without trailing zeros, e.g. 19.90 reads "19.9".
        payment_amount = json.optString("payment_amount");
        amount = json.optString("amount");
        stats = json.optInt("stats");
        // free sent as the number 0 reads "0", not "", so a zero amount and an absent key stay
        // distinguishable.
        free = json.optString("free");
        type = json.optString("type");
        // optBoolean accepts true or the string "true" in any case; anything else, such as 1,
        // gives false.
        first = json.optBoolean("first");
    }
}
