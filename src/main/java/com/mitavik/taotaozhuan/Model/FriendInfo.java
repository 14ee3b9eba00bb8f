/*
 * Holds one invited friend for a list row: setParseResponse copies the JSON fields in and the
 * getters hand them out, while the level and date rules in the class comment are left to the
 * screen.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Invited friend (/v3/member/referrals). Level 1 is a direct friend, 2 an indirect one; time is
 * shown by its first 10 characters (the date).
 */
public class FriendInfo {

    // 头像
    private String avatar = "";

    // 昵称
    private String nickname = "";

    // 级别 1直属 2间属
    private int level = 0;

    // 时间
    private String time = "";

    // 上级昵称
    private String pnickname = "";

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public int getLevel() {
        return level;
    }

    public String getTime() {
        return time;
    }

    public String getPnickname() {
        return pnickname;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        avatar = json.optString("avatar");
        nickname = json.optString("nickname");
        // optInt also reads a numeric string such as "2"; any other value gives 0, which is
        // neither level.
        level = json.optInt("level");
        time = json.optString("time");
        pnickname = json.optString("pnickname");
    }
}
