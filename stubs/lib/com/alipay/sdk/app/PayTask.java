// Stand-in for the Alipay payment SDK: answers unpaid, no network.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment call. No payment page is shown and nothing is charged: payV2
 * answers at once as cancelled by the user (resultStatus "6001"), unless a test has called
 * setNextPaid, in which case that one call answers paid ("9000").
 */
public class PayTask {

    private static boolean nextPaid = false;

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** For tests only: makes the next payV2 call, from any PayTask, answer paid. */
    public static synchronized void setNextPaid() {
        nextPaid = true;
    }

    /**
     * Returns the keys resultStatus, result and memo, as the real call does after its page
     * closes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        boolean paid;
        synchronized (PayTask.class) {
            paid = nextPaid;
            nextPaid = false;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", paid ? "paid" : "cancelled by user");
        return result;
    }
}
