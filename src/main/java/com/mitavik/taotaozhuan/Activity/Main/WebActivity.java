/*
 * Shows a product page inside an embedded WebView through the Baichuan trade SDK and reports paid
 * orders back to the app's server. onCreate reads the "url" and "title" extras, and init then
 * hands the WebView to AlibcTrade.show together with a page client and a chrome client defined
 * below. The page client records the id query value of each finished page in gid. The chrome
 * client drives a progress strip and the title bar. The trade callback passes paid order numbers
 * to createOrder, which posts them with the last recorded gid, and the SDK is released when the
 * activity is destroyed.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WebActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;

    private String url;
    private String title;
    /**
     * Item id taken from the most recently finished page URL; it stays null until a page whose URL
     * has an id parameter has loaded, and it is sent as item_id when an order is created.
     */
    private String gid;

    private TtzApplication ttzApplication;

    private TextView titleTextView;
    private WebView webView;
    private ImageView progressImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = this.getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        mActivity = this;

        init();
    }

    /**
     * Steps back through the WebView's own history first and closes the activity only when there
     * is nothing left to go back to.
     */
    public void backOnClick(View view) {
        if(webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    public void closeOnClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the trade SDK is released every time this screen goes
        // away.
        AlibcTradeSDK.destory();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always closes the screen, unlike backOnClick, which walks the
        // WebView history first; false is returned after finish has been requested.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }else
            return super.onKeyDown(keyCode, event);
    }

    private void init() {
        ttzApplication = TtzApplication.getInstance();
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);

        titleTextView = (TextView) findViewById(R.id.web_title_textview);
        titleTextView.setText(title);
        progressImageView = (ImageView) findViewById(R.id.web_progress_imageview);
        webView = (WebView) findViewById(R.id.web_webview);

        WebSettings webSettings = webView.getSettings();
        // Enabled before the WebView is passed to AlibcTrade.show, so the pages the SDK loads into
        // it can run JavaScript.
        webSettings.setJavaScriptEnabled(true);

        // Parameters handed to AlibcTrade.show alongside the page; subPid is given the same value
        // as pid.
        AlibcTaokeParams alibcTaokeParams = new AlibcTaokeParams();
        alibcTaokeParams.adzoneid = "YOUR_ADZONE_ID";
        alibcTaokeParams.pid = "YOUR_PID";
        alibcTaokeParams.subPid = "YOUR_PID";
        alibcTaokeParams.extraParams = new HashMap<>();
        alibcTaokeParams.extraParams.put("taokeAppkey", "YOUR_TAOKE_APPKEY");

        AlibcPage alibcPage = new AlibcPage(url);
        // The page is shown as OpenType.H5 with the client type set to taobao.
        AlibcShowParams alibcShowParams = new AlibcShowParams(OpenType.H5, false);
        alibcShowParams.setClientType("taobao");
        // Because this activity's WebView and clients are passed in, the progress strip, title
        // updates and gid capture below all apply to pages the SDK loads.
        AlibcTrade.show( mActivity, webView, new GoodsInfoWebViewClient(), new GoodsInfoWebChromeClient(), alibcPage, alibcShowParams, alibcTaokeParams, null, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {

                //打开电商组件，用户操作中成功信息回调。tradeResult：成功信息（有密无码及支付成功回调有）
                if (alibcTradeResult.resultType == AlibcResultType.TYPEPAY) {


                    // Only payment results lead to an order request; other success types are
                    // ignored.
                    createOrder(alibcTradeResult.payResult.paySuccessOrders);

                }


            }

            @Override
            public void onFailure(int code, String msg) {

                //打开电商组件失败，或者用户操作中失败信息回调。
            }
        });

    }

    // 创建订单
    private void createOrder(List<String> list) {
        // Nothing is sent for a user whose uid is 0 or when the payment result lists no paid
        // orders.
        if (ttzApplication.getUserInfo().getUid() == 0)
            return;

        if (list.size() == 0)
            return;

        // Joins the order numbers with commas, e.g. ["A","B","C"] gives "A,B,C"; the empty check
        // keeps a comma from leading the string.
        String sn = "";
        for (String string : list) {
            if (sn.length() == 0)
                sn = string;
            else
                sn += "," + string;
        }


        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        request.setHttpReq(sn, "sn", 0);
        // The open id and nickname come from the current Baichuan login session.
        request.setHttpReq(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
        request.setHttpReq(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
        request.setHttpReq(gid, "item_id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when a token is present; getToken is read
        // directly, so it has to return a string rather than null.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        // A successful response needs no handling here; only failures are reported to the user.
        client.post("https://shop-api.example/v3/orders/create", request.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CommonUtil.showToast(mActivity, "订单提交失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes text failure responses to the JSON failure handler, so both kinds show
                // the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 浏览器
    private class GoodsInfoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // Captures the value of an id query parameter, e.g. a URL ending "?a=1&id=123#x" gives
            // "123"; a URL without an id leaves the previous gid in place.
            Matcher idMatcher = Pattern.compile("[?&]id=([^&#]+)").matcher(url);
            if (idMatcher.find())
                gid = idMatcher.group(1);


            super.onPageFinished(view, url);
        }
    }

    private class GoodsInfoWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            DisplayMetrics displayMetrics = WebActivity.this.getResources().getDisplayMetrics();

            ViewGroup.LayoutParams layoutParams = progressImageView.getLayoutParams();

            // Scales the strip to the screen width by load percentage, e.g. 1080 px at 50 percent
            // gives 540 px.
            layoutParams.width   = (int) (displayMetrics.widthPixels * (newProgress / 100.0));

            // The strip stays hidden at or below 30 percent and once loading reaches 100.
            if (newProgress == 100 || newProgress <= 30) {
                layoutParams.width   = 0;
            }

            progressImageView.setLayoutParams(layoutParams);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Replaces the title passed in the intent with the title that the WebView reports for
            // each page.
            titleTextView.setText(title);
        }

}


}
