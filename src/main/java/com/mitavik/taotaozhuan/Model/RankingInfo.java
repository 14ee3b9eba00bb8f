/*
 * Holds one sign-in ranking row: setParseResponse fills the four display fields from JSON and
 * setRanking adds the position, and since neither touches the other's fields they can be called in
 * either order.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Sign-in ranking row (/v3/tasks/ranking). The rank is not in the JSON: the screen sets it from
 * the array order.
 */
public class RankingInfo {

    // 头像
    private String avatar = "";

    // 昵称
    private String nickname = "";

    // 签到天数
    private String counts = "";

    // 奖励
    private String amount = "";

    // 名次
    private int ranking = 0;

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCounts() {
        return counts;
    }

    public String getAmount() {
        return amount;
    }

    public int getRanking() {
        return ranking;
    }

    /**
     * ranking stays 0 until this is called, because setParseResponse never writes it.
     */
    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    /**
     * Overwrites every field but ranking: a missing key gives "".
     */
    public void setParseResponse(JSONObject json) {
        avatar = json.optString("avatar");
        nickname = json.optString("nickname");
        counts = json.optString("counts");
        amount = json.optString("amount");
    }
}
