// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.android.trade.model;

/**
 * Stand-in for the trade SDK's page opening modes: in a web page or in the shop's own app.
 */
public enum OpenType {
    H5,
    Native
}
