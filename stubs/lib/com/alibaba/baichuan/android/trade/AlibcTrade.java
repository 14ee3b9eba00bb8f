// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

import java.util.Map;

/**
 * Stand-in for opening a Taobao trade page. No shop app or trade server is reached, so no
 * purchase is made: show answers onFailure (FAIL_CODE, "purchase not made") on the main looper,
 * unless a test has called setNextTradeResult, in which case that one show answers a paid
 * result with the given order id.
 */
public class AlibcTrade {

    /** Code passed to onFailure when no purchase was made. */
    public static final int FAIL_CODE = 1;

    private static String nextPaidOrderId = null;

    /**
     * For tests only: makes the next show report a payment of the order orderId (null makes it
     * unpaid again).
     */
    public static synchronized void setNextTradeResult(String orderId) {
        nextPaidOrderId = orderId;
    }

    /** Opens the page on its own (Native or H5 as showParams says). */
    public static void show(Activity activity, AlibcPage page, AlibcShowParams showParams,
                            AlibcTaokeParams taokeParams, Map<String, String> trackParams,
                            AlibcTradeCallback callback) {
        // Opens nothing: the real SDK launches the shop app or an H5 page here and answers only
        // when the user leaves it.
        answer(callback);
    }

    /** Opens the page inside the app's webView, which gets the two clients and loads its URL. */
    public static void show(Activity activity, WebView webView, WebViewClient webViewClient,
                            WebChromeClient webChromeClient, AlibcPage page,
                            AlibcShowParams showParams, AlibcTaokeParams taokeParams,
                            Map<String, String> trackParams, AlibcTradeCallback callback) {
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // taokeParams and trackParams are ignored here, as in the other overload, while the real
        // SDK applies them to the page it opens.
        webView.loadUrl(page.getUrl());
        answer(callback);
    }

    private static void answer(final AlibcTradeCallback callback) {
        final String orderId;
        synchronized (AlibcTrade.class) {
            orderId = nextPaidOrderId;
            nextPaidOrderId = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (orderId == null) {
                    callback.onFailure(FAIL_CODE, "purchase not made");
                } else {
                    AlibcTradeResult result = new AlibcTradeResult();
                    result.resultType = AlibcResultType.TYPEPAY;
                    result.payResult = new AlibcTradeResult.PayResult();
                    result.payResult.paySuccessOrders.add(orderId);
                    callback.onTradeSuccess(result);
                }
            }
        });
    }
}
