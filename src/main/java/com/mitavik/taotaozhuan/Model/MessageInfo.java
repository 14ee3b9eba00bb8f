/*
 * Carries one announcement from the JSON list to the detail screen: setParseResponse fills it, and
 * since every field is an int or a String the whole object can be serialized.
 */
package com.mitavik.taotaozhuan.Model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Announcement (/v3/announce/lists). read is 1 while unread and 0 once read. Serializable
 * because the list hands it to MessageInfoActivity.
 */
public class MessageInfo implements Serializable {

    // 消息ID
    private int id = 0;

    // 时间
    private String time = "";

    // 标题
    private String title = "";

    // 内容
    private String content = "";

    // 1未读 0已读
    private int read = 0;

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getRead() {
        return read;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        id = json.optInt("id");
        time = json.optString("time");
        title = json.optString("title");
        content = json.optString("content");
        // read defaults to 0, so an announcement without the key counts as already read.
        read = json.optInt("read");
    }
}
