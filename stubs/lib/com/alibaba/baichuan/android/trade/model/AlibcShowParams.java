// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.android.trade.model;

/**
 * Stand-in for how a trade page is shown. The stand-in shows no page of its own, so these values
 * are only kept.
 */
public class AlibcShowParams {

    private OpenType mOpenType;
    private boolean mNeedPush;
    private String mClientType;

    public AlibcShowParams(OpenType openType, boolean needPush) {
        mOpenType = openType;
        mNeedPush = needPush;
    }

    public void setClientType(String clientType) {
        mClientType = clientType;
    }
}
