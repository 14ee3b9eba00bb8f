// Stand-in for the ShareSDK sharing and sign-in SDK: fixed test identities, recorded shares, no network.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for the ShareSDK listener: receives the result of a platform action (share or
 * showUser). The action argument is one of the Platform.ACTION_ codes.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
