// Stand-in for the Alipay payment SDK: answers unpaid; a payment that a test sets paid is notified.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment call. No payment page is shown and nothing is charged: payV2
 * answers at once as cancelled by the user (resultStatus "6001"), unless a test has called
 * setNextPaid, in which case that one call answers paid ("9000") and, as the payment service
 * does, tells the merchant's notify_url (named in the order string) that out_trade_no was paid.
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
        // showLoading is ignored here; the real payV2 uses it to show a loading screen before the
        // Alipay page opens.
        boolean paid;
        synchronized (PayTask.class) {
            paid = nextPaid;
            nextPaid = false;
        }
        if (paid) {
            notifyPaid(orderInfo);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", paid ? "paid" : "cancelled by user");
        return result;
    }

    private static void notifyPaid(String orderInfo) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
            }
        }
        try {
            // Sends only two unsigned query fields, from the device; real notifications come
            // signed, in a form body with more fields, from Alipay's servers.
            HttpURLConnection connection = (HttpURLConnection) new URL(fields.get("notify_url")
                    + "?trade_status=TRADE_SUCCESS&out_trade_no=" + Uri.encode(fields.get("out_trade_no")))
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
