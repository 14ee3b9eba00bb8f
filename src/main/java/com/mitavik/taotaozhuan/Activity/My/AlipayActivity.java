/*
 * Binds an account typed into alipayEditText to the current member, after the user confirms a
 * verification code requested for their mobile number. init attaches one shared watcher to both
 * text fields, which gates the confirm button, and connects the two buttons to getVerify and
 * putAlipay. getVerify asks the server to send a code and, only on success, starts verifyTimer,
 * which locks the verify button for 60 seconds. putAlipay submits the account, the mobile number
 * and the code. On success it rewrites both the persisted user JSON and the UserInfo held by
 * ttzApplication, then closes the screen.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class AlipayActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private EditText alipayEditText;
    private EditText verifyEditText;
    private Button verifyButton;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay);
        mActivity = this;

        // init must run after setContentView, because every findViewById call in it looks up views
        // from that layout.
        this.init();
    }

    /**
     * 返回
     */
    public void backOnClick(View view){
        this.finish();
    }

    /**
     * 初始化
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        alipayEditText = (EditText)findViewById(R.id.alipay_aliapay_edittext);
        verifyEditText = (EditText)findViewById(R.id.alipay_verify_edittext);
        verifyButton = (Button)findViewById(R.id.alipay_verify_button);
        confirmButton = (Button)findViewById(R.id.alipay_confirm_button);

        // Both fields share one watcher, so editing either field re-checks whether confirm may be
        // pressed.
        alipayEditText.addTextChangedListener(textWatcher);
        verifyEditText.addTextChangedListener(textWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                putAlipay();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getVerify();
            }
        });

    }

    /**
     * The watcher is built at construction time, before onCreate runs. It only touches the view
     * fields when text changes, and that can happen only after init has assigned the fields and
     * attached the watcher.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Confirm is enabled only when the account is non-empty and the code has exactly six
            // characters. For example, with the account filled in, 12345 keeps it disabled, 123456
            // enables it, and a seventh character disables it again.
            if(alipayEditText.getText().length() > 0 && verifyEditText.getText().length() == 6){
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * 获取验证码
     */
    private void getVerify(){
        // With an empty mobile number, or the literal "0", the user is sent to MobileActivity
        // instead. No request is made and the timer does not start.
        if(ttzApplication.getUserInfo().getMobile().length() == 0 || ttzApplication.getUserInfo().getMobile().equals("0")){
            Intent intent = new Intent(mActivity, MobileActivity.class);
            startActivity(intent);
            return;
        }

        // The dialog is dismissed in every callback below, including both failure paths.
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getMobile(), "mobile", 0);
        httpRequest.setHttpReq("alipay", "type", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when a token exists; with an empty token the
        // request goes out without it.
        if(ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        client.get("https://api.example/v3/common/verify", httpRequest.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();

                // A non-zero errno shows the server's errmsg and returns before the countdown
                // starts, so the verify button stays usable for another try.
                if(response.optInt("errno") != 0){
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                    return;
                }

                CommonUtil.showToast(mActivity, R.string.toast_verify);
                CommonUtil.showEditViewInput(mActivity, verifyEditText);
                // The timer starts only here, so a failed or refused request never locks the
                // button.
                verifyTimer.start();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON responses arrive here and are forwarded with a null JSON body to the
                // handler above, so the dialog is still dismissed.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * 提交支付宝账号并更新本地用户信息
     */
    private void putAlipay(){
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(alipayEditText.getText().toString(), "alipay", 0);
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getMobile(), "mobile", 0);
        httpRequest.setHttpReq(verifyEditText.getText().toString(), "verification", 10000);
        // The member is addressed by the current user's uuid in the path. The account, mobile
        // number and code travel as PUT parameters.
        String URL = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";
        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        client.put(URL, httpRequest.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();

                // Only errno 0 is acted on. Any other value just leaves the dialog dismissed and
                // the screen open.
                if(response.optInt("errno") == 0){
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));

                        if(resultObject instanceof JSONObject){
                            JSONObject dataObject = new JSONObject(resultObject.optString("data"));
                            if(dataObject instanceof JSONObject){
                                // The current token is written into the returned data under auth,
                                // so the copy saved below carries the same token that the requests
                                // use.
                                dataObject.put("auth", ttzApplication.getUserInfo().getToken());
                                // Saving first and then rebuilding UserInfo from the same
                                // dataObject keeps the persisted user and ttzApplication's user in
                                // step.
                                sharedPreferencesUtil.setUser(dataObject.toString());

                                UserInfo userInfo = new UserInfo();
                                userInfo.setParseResponse(dataObject);
                                ttzApplication.setUserInfo(userInfo);
                                // The screen closes only after both copies are updated. If any
                                // JSON step throws, the catch logs it and the screen stays open.
                                finish();
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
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
     * Counts down 60 seconds in one-second ticks. onTick shows the remaining whole seconds (42,600
     * ms left shows 42) and keeps the button disabled until onFinish restores the label and
     * re-enables it.
     */
    CountDownTimer verifyTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long l) {
            verifyButton.setText(l/1000+"");
            verifyButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            verifyButton.setText("验证");
            verifyButton.setEnabled(true);
        }
    };
}
