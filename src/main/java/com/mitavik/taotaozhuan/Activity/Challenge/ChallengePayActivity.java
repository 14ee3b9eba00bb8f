/*
 * Lets the user pick one of four fixed amounts and pay it through Alipay in three asynchronous
 * steps. A tap on the pay button runs getOrder, which posts the chosen amount to the order-create
 * endpoint and passes the returned order id to payout. payout posts that id to the payout endpoint
 * and receives an order string. That string goes to the Alipay SDK on a worker thread, and the
 * outcome returns as a Message to mHandler on the main thread, which closes the screen with
 * RESULT_OK on status "9000" or shows a failure toast otherwise. The money field is the only state
 * shared between the amount buttons and the order request.
 */
package com.mitavik.taotaozhuan.Activity.Challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.AlipayPayResult;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

/**
 * 参与活动界面
 */
public class ChallengePayActivity extends Activity {
    /**
     * Same object as this, kept so anonymous listeners and HTTP callbacks can pass the Activity as
     * a Context without qualifying this.
     */
    private Activity mActivity;
    private LinearLayout alipay1Button;
    private TextView alipay1TextView;
    private LinearLayout alipay2Button;
    private TextView alipay2TextView;
    private LinearLayout alipay5Button;
    private TextView alipay5TextView;
    private LinearLayout alipay10Button;
    private TextView alipay10TextView;
    private Button payButton;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;
    /**
     * Selected amount in whole units. It stays 0 until an amount button is tapped, and getOrder
     * refuses to create an order while it is 0. The listeners only ever assign 1, 2, 5 or 10.
     */
    private int money = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_pay);
        mActivity = this;
        // init must run after setContentView, because every findViewById in it looks up views in
        // that inflated layout.
        init();
    }

    /**
     * Takes the View parameter that a layout click handler needs. It closes the screen without
     * calling setResult, so a caller that started it for a result gets the default canceled code.
     */
    public void backOnClick(View view) {
        ChallengePayActivity.this.finish();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        alipay1Button = (LinearLayout) findViewById(R.id.challenge_pay1_button);
        alipay1TextView = (TextView) findViewById(R.id.challenge_pay1_textview);

        alipay2Button = (LinearLayout) findViewById(R.id.challenge_pay2_button);
        alipay2TextView = (TextView) findViewById(R.id.challenge_pay2_textview);

        alipay5Button = (LinearLayout) findViewById(R.id.challenge_pay5_button);
        alipay5TextView = (TextView) findViewById(R.id.challenge_pay5_textview);

        alipay10Button = (LinearLayout) findViewById(R.id.challenge_pay10_button);
        alipay10TextView = (TextView) findViewById(R.id.challenge_pay10_textview);

        payButton = (Button) findViewById(R.id.challenge_pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOrder();
            }
        });

        // Each amount button behaves like a radio button. The chosen one is disabled and its label
        // turned white, and the other three are re-enabled with dark gray labels, so tapping the
        // current choice again does nothing. Tapping 5, for example, sets money to 5 and leaves
        // only the 5 button disabled.
        alipay1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 1;
                alipay1Button.setEnabled(false);
                alipay1TextView.setTextColor(getResources().getColor(R.color.colorWhite));

                alipay2Button.setEnabled(true);
                alipay2TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay5Button.setEnabled(true);
                alipay5TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay10Button.setEnabled(true);
                alipay10TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
            }
        });
        alipay2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 2;
                alipay1Button.setEnabled(true);
                alipay1TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay2Button.setEnabled(false);
                alipay2TextView.setTextColor(getResources().getColor(R.color.colorWhite));

                alipay5Button.setEnabled(true);
                alipay5TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay10Button.setEnabled(true);
                alipay10TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
            }
        });
        alipay5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 5;
                alipay1Button.setEnabled(true);
                alipay1TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay2Button.setEnabled(true);
                alipay2TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay5Button.setEnabled(false);
                alipay5TextView.setTextColor(getResources().getColor(R.color.colorWhite));

                alipay10Button.setEnabled(true);
                alipay10TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
            }
        });
        alipay10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 10;
                alipay1Button.setEnabled(true);
                alipay1TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay2Button.setEnabled(true);
                alipay2TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay5Button.setEnabled(true);
                alipay5TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));

                alipay10Button.setEnabled(false);
                alipay10TextView.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        });
    }

    /**
     * Validates the selection, then creates a server-side order for money. On success the
     * response's result.data.id is passed straight to payout, so payout only runs with an id from
     * this call. An errno other than 0 shows errmsg as a toast and stops the flow.
     */
    private void getOrder() {
        if (money == 0) {
            CommonUtil.showToast(mActivity, "尚未选择支付金额");
            return;
        }
        // The dialog stays up until one of the callbacks below dismisses it; payout shows its own
        // dialog for the second request.
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        // uuid, amount and type are sent as form parameters, and the amount goes out as its
        // decimal text, so money 5 becomes "5".
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(money + "", "amount", 0);
        httpRequest.setHttpReq("2", "type", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only for a non-empty token, so a request without a
        // token goes out with no such header.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.post("https://api.server.example/v3/order/create", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissing before the errno check closes the dialog on server errors as well as
                // on success.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                // optInt returns 0 when errno is absent, so a response without errno is treated as
                // success and goes on to parse result.
                int errno = response.optInt("errno");
                if (errno != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                    return;
                }

                try {
                    // If "result" or "data" is missing, optString gives "" and new JSONObject("")
                    // throws. The exception is caught below, where no payment starts and the
                    // failure toast shows; the dialog is already dismissed.
                    JSONObject responseObject = new JSONObject(response.optString("result"));
                    if (responseObject instanceof JSONObject) {
                        JSONObject dataObject = new JSONObject(responseObject.optString("data"));
                        if (dataObject instanceof JSONObject) {
                            String id = dataObject.optString("id");
                            // Starting the second request from inside this callback keeps order
                            // creation and payout strictly in sequence.
                            payout(id);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtil.showToast(mActivity, "支付失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Asks the server to pay order id with pay_type "1" and expects result.data.order_str, which
     * is handed to the Alipay SDK. As in getOrder, an errno other than 0 ends with the errmsg
     * toast.
     */
    private void payout(String id) {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(id, "id", 0);
        httpRequest.setHttpReq("1", "pay_type", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.post("https://api.server.example/v3/order/payout", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                int errno = response.optInt("errno");
                if (errno != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                    return;
                }

                try {
                    // A missing result or data field makes the JSONObject constructor throw here
                    // too. Control then lands in the catch that shows the failure toast without
                    // starting Alipay.
                    JSONObject responseObject = new JSONObject(response.optString("result"));
                    if (responseObject instanceof JSONObject) {
                        JSONObject dataObject = new JSONObject(responseObject.optString("data"));
                        if (dataObject instanceof JSONObject) {
                            final String orderInfo = dataObject.optString("order_str");
                            // payV2 blocks until the Alipay flow finishes, so it runs on a new
                            // thread rather than in this main-thread callback. Its boolean
                            // argument asks the SDK to show its loading indicator.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(mActivity);
                                    Map<String, String> result = alipay.payV2(orderInfo, true);
                                    Log.i("msp", result.toString());
                                    // The worker thread can't touch views, so the result map is
                                    // posted to mHandler. That Handler was created with the
                                    // Activity on the main thread and handles the message there.
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtil.showToast(mActivity, "支付失败");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Message code marking a Message that carries an Alipay result map; handleMessage ignores
     * every other code.
     */
    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    AlipayPayResult payResult = new AlipayPayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Intent intent = new Intent();
                        // The empty Intent carries no data, so the caller learns of success only
                        // through RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Every status other than "9000" shows the same generic toast and keeps
                        // this screen open for another attempt.
                        CommonUtil.showToast(mActivity, "支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
