/*
 * Holds one share template: setParseResponse overwrites all six fields, and a template is picked
 * by its platform id before its title, thumb, url or content are shared.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Share template (data of /v3/share/template). id: 1 Weibo, 2 WeChat Moments, 3 QZone;
 * type: 1 image, 2 web page, 3 text.
 */
public class ShareInfo {

    // 模板ID
    private int id = 0;

    // 分享类型
    private int type = 0;

    // 标题
    private String title = "";

    // 图片
    private String thumb = "";

    // 链接
    private String url = "";

    // 内容
    private String content = "";

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        // id and type default to 0 when missing or not numeric, a value outside both code lists.
        id = json.optInt("id");
        type = json.optInt("type");
        title = json.optString("title");
        thumb = json.optString("thumb");
        url = json.optString("url");
        content = json.optString("content");
    }
}
