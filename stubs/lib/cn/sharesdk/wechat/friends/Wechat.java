// Stand-in for the ShareSDK sharing and sign-in SDK: fixed test identities, recorded shares, no network.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the ShareSDK Wechat platform (id 2, the app's code for WeChat).
 */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME, 2, "wechat");
    }
}
