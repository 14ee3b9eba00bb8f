// Stand-in for the Baidu auto-update SDK: never any update, no network.
package com.baidu.autoupdatesdk;

/**
 * Stand-in for a newer version that is already downloaded. The stand-in never has one, so it
 * makes no objects of this class.
 */
public class AppUpdateInfoForInstall {

    private String mInstallPath;

    /** Path of the downloaded APK. */
    public String getInstallPath() {
        return mInstallPath;
    }
}
