// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.trade.biz.login;

/**
 * Stand-in for the Taobao login and logout callback.
 */
public interface AlibcLoginCallback {

    void onSuccess(int code);

    void onFailure(int code, String msg);
}
