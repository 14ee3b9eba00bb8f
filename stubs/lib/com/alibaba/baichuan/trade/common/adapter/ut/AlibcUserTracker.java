// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.trade.common.adapter.ut;

/**
 * Stand-in for the trade SDK's usage tracker. Tracking does nothing.
 */
public class AlibcUserTracker {

    private static final AlibcUserTracker instance = new AlibcUserTracker();

    public static AlibcUserTracker getInstance() {
        return instance;
    }

    public void sendInitHit4DAU(String type, String version) {
    }
}
