/*
 * Holds one goods item of a checklist, filled by TopInfo.setParseResponse for each element of its
 * goods array, with stats deciding whether the item may be opened.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Goods item of a home-screen checklist; it can be opened only while stats is true.
 */
public class TopGoodsInfo {

    // 图片
    private String thumb = "";

    // 标题
    private String title = "";

    // 券后价
    private String qprice = "";

    // 商品ID
    private String gid = "";

    // 是否可点
    private boolean stats = false;

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getQprice() {
        return qprice;
    }

    public String getGid() {
        return gid;
    }

    public boolean isStats() {
        return stats;
    }

    /**
     * Overwrites every field: a missing key gives "" or false.
     */
    public void setParseResponse(JSONObject json) {
        thumb = json.optString("thumb");
        title = json.optString("title");
        qprice = json.optString("qprice");
        gid = json.optString("gid");
        // stats defaults to false, so a missing or non-boolean value, e.g. 1, makes the item not
        // clickable.
        stats = json.optBoolean("stats");
    }
}
