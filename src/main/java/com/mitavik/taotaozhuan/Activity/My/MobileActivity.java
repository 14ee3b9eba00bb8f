/*
 * Lets a signed-in user bind a mobile number by requesting an SMS code and then submitting the
 * number and code to the server. A single text watcher enables the verify and confirm buttons from
 * the lengths of the two fields. A successful code request starts a 60-second countdown that keeps
 * the verify button disabled. On confirm, the account's third-party login identity is found, the
 * binding is sent as a PUT, and the returned user record replaces both the stored and the
 * in-memory user. If a mobile number is already bound, every input is locked on open.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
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

public class MobileActivity extends Activity {
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;
    private EditText mobileEditText;
    private EditText verifyEditText;
    private Button verifyButton;
    private Button confirmButton;
    private TextView mobilebindTextView;

    /**
     * Attached to both the mobile and code fields, so any edit in either field re-checks both
     * buttons.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // While the countdown runs, the button shows seconds instead of the verify label, so
            // this text comparison stops typing from re-enabling it early.
            if (mobileEditText.getText().length() == 11 && verifyButton.getText().equals(getResources().getString(R.string.button_verify))) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }
            // Confirm needs exactly 11 mobile characters and 6 code characters; any other length,
            // including an emptied field, disables it.
            if (mobileEditText.getText().length() == 11 && verifyEditText.getText().length() == 6) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Created with the activity but only started after a successful code request, so verifyButton
     * is always set by init before onTick runs.
     */
    CountDownTimer verifyTimer =  new CountDownTimer(60*1000, 1000) {

        public void onTick(long millisUntilFinished) {
            // The remaining time is shown in whole seconds: 59400 ms gives "59".
            verifyButton.setText("" + millisUntilFinished / 1000);
            // Re-disabled on each tick because the text watcher can run during the countdown.
            verifyButton.setEnabled(false);
        }

        public void onFinish() {
            verifyButton.setText("验证");
            // The number may have been edited during the countdown, so the button is re-enabled
            // only if it still has 11 characters.
            if (mobileEditText.getText().length() == 11) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置layout
        setContentView(R.layout.activity_mobile);
        mActivity = this;
        // init looks views up with findViewById, so it must run after setContentView.
        init();
    }

    public void backOnClick(View view){
        finish();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        mobileEditText = (EditText)findViewById(R.id.mobile_mobile_edittext);
        verifyEditText = (EditText)findViewById(R.id.mobile_verify_edittext);
        verifyButton = (Button)findViewById(R.id.mobile_verify_button);
        confirmButton = (Button)findViewById(R.id.mobile_confirm_button);
        mobilebindTextView = (TextView)findViewById(R.id.mobile_bind_textview);

        mobileEditText.addTextChangedListener(textWatcher);
        verifyEditText.addTextChangedListener(textWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putMobile();
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerify();
            }
        });
        // A non-empty mobile other than "0" counts as already bound, so the form becomes read-only
        // and the bound notice is shown.
        if (ttzApplication.getUserInfo().getMobile().length() > 0 && !ttzApplication.getUserInfo().getMobile().equals("0")) {
            mobileEditText.setText(ttzApplication.getUserInfo().getMobile());
            mobileEditText.setEnabled(false);
            verifyEditText.setEnabled(false);
            verifyButton.setEnabled(false);
            mobilebindTextView.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        }
    }

    // 获取验证码
    private void getVerify(){
        // 加载Dialog
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        // The third argument is passed through to HTTPRequest as given and is not interpreted
        // here.
        httpRequest.setHttpReq(mobileEditText.getText().toString(), "mobile", 0);
        httpRequest.setHttpReq("bindoauth", "type", 10000);

        // 实例化AsyncHttpClient，返回JSON
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The Authorization header is sent only when the session has a non-empty token.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        httpClient.get("https://ttz.example/v3/common/verify", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                // Dismiss Dialog
                HRProgressDialog.Dismiss();

                // A non-zero errno means the server refused; its errmsg is shown and the countdown
                // is not started, so the user can retry at once.
                if (response.optInt("errno") != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                    return;
                }
                CommonUtil.showToast(mActivity, R.string.toast_verify);
                CommonUtil.showEditViewInput(mActivity, verifyEditText);
                // The countdown starts only after the server accepts the request.
                verifyTimer.start();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failures are sent to the JSON overload so the progress dialog is
                // dismissed on every failure path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

    // 向服务器提交绑定手机号
    private void putMobile(){
        String type = "0";
        String openId = "";
        // Each check runs only while type is still "0", so the first valid login wins in this
        // order: Weibo, WeChat, QQ, then Alibaba. If both WeChat and QQ are valid, type becomes
        // "2" with the WeChat user id.
        if (type.equals("0") && ShareSDK.getPlatform(SinaWeibo.NAME).isAuthValid()) {
            type = "1";
            openId = ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId();
        }
        if (type.equals("0") && ShareSDK.getPlatform(Wechat.NAME).isAuthValid()) {
            type = "2";
            openId = ShareSDK.getPlatform(Wechat.NAME).getDb().getUserId();
        }
        if (type.equals("0") && ShareSDK.getPlatform(QQ.NAME).isAuthValid()) {
            type = "3";
            openId = ShareSDK.getPlatform(QQ.NAME).getDb().getUserId();
        }
        if (type.equals("0") && AlibcLogin.getInstance().isLogin()) {
            type = "4";
            openId = AlibcLogin.getInstance().getSession().openId;
        }

        // With no valid third-party session there is no open_id to bind against, so the request is
        // never sent.
        if (type.equals("0")) {
            CommonUtil.showToast(mActivity, "获取不到您的登录信息，请注销后重新登录");
            return;
        }

        // 加载Dialog
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(mobileEditText.getText().toString(), "mobile", 0);
        httpRequest.setHttpReq(openId, "open_id", 0);
        httpRequest.setHttpReq(type, "type", 0);
        httpRequest.setHttpReq(verifyEditText.getText().toString(), "verification", 10000);

        // The binding is addressed to the current user's uuid, which is taken from the in-memory
        // user info.
        String url = "https://ttz.example/v3/oauth/" + ttzApplication.getUserInfo().getUuid() + "/bind_member";

        // 实例化AsyncHttpClient，返回JSON
        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        httpClient.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                // Dismiss Dialog
                HRProgressDialog.Dismiss();

                // On a server error the form stays open with its input kept, so the user can
                // correct the code and confirm again.
                if (response.optInt("errno") != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                    return;
                }

                try {
                    // The result is parsed from its string form and then its data field is parsed
                    // the same way. A missing or malformed value throws a JSON exception and falls
                    // to the catch below.
                    JSONObject result = new JSONObject(response.optString("result"));

                    if (result instanceof JSONObject) {
                        JSONObject data = new JSONObject(result.optString("data"));

                        if (data instanceof JSONObject) {
                            // The returned user data has no token of its own, so the current token
                            // is added under "auth" before saving, keeping later requests
                            // authorized.
                            data.put("auth", ttzApplication.getUserInfo().getToken());

                            // 保存登录信息
                            sharedPreferencesUtil.setUser(data.toString());

                            // 用户基本信息
                            UserInfo userInfo = new UserInfo();
                            userInfo.setParseResponse(data);
                            // The stored preferences copy and the in-memory user are both replaced
                            // before the screen closes, so the parent screen sees the bound
                            // number.
                            ttzApplication.setUserInfo(userInfo);
                            finish();
                        }
                    }
                } catch (Exception ex) {
                    // A parse failure is only logged; the dialog is already dismissed and the
                    // screen stays open with no message.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Delegates like the code request does, so a non-JSON error response also
                // dismisses the dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });

    }
}
