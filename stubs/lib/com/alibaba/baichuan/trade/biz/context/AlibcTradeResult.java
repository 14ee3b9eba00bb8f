// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.trade.biz.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the result of a trade page: its type and, for a payment, the paid order ids.
 */
public class AlibcTradeResult {

    public AlibcResultType resultType;
    public PayResult payResult;

    /** Orders of a payment. */
    public static class PayResult {

        public List<String> paySuccessOrders = new ArrayList<>();
    }
}
