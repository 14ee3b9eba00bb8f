// Stand-in for the Baidu auto-update SDK: never any update, no network.
package com.baidu.autoupdatesdk;

/**
 * Stand-in for the update download callback.
 */
public interface CPUpdateDownloadCallback {

    void onStart();

    void onPercent(int percent, long rcvLen, long fileSize);

    void onDownloadComplete(String apkPath);

    void onFail(Throwable error, String content);

    void onStop();
}
