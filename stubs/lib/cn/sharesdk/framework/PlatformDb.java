// Stand-in for the ShareSDK sharing and sign-in SDK: fixed test identities, recorded shares, no network.
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for the ShareSDK account store of one platform. It holds the signed-in test identity in
 * memory; every field is null while the platform is not signed in.
 */
public class PlatformDb {

    private String mUserId;
    private String mUserName;
    private String mUserIcon;
    private String mUserGender;
    private String mUnionId;

    void set(String userId, String userName, String userIcon, String userGender, String unionId) {
        mUserId = userId;
        mUserName = userName;
        mUserIcon = userIcon;
        mUserGender = userGender;
        mUnionId = unionId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserIcon() {
        return mUserIcon;
    }

    /** "m", "f" or null. */
    public String getUserGender() {
        return mUserGender;
    }

    /**
     * The account as a JSON object string with the keys userID, nickname, icon, gender and
     * unionid. Null fields are left out.
     */
    public String exportData() {
        // The real export also carries the access token and its expiry; this one has identity
        // fields only, since no token is ever issued.
        JSONObject data = new JSONObject();
        try {
            data.putOpt("userID", mUserId);
            data.putOpt("nickname", mUserName);
            data.putOpt("icon", mUserIcon);
            data.putOpt("gender", mUserGender);
            data.putOpt("unionid", mUnionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /** The same fields as exportData, for the map that showUser hands to the listener. */
    HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userID", mUserId);
        map.put("nickname", mUserName);
        map.put("icon", mUserIcon);
        map.put("gender", mUserGender);
        map.put("unionid", mUnionId);
        return map;
    }
}
