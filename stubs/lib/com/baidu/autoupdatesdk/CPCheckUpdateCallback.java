// Stand-in for the Baidu auto-update SDK: never any update, no network.
package com.baidu.autoupdatesdk;

/**
 * Stand-in for the update check callback. info is null when there is no newer version;
 * infoForInstall is non-null when that version is already downloaded.
 */
public interface CPCheckUpdateCallback {

    void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
