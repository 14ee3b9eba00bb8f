/*
 * Four text fields, all starting as "", written either all at once by setParseResponse or one at a
 * time by the setters.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Latest-entry record of the challenge and free-order screens (general[] and top[] of
 * /v3/challenge/latest and /v3/draw/latest). The setters let a screen copy a newer entry in place.
 */
public class ChallengeInfo {

    // 头像
    private String avatar = "";

    // 昵称
    private String nickname = "";

    // 金额
    private String amount = "";

    // 时间
    private String time = "";

    public String getAvatar() {
        return avatar;
    }

    /**
     * Each setter replaces a single field and leaves the rest, so copying an entry takes all four
     * calls.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Overwrites every field: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        // All four are text even when the server sends numbers, since optString gives a number's
        // text; e.g. an amount of 5 reads as "5".
        avatar = json.optString("avatar");
        nickname = json.optString("nickname");
        amount = json.optString("amount");
        time = json.optString("time");
    }
}
