/*
 * Two-field holder filled either from a server object or by hand through the setters.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Profit category (/v3/balance/type). The screen adds its own "全部" entry with id 0 through
 * the setters.
 */
public class CategoryInfo {

    // 分类ID
    private int id = 0;

    // 分类名称
    private String name = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        // A missing or non-numeric id gives 0, the same id as the hand-made entry.
        id = json.optInt("id");
        name = json.optString("name");
    }
}
