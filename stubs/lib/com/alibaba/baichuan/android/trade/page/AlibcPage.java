// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.android.trade.page;

/**
 * Stand-in for a trade page given by its URL.
 */
public class AlibcPage {

    private final String mUrl;

    public AlibcPage(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
