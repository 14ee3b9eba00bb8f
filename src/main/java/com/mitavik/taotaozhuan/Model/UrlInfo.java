/*
 * Holds one picture link of a brand: setParseResponse copies thumb and url from JSON, and since
 * both are strings the object serializes along with the BrandInfo list that carries it.
 */
package com.mitavik.taotaozhuan.Model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Picture link of a brand: a thumbnail that opens url in WebActivity. Serializable because
 * BrandInfo carries a list of these through an Intent.
 */
public class UrlInfo implements Serializable {

    // 图片
    private String thumb = "";

    // 链接
    private String url = "";

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        thumb = json.optString("thumb");
        url = json.optString("url");
    }
}
