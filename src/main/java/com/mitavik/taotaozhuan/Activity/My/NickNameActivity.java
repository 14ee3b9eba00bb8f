/*
 * Lets the user enter a new nickname and save it. The confirm button is enabled only while the
 * field holds at least two characters. putNickname sends the text through the member edit PUT; on
 * success it stores the returned user and replaces the application's UserInfo. It then finishes,
 * so MyInfoActivity.onResume shows the new name.
 */
package com.mitavik.taotaozhuan.Activity.My;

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

public class NickNameActivity extends Activity {

    private Activity mActivity;

    private EditText nicknameEditText;
    private Button confirmButton;

    /**
     * Persists the user JSON after a successful save, so storage matches the in-memory UserInfo.
     */
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nick_name);

        mActivity = this;

        init();
    }

    public void backOnClick(View view){
        finish();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        nicknameEditText = (EditText) findViewById(R.id.nickname_nickname_edittext);
        confirmButton = (Button) findViewById(R.id.nickname_confirm_button);

        // The watcher is attached before the user can type, so the button state follows every
        // edit.
        nicknameEditText.addTextChangedListener(textWatcher);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putNickname();
            }
        });
    }

    /**
     * Recomputes the button state after each change. For example, "a" disables confirm and "ab"
     * enables it.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s; both hold the current text at this point.
            if(nicknameEditText.getText().length()>=2){
                confirmButton.setEnabled(true);
            }else{
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Sends the field's current text as "nickname" to the member edit endpoint. The Authorization
     * header is added only when a token exists.
     */
    private void putNickname(){
        final HRProgressDialog dialog = HRProgressDialog.createDialog(mActivity);
        dialog.show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(nicknameEditText.getText().toString(), "nickname", 10000);

        String url = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";
        AsyncHttpClient httpClient = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        httpClient.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                // The dialog closes on any JSON response. A non-zero errno leaves the screen open
                // with no message, so the user can try again.
                dialog.Dismiss();

                if(response.optInt("errno")==0){
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof JSONObject){
                            JSONObject data_object = new JSONObject(jsonObject.optString("data"));
                            if(data_object instanceof JSONObject){
                                // Copies the current token into the returned data under "auth"
                                // before storing it and parsing it into the new UserInfo.
                                data_object.put("auth", ttzApplication.getUserInfo().getToken());
                                sharedPreferencesUtil.setUser(data_object.toString());

                                UserInfo user = new UserInfo();
                                user.setParseResponse(data_object);
                                ttzApplication.setUserInfo(user);

                                // Finishes only after the application's UserInfo is replaced, so
                                // the profile screen's onResume reads the new nickname.
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                dialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text failures are forwarded to the JSON overload, so the dialog closes on
                // every failure.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
