// Stand-in for the Baidu auto-update SDK: never any update, no network.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu app update service. No update server is asked: the check always
 * answers that there is no newer version, so there is never anything to download or install.
 */
public class BDAutoUpdateSDK {

    /** Answers on the main looper with a null AppUpdateInfo (no update). flag is ignored. */
    public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback, boolean flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(null, null);
            }
        });
    }

    /** Answers onFail on the main looper: there is no update server to download from. */
    public static void cpUpdateDownload(Context context, AppUpdateInfo info, final CPUpdateDownloadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(new IllegalStateException("no update server"), "no update server");
            }
        });
    }

    /** Does nothing: the stand-in never downloads a package to install. */
    public static void cpUpdateInstall(Context context, String apkPath) {
    }
}
