/*
 * Read-only holder: fields change only through setParseResponse, and a caller picks the action by
 * getType, then reads url, activityId or productId to match.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Banner entry (/v3/banner/banners): type 1 opens url (a web link or a screen keyword), 2 an
 * activity, 3 a goods item.
 */
public class BannerInfo {

    // 标题
    private String title = "";

    // 图片
    private String thumb = "";

    // 类型 1链接 2活动 3商品
    private int type = 0;

    // 链接或页面关键字
    private String url = "";

    // 活动ID
    private int activityId = 0;

    // 商品ID
    private String productId = "";

    private String regimentation = "";

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getActivityId() {
        return activityId;
    }

    public String getProductId() {
        return productId;
    }

    public String getRegimentation() {
        return regimentation;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        title = json.optString("title");
        thumb = json.optString("thumb");
        // optInt also takes a numeric string, so "2" reads as 2; any other text or a missing key
        // gives 0, which matches none of the three types.
        type = json.optInt("type");
        url = json.optString("url");
        activityId = json.optInt("activity_id");
        // Read as text, so a numeric id keeps all its digits.
        productId = json.optString("product_id");
        regimentation = json.optString("regimentation");
    }
}
