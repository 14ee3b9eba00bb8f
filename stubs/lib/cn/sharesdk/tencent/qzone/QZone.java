// Stand-in for the ShareSDK sharing and sign-in SDK: fixed test identities, recorded shares, no network.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the ShareSDK QZone platform (used only for sharing).
 */
public class QZone extends Platform {

    public static final String NAME = "QZone";

    public QZone() {
        super(NAME, 5, "qzone");
    }
}
