/*
 * Holds a further popular keyword with only its text and id; setParseResponse overwrites both, and
 * a missing or non-numeric id gives 0.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Further popular keyword of the home screen; id is the popular_id sent by PopActivity.
 */
public class PopOtherInfo {

    // 关键字
    private String keyword = "";

    // ID
    private int id = 0;

    public String getKeyword() {
        return keyword;
    }

    public int getId() {
        return id;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        keyword = json.optString("keyword");
        id = json.optInt("id");
    }
}
