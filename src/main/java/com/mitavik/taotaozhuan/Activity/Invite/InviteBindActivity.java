/*
 * Lets the user bind an invite code once. If the stored user already has an introducer, init
 * disables the field and hides the button. Otherwise the text watcher enables the button once at
 * least four characters are typed, and a tap calls bind, which sends the code in a PUT to the
 * member edit endpoint. On success the returned member data, with the current token added, is
 * saved through SharedPreferencesUtil and set as the application's user, and the form is locked
 * the same way init does.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.app.Activity;
import android.os.Bundle;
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

public class InviteBindActivity extends Activity {

    private Activity mActivity;
    private EditText bindEditText;
    private Button   bindButton;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication        ttzApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_bind);
        mActivity=this;
        init();
    }

    public void backOnClick(View view){
        finish();
    }

    private void init(){

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        bindEditText=(EditText)findViewById(R.id.invite_bind_edittext);
        bindButton=(Button)findViewById(R.id.invite_bind_button);

        bindEditText.addTextChangedListener(textWatcher);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bind();
            }
        });

        // Checked at startup so a user who already bound a code sees it and cannot submit again.
        if(ttzApplication.getUserInfo().getIntroducer().length() > 0){
            bindEditText.setText("您已绑定过邀请码" + ttzApplication.getUserInfo().getIntroducer());
            bindEditText.setEnabled(false);
            bindButton.setVisibility(View.GONE);
        }

    }

    private void bind(){

        // Every callback dismisses this dialog, including both failure paths.
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        // Sends whatever text the field holds; the four-character rule lives only in the text
        // watcher.
        httpRequest.setHttpReq(bindEditText.getText().toString(), "invite_code", 10000);

        String url = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";
        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        client.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                HRProgressDialog.Dismiss();

                int errno = response.optInt("errno");
                // A server-side rejection shows errmsg and leaves the stored user and the form
                // untouched.
                if (errno != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                    return;
                }

                try {
                    JSONObject result = new JSONObject(response.optString("result"));
                    if (result instanceof JSONObject) {
                        JSONObject data = new JSONObject(result.optString("data"));
                        if (data instanceof JSONObject) {
                            // The current token is written into the data under auth before saving,
                            // so the stored and parsed user keeps the same authorization as
                            // before.
                            data.put("auth", ttzApplication.getUserInfo().getToken());
                            sharedPreferencesUtil.setUser(data.toString());
                            UserInfo userInfo = new UserInfo();
                            userInfo.setParseResponse(data);
                            // Replacing the application's user makes getIntroducer non-empty, so
                            // init locks the form the next time this screen opens.
                            ttzApplication.setUserInfo(userInfo);

                            bindEditText.setText("您已绑定过邀请码" + userInfo.getIntroducer());
                            bindEditText.setEnabled(false);
                            bindButton.setVisibility(View.GONE);

                            CommonUtil.showToast(mActivity, "绑定成功，200元奖励已存入购物银行");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Transport or HTTP failures only close the dialog; no message is shown and the
                // form stays editable.
                HRProgressDialog.Dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failures reuse the JSON failure path with a null body.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Enables submission from four characters up: three characters keep the button
            // disabled, and four enable it.
            if(bindEditText.getText().length()>=4){
                bindButton.setEnabled(true);
            }
            else{
                bindButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

}
