/*
 * Holds one bound third-party account: setParseResponse reads the platform code and the nickname
 * to show.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

/**
 * Third-party account bound to the member (/v3/oauth/accounts). type: 1 Weibo, 2 WeChat, 3 QQ,
 * 4 Taobao.
 */
public class OauthInfo {

    // 平台
    private int type = 0;

    // 昵称
    private String nickname = "";

    public int getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Overwrites every field: a missing key gives "" or 0.
     */
    public void setParseResponse(JSONObject json) {
        // A missing or non-numeric type gives 0, which is none of the platforms.
        type = json.optInt("type");
        nickname = json.optString("nickname");
    }
}
