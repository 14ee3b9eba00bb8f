// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.trade.biz.context;

/**
 * Stand-in for the kind of a trade result. TYPEPAY is a completed payment.
 */
public enum AlibcResultType {
    /**
     * The real enum also has TYPECART.
     */
    TYPEPAY
}
