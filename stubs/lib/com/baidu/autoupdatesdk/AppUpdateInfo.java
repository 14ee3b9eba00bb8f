// Stand-in for the Baidu auto-update SDK: never any update, no network.
package com.baidu.autoupdatesdk;

/**
 * Stand-in for the description of a newer app version. The stand-in never finds one, so it
 * makes no objects of this class.
 */
public class AppUpdateInfo {

    private String mAppVersionName;
    private String mAppChangeLog;
    private long mAppSize;

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public String getAppChangeLog() {
        return mAppChangeLog;
    }

    /** Download size in bytes. */
    public long getAppSize() {
        return mAppSize;
    }
}
