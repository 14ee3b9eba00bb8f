/*
 * Runs the sign-in screen: a phone number with an SMS code and an optional 12-character referral
 * code, or a third-party sign-in through QQ, WeChat or Sina Weibo (via ShareSDK) or Taobao (via
 * AlibcLogin). Every path ends in a POST whose JSON reply, when errno is 0, has its result.data
 * saved as a string through SharedPreferencesUtil, parsed into a UserInfo set on TtzApplication,
 * and the activity finishing with RESULT_OK. A single TextWatcher keeps the field icons and the
 * enabled state of the code and login buttons in step with the input. A 60-second CountDownTimer
 * blocks repeated code requests. Each network step opens a progress dialog that is closed through
 * the static HRProgressDialog.Dismiss on success or failure, and ShareSDK results reach the server
 * call through a main-thread Handler.
 */
package com.mitavik.taotaozhuan.Activity.Login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Activity.Main.QrcodeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous handlers below can use it as a Context for toasts,
     * dialogs and intents.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * Each icon sits beside its field and switches between a normal and a selected drawable,
     * depending on whether that field holds text.
     */
    private ImageView mobileImageView, verifyImageView, inviteImageView;
    private EditText mobileEditText, verifyEditText, inviteEditText;
    private Button verifyButton;
    private ImageView inviteButton;
    private Button loginButton;
    private TextView agreementTextView;
    private ImageView qqButton, wxButton, tbButton, wbButton;

    /**
     * Used as the request code for the QR scan, but onActivityResult never checks it, so any
     * RESULT_OK reply is read as a scan.
     */
    private int REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.mActivity = this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a referral code copied in another app is picked up when the
        // user comes back. Any exception is caught and printed, such as a clip with no text item,
        // so the screen still shows.
        try{
            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()) {
                // Only a clip of exactly 12 characters counts as a referral code, the same length
                // that onActivityResult requires for a scanned code. Other clipboard text is
                // ignored.
                if (clipboardManager.getPrimaryClip().getItemAt(0).getText().length() == 12) {
                    inviteEditText.setText(clipboardManager.getPrimaryClip().getItemAt(0).getText());
                    inviteImageView.setImageResource(R.drawable.login_invite_icon_select);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated
     * activity_login layout. The listeners attached below assume all the fields are already set.
     */
    private void init () {
        this.sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        this.ttzApplication = TtzApplication.getInstance();

        this.mobileImageView = (ImageView)findViewById(R.id.login_mobile_imageview);
        this.mobileEditText = (EditText)findViewById(R.id.login_mobile_edittext);
        this.verifyButton = (Button)findViewById(R.id.login_verify_button);
        this.verifyImageView = (ImageView)findViewById(R.id.login_verify_imageview);
        this.verifyEditText = (EditText)findViewById(R.id.login_verify_edittext);
        this.inviteImageView = (ImageView)findViewById(R.id.login_invite_imageview);
        this.inviteEditText = (EditText)findViewById(R.id.login_invite_edittext);
        this.inviteButton = (ImageView)findViewById(R.id.login_invite_button);
        this.loginButton = (Button)findViewById(R.id.login_login_button);
        this.agreementTextView = (TextView)findViewById(R.id.login_agreement_textview);
        this.qqButton = (ImageView)findViewById(R.id.login_qq_button);
        this.wxButton = (ImageView)findViewById(R.id.login_wx_button);
        this.tbButton = (ImageView)findViewById(R.id.login_tb_button);
        this.wbButton = (ImageView)findViewById(R.id.login_wb_button);

        // All three fields share one watcher that recomputes every icon and button state on each
        // change, whichever field changed.
        this.mobileEditText.addTextChangedListener(textWatcher);
        this.verifyEditText.addTextChangedListener(textWatcher);
        this.inviteEditText.addTextChangedListener(textWatcher);

        this.verifyButton.setOnClickListener(this);
        this.inviteButton.setOnClickListener(this);
        this.loginButton.setOnClickListener(this);
        this.agreementTextView.setOnClickListener(this);
        this.qqButton.setOnClickListener(this);
        this.wxButton.setOnClickListener(this);
        this.tbButton.setOnClickListener(this);
        this.wbButton.setOnClickListener(this);
    }

    /**
     * Click handler, presumably wired from the layout, since init registers no listener for it.
     * Closing here leaves the result unset, so the caller gets no RESULT_OK.
     */
    public void backOnClick(View view) {
        finish();
    }

    /**
     * Only touches that no child view consumes reach this method, so tapping empty screen space
     * hides the soft keyboard. The event is still passed on to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null) {
                if (getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Dispatches all the buttons registered in init by view id. QQ, WeChat and Weibo share
        // authorize with a different ShareSDK platform, while Taobao uses its own SDK flow.
        switch (v.getId()) {
            case R.id.login_verify_button:
                getVerify();
                break;

            case R.id.login_invite_button:
                // The scanner starts only when CommonUtil reports the camera usable. Otherwise a
                // toast asks the user to enable the camera permission.
                if (CommonUtil.isCameraCanUse() == true) {
                    Intent intentScanQRCode = new Intent(mActivity, QrcodeActivity.class);
                    startActivityForResult(intentScanQRCode, REQUEST_CODE);
                } else {
                    CommonUtil.showToast(mActivity, "请打开淘淘赚的摄像头权限！");
                }
                break;

            case R.id.login_login_button:
                postLogin();
                break;

            case R.id.login_agreement_textview:
                Intent intentAgreement = new Intent(mActivity, AgreementActivity.class);
                startActivity(intentAgreement);
                break;

            case R.id.login_qq_button:
                authorize(ShareSDK.getPlatform(QQ.NAME));
                break;

            case R.id.login_wx_button:
                authorize(ShareSDK.getPlatform(Wechat.NAME));
                break;

            case R.id.login_tb_button:
                taobaoLogin();
                break;

            case R.id.login_wb_button:
                authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan is ignored. On RESULT_OK the intent must carry a "qr_scan_result"
        // extra, since a missing extras bundle or string would throw here.
        if (resultCode == Activity.RESULT_OK) {
            String scanResult = data.getExtras().getString("qr_scan_result");
            // A scanned value of exactly 12 characters fills the referral field and marks its
            // icon. Any other length only shows a toast saying the QR code is not a referral code.
            if (scanResult.length() == 12) {
                inviteEditText.setText(scanResult);
                inviteImageView.setImageResource(R.drawable.login_invite_icon_select);
            } else {
                CommonUtil.showToast(mActivity, "该二维码不是推荐码");
            }
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Recomputes the whole form on each keystroke. For example, with an 11-digit mobile and a
        // 5-character code, the code button can be enabled but the login button stays disabled
        // until the sixth character.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mobileEditText.getText().length() > 0) {
                mobileImageView.setImageResource(R.drawable.login_mobile_icon_select);
            } else {
                mobileImageView.setImageResource(R.drawable.login_mobile_icon_normal);
            }

            if (verifyEditText.getText().length() > 0) {
                verifyImageView.setImageResource(R.drawable.login_verify_icon_select);
            } else {
                verifyImageView.setImageResource(R.drawable.login_verify_icon_normal);
            }

            if (inviteEditText.getText().length() > 0) {
                inviteImageView.setImageResource(R.drawable.login_invite_icon_select);
            } else {
                inviteImageView.setImageResource(R.drawable.login_invite_icon_normal);
            }

            // The code button is enabled only while its text equals R.string.button_verify. While
            // the timer shows a countdown such as "42", typing cannot re-enable it.
            if (mobileEditText.getText().length() == 11 && verifyButton.getText().equals(getResources().getString(R.string.button_verify))) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }

            // Login needs exactly 11 characters of mobile and 6 of code. The referral field is
            // optional and plays no part here.
            if (mobileEditText.getText().length() == 11 && verifyEditText.getText().length() == 6) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Counts 60 seconds in 1-second ticks. A single instance is reused, so every successful code
     * request restarts the same countdown.
     */
    CountDownTimer verifyTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, by integer division. For example, 59 400 ms shows "59" and 999
            // ms shows "0".
            String time = "" + (millisUntilFinished / 1000);
            verifyButton.setText(time);
            verifyButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            // The watcher re-enables the button only when its text matches R.string.button_verify,
            // so this literal must stay in step with that string resource.
            verifyButton.setText("验证");
            if (mobileEditText.getText().length() == 11) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }
        }
    };

    /**
     * Requests an SMS code for the typed mobile with type "register". The mobile is not checked
     * here, because the button can only be pressed while the watcher holds it at 11 characters.
     */
    private void getVerify() {
        // 进度
        Dialog progressDialog = HRProgressDialog.createDialog(mActivity);
        progressDialog.show();

        HTTPRequest httpRequest = new HTTPRequest();
        // The last setHttpReq call of each request gets 10000 instead of 0. The same pattern
        // appears in every request in this class.
        httpRequest.setHttpReq(mobileEditText.getText().toString(),"mobile", 0);
        httpRequest.setHttpReq("register","type", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get("https://api.example/v3/common/verify", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                // 进度销毁
                HRProgressDialog.Dismiss();
                // errno 0 means the code was sent. Any other value shows the server's errmsg, and
                // the timer is not started, so the button stays usable.
                if (response.optInt("errno") == 0) {
                    // 提示
                    CommonUtil.showToast(mActivity, R.string.toast_verify);
                    // 显示键盘
                    CommonUtil.showEditViewInput(mActivity, verifyEditText);
                    // 计时器开始
                    verifyTimer.start();
                    // 测试账号自动填入验证码
                    if (mobileEditText.getText().toString().equals("10000000000")) {
                        // Only for the one fixed mobile number: result is parsed as an object and
                        // its data as an array, and the array's first element fills the code
                        // field. A parse failure is printed and leaves the field empty.
                        try {
                            JSONObject resultJSONObject = new JSONObject(response.optString("result"));
                            if (resultJSONObject instanceof JSONObject) {
                                JSONArray dataJSONArray = new JSONArray(resultJSONObject.optString("data"));
                                if (dataJSONArray instanceof JSONArray) {
                                    verifyEditText.setText(dataJSONArray.optString(0));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    CommonUtil.showToast(mActivity, response.optString("errmsg"));
                }
            }

            // Closes the progress dialog on failure with no toast. The button is usable again
            // because the timer was never started.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends the string-body failure to the JSON variant with a null body, so that both
                // failure paths dismiss the dialog in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Submits phone, code and referral to member/login. The IMEI is sent only when
     * READ_PHONE_STATE is already granted and is otherwise empty, because no permission is
     * requested here.
     */
    private void postLogin() {
        // IMEI
        String imei = "";
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        // 进度
        Dialog progressDialog = HRProgressDialog.createDialog(mActivity);
        progressDialog.show();
        // 请求参数
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(sharedPreferencesUtil.getAlias(),"alias", 0);
        httpRequest.setHttpReq(mobileEditText.getText().toString(),"mobile", 0);
        // device_type "3" is sent in every request in this class, both for the phone login and the
        // OAuth logins.
        httpRequest.setHttpReq("3","device_type", 0);
        httpRequest.setHttpReq(inviteEditText.getText().toString(),"introduce", 0);
        httpRequest.setHttpReq(imei,"imei", 0);
        httpRequest.setHttpReq(verifyEditText.getText().toString(),"verification", 10000);
        // 请求对象
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // 请求提交
        httpClient.post("https://api.example/v3/member/login", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                // 进度销毁
                HRProgressDialog.Dismiss();
                // On errno 0, result and then result.data are parsed as JSON objects. A malformed
                // reply is caught and printed, which leaves the activity open with the dialog
                // already dismissed and no message shown.
                if (response.optInt("errno") == 0) {
                    // 处理数据
                    try {
                        JSONObject resultJSONObject = new JSONObject(response.optString("result"));
                        if (resultJSONObject instanceof JSONObject) {
                            // 处理数据
                            JSONObject userJSONObject = new JSONObject(resultJSONObject.optString("data"));
                            // The raw data string is stored before being parsed into UserInfo, so
                            // the saved record and the in-memory user come from the same reply.
                            if (userJSONObject instanceof JSONObject) {
                                // 保存用户信息
                                sharedPreferencesUtil.setUser(resultJSONObject.optString("data"));
                                // 赋值存储
                                UserInfo userInfo = new UserInfo();
                                userInfo.setParseResponse(userJSONObject);
                                ttzApplication.setUserInfo(userInfo);
                                // 返回结果并关闭
                                Intent resultIntent = new Intent();
                                // The caller gets RESULT_OK with an empty intent. The user data is
                                // passed only through SharedPreferencesUtil and TtzApplication.
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    CommonUtil.showToast(mActivity, response.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A transport or HTTP failure closes the dialog without a toast. The form keeps
                // its input, so the user can tap login again.
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Values of Message.what that the ShareSDK listener sends to the handler.
     */
    private static final int MSG_AUTH_CANCEL = 1;
    private static final int MSG_AUTH_ERROR = 2;
    private static final int MSG_AUTH_COMPLETE = 3;

    private void authorize(Platform platform) {
        // A platform already authorized with a stored user id skips the SDK round trip and posts
        // straight to the server, with the platform id as the type string.
        if (platform.isAuthValid() && platform.getDb().getUserId() != null) {
            postAuthLogin("" + platform.getId(), platform.getDb());
            return;
        }

        // 进度
        Dialog progressDialog = HRProgressDialog.createDialog(mActivity);
        // This dialog is closed by whichever listener callback fires first, or stays open if
        // ShareSDK never calls back.
        progressDialog.show();

        platform.setPlatformActionListener(new PlatformActionListener() {
            // Only ACTION_USER_INFOR results are forwarded, the action that showUser triggers. The
            // platform is passed in msg.obj so the handler can read its PlatformDb.
            public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                HRProgressDialog.Dismiss();
                if (action == Platform.ACTION_USER_INFOR) {
                    HRProgressDialog.Dismiss();
                    Message msg = new Message();
                    msg.what = MSG_AUTH_COMPLETE;
                    msg.arg2 = action;
                    msg.obj = plat;
                    handler.sendMessage(msg);
                }
            }
            // Errors are dismissed and printed for every action. Only user-info errors are posted,
            // and the handler has no case for them, so no message is shown.
            public void onError(Platform plat, int action, Throwable t) {
                HRProgressDialog.Dismiss();
                if (action == Platform.ACTION_USER_INFOR) {
                    Message msg = new Message();
                    msg.what = MSG_AUTH_ERROR;
                    msg.arg2 = action;
                    msg.obj = t;
                    handler.sendMessage(msg);
                }
                t.printStackTrace();
            }
            // A user-info cancel is posted as MSG_AUTH_CANCEL, but the handler has no case for it,
            // so the effect is to close the dialog.
            public void onCancel(Platform plat, int action) {
                HRProgressDialog.Dismiss();
                if (action == Platform.ACTION_USER_INFOR) {
                    Message msg = new Message();
                    msg.what = MSG_AUTH_CANCEL;
                    msg.arg2 = action;
                    msg.obj = plat;
                    handler.sendMessage(msg);
                }
            }
        });

        //true不使用SSO授权，false使用SSO授权
        platform.SSOSetting(false);

        //获取用户资料
        platform.showUser(null);
    }
    //执行PlatformActionListener回调的回调函数
    private Handler handler = new Handler(){
        // Created on the main thread with the default constructor, so it runs postAuthLogin, which
        // shows a dialog and finishes the activity, on that thread's looper. Only
        // MSG_AUTH_COMPLETE has a case.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTH_COMPLETE:
                    Platform platform = (Platform) msg.obj;
                    postAuthLogin("" + platform.getId(), platform.getDb());
                    break;
            }
        }
    };

    /**
     * Posts a ShareSDK profile to oauth_login, with type set to the platform id as a string. It
     * handles the reply exactly as postLogin does.
     */
    private void postAuthLogin(String type, PlatformDb platformDb) {
        // IMEI
        String imei = "";
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        // 进度
        Dialog progressDialog = HRProgressDialog.createDialog(mActivity);
        progressDialog.show();
        // 性别
        String sexString = "0";
        // Maps the platform gender to "1" for "m", "2" for "f" and "0" otherwise, including a null
        // gender.
        if (platformDb.getUserGender() != null) {
            if (platformDb.getUserGender().equals("m")) {
                sexString = "1";
            } else if (platformDb.getUserGender().equals("f")) {
                sexString = "2";
            }
        }
        // UnionID
        String unionId = "";
        // Reads "unionid" from the exported platform data. optString gives "" when the key is
        // absent, and a parse failure is printed and also leaves it "".
        try {
            JSONObject data = new JSONObject(platformDb.exportData());
            if (data instanceof JSONObject) {
                unionId = data.optString("unionid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 请求参数
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(sharedPreferencesUtil.getAlias(),"alias", 0);
        httpRequest.setHttpReq(platformDb.getUserId(),"open_id", 0);
        httpRequest.setHttpReq("3","device_type", 0);
        httpRequest.setHttpReq(platformDb.getUserName(),"nickname", 0);
        httpRequest.setHttpReq(platformDb.getUserIcon(),"avatar", 0);
        httpRequest.setHttpReq(sexString,"sex", 0);
        httpRequest.setHttpReq(unionId, "union_id", 0);
        httpRequest.setHttpReq(imei,"imei", 0);
        // The platform id goes last and is the only value here given 10000.
        httpRequest.setHttpReq(type,"type", 10000);

        // 请求对象
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // 请求提交
        httpClient.post("https://api.example/v3/oauth/oauth_login", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            // Same success path as postLogin: on errno 0 the data is saved, set on the application
            // and returned as RESULT_OK. Otherwise errmsg is shown as a toast.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                // 进度销毁
                HRProgressDialog.Dismiss();
                if (response.optInt("errno") == 0) {
                    // 处理数据
                    try {
                        JSONObject resultJSONObject = new JSONObject(response.optString("result"));
                        if (resultJSONObject instanceof JSONObject) {
                            // 处理数据
                            JSONObject userJSONObject = new JSONObject(resultJSONObject.optString("data"));
                            if (userJSONObject instanceof JSONObject) {
                                // 保存用户信息
                                sharedPreferencesUtil.setUser(resultJSONObject.optString("data"));
                                // 赋值存储
                                UserInfo userInfo = new UserInfo();
                                userInfo.setParseResponse(userJSONObject);
                                ttzApplication.setUserInfo(userInfo);
                                // 返回结果并关闭
                                Intent resultIntent = new Intent();
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    CommonUtil.showToast(mActivity, response.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure closes the dialog silently. The platform stays authorized, so the next
                // tap of that button goes straight back to postAuthLogin.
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
     * Signs in with the Alibaba SDK first, then posts its session to the same oauth_login endpoint
     * with type "4".
     */
    private void taobaoLogin() {
        // IMEI
        String imei = "";
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        // Copied to a final local because the anonymous callback below must capture it. The IMEI
        // is read once, before the SDK login UI opens.
        final String finalImei = imei;
        // 进度
        Dialog progressDialog = HRProgressDialog.createDialog(mActivity);
        progressDialog.show();
        // 登录
        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        // The progress dialog stays up across the SDK's login UI and is closed either by the
        // server reply or by onFailure below.
        alibcLogin.showLogin(new AlibcLoginCallback() {
            @Override
            public void onSuccess(int loginResult) {
                // 请求参数
                HTTPRequest httpRequest = new HTTPRequest();
                httpRequest.setHttpReq(sharedPreferencesUtil.getAlias(),"alias", 0);
                // Each field is read from a fresh AlibcLogin.getInstance().getSession() after a
                // successful login, not from the alibcLogin local.
                httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().openId,"open_id", 0);
                httpRequest.setHttpReq("3","device_type", 0);
                httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().nick,"nickname", 0);
                httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().avatarUrl,"avatar", 0);
                httpRequest.setHttpReq(finalImei,"imei", 0);
                httpRequest.setHttpReq("4","type", 10000);

                // 请求对象
                AsyncHttpClient httpClient = new AsyncHttpClient();
                // 请求提交
                httpClient.post("https://api.example/v3/oauth/oauth_login", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
                    // Same reply handling as the other logins: on errno 0 the data is saved, set
                    // on the application and returned as RESULT_OK. Otherwise errmsg is shown as a
                    // toast.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        CommonUtil.HRLog(response.toString());
                        // 进度销毁
                        HRProgressDialog.Dismiss();
                        if (response.optInt("errno") == 0) {
                            // 处理数据
                            try {
                                JSONObject resultJSONObject = new JSONObject(response.optString("result"));
                                if (resultJSONObject instanceof JSONObject) {
                                    // 处理数据
                                    JSONObject userJSONObject = new JSONObject(resultJSONObject.optString("data"));
                                    if (userJSONObject instanceof JSONObject) {
                                        // 保存用户信息
                                        sharedPreferencesUtil.setUser(resultJSONObject.optString("data"));
                                        // 赋值存储
                                        UserInfo userInfo = new UserInfo();
                                        userInfo.setParseResponse(userJSONObject);
                                        ttzApplication.setUserInfo(userInfo);
                                        // 返回结果并关闭
                                        Intent resultIntent = new Intent();
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            CommonUtil.showToast(mActivity, response.optString("errmsg"));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        HRProgressDialog.Dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Again sends the string-body failure to the JSON variant so the dialog is
                        // always dismissed.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }

            // A failed or cancelled SDK login only closes the dialog. No request is sent and no
            // message is shown.
            @Override
            public void onFailure(int loginResult, String s) {
                HRProgressDialog.Dismiss();
            }
        });
    }

}
