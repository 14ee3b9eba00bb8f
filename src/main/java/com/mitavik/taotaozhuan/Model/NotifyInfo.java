/*
 * Holds one home-screen pop-up notice filled by setParseResponse; type decides which of gid,
 * activityId and url is the target, and the other target fields may stay empty.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Pop-up notice on the home screen (/v3/notification/pop). type picks the target: 2 goods (gid),
 * 3 activity (activityId), 4 url, 6 challenge, 7 bank, 8 tasks, 10 show, 11 free-order draw.
 */
public class NotifyInfo {

    // 通知ID
    private int id = 0;

    // 类型
    private int type = 0;

    // 商品ID
    private String gid = "";

    // 标题
    private String title = "";

    // 活动ID
    private int activityId = 0;

    // 链接
    private String url = "";

    // 图片
    private String thumb = "";

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getGid() {
        return gid;
    }

    public String getTitle() {
        return title;
    }

    public int getActivityId() {
        return activityId;
    }

    public String getUrl() {
        return url;
    }

    public String getThumb() {
        return thumb;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        id = json.optInt("id");
        type = json.optInt("type");
        // gid is kept as text while activity_id is read as a number: type 3 with
        // "activity_id":"12" still gives 12, and a missing key gives 0.
        gid = json.optString("gid");
        title = json.optString("title");
        activityId = json.optInt("activity_id");
        url = json.optString("url");
        thumb = json.optString("thumb");
    }
}
