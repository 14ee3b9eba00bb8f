/*
 * Lets the user convert points: it shows the current point balance from the application's user
 * info and enables the confirm button only while the entry parses to a number above zero. On
 * confirm it posts the amount to the exchange endpoint with the user's uuid and a fixed type "2",
 * adding an Authorization header when a token is present. A zero errno closes both RecordActivity,
 * through its static instance, and this screen. Any other errno shows the server's errmsg in a
 * toast.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import org.json.JSONObject;

public class ExchangeActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView integralTextView;
    private EditText integralEditText;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);

        mActivity = this;

        init();
    }

    /**
     * Built as a field initializer, before onCreate runs, but it reads integralEditText and
     * confirmButton only when text changes, which can happen only after init registers it.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text short-circuits before parsing, so an empty field disables the button. For
            // example, "50" enables it and "0" disables it. The check reads the EditText itself
            // rather than s, which holds the same text.
            if (integralEditText.getText().length() > 0 && Float.valueOf(integralEditText.getText().toString()) > 0){
                confirmButton.setEnabled(true);
            }else{
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void backOnClick(View view){
        this.finish();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        integralTextView = (TextView) findViewById(R.id.exchange_integral_textview);
        integralEditText = (EditText) findViewById(R.id.exchange_integral_edittext);
        confirmButton = (Button) findViewById(R.id.exchange_confirm_button);

        // The balance is read once here and is not refreshed while this screen stays open.
        integralTextView.setText(ttzApplication.getUserInfo().getIntegral());
        integralEditText.addTextChangedListener(textWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postExchange();
            }
        });
    }

    private void postExchange(){
        // The minimum is enforced here, not in the watcher: the button enables for any positive
        // value such as 50, and this check rejects it with a toast before any request is sent.
        // Exactly 100 passes.
        if (Integer.valueOf(integralEditText.getText().toString()) < 100) {
            CommonUtil.showToast(mActivity,"每次兑换必须大于100积分");
            return;
        }

        // Both onSuccess and onFailure dismiss this dialog, so every response path closes it.
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("2", "type", 0);
        httpRequest.setHttpReq(integralEditText.getText().toString(), "integral", 10000);

        String urlString = "https://api.example/v3/integral/exchange";

        AsyncHttpClient client = new AsyncHttpClient();
        // With an empty token the request goes out without an Authorization header.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.post(urlString, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();

                // optInt returns 0 when errno is absent, so a response with no errno field is
                // treated as success.
                int error = response.optInt("errno");
                if (error!=0) {
                    String errorMsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity,errorMsg);
                }else{
                    CommonUtil.showToast(mActivity,"成功发起申请");
                    // instance is the static reference RecordActivity stores in onCreate.
                    // Finishing it together with this screen returns the user to whatever screen
                    // lies below the record list.
                    RecordActivity.instance.finish();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is routed to the JSON overload with a null
                // body, so the dialog is dismissed in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
