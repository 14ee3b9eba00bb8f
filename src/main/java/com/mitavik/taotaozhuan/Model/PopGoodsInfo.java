/*
 * Holds one goods item of a popular keyword, filled by PopIndexInfo.setParseResponse for each
 * element of its goods array; gid identifies the goods and qprice is the price after coupon.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Goods item shown under a popular keyword on the home screen.
 */
public class PopGoodsInfo {

    // 图片
    private String thumb = "";

    // 券后价
    private String qprice = "";

    // 商品ID
    private String gid = "";

    public String getThumb() {
        return thumb;
    }

    public String getQprice() {
        return qprice;
    }

    public String getGid() {
        return gid;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        thumb = json.optString("thumb");
        qprice = json.optString("qprice");
        gid = json.optString("gid");
    }
}
