/*
 * Holds one rebate order parsed by setParseResponse; stats and channel are numeric codes, and the
 * other fields stay text so amounts and times show as received.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Taobao rebate order (/v3/orders/record). stats: 1 waiting for rebate, 2 rebated, 3 expired;
 * channel: 1 Taobao, 2 Tmall, 3 JD. update is "" or numeric, and "0" hides it.
 */
public class OrderInfo {

    // 下单时间
    private String create = "";

    // 状态
    private int stats = 0;

    // 商品图片
    private String thumb = "";

    // 商品名称
    private String title = "";

    // 返利金额
    private String fprice = "";

    // 到账
    private String update = "";

    // 渠道
    private int channel = 0;

    public String getCreate() {
        return create;
    }

    public int getStats() {
        return stats;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getFprice() {
        return fprice;
    }

    public String getUpdate() {
        return update;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        create = json.optString("create");
        stats = json.optInt("stats");
        thumb = json.optString("thumb");
        title = json.optString("title");
        fprice = json.optString("fprice");
        // An update sent as a number turns into text, so a numeric 0 becomes "0" and is hidden
        // just like the string "0"; a missing key gives "", which is not "0".
        update = json.optString("update");
        channel = json.optInt("channel");
    }
}
