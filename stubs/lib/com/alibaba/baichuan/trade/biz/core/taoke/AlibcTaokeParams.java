// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.trade.biz.core.taoke;

import java.util.Map;

/**
 * Stand-in for the affiliate (taoke) parameters of a trade page; the stand-in only holds them.
 */
public class AlibcTaokeParams {

    public String adzoneid;
    public String pid;
    public String subPid;
    public Map<String, String> extraParams;
}
