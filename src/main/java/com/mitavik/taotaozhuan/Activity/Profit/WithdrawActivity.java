/*
 * Collects a withdrawal request and sends it to the server. The user enters a name, an amount and
 * a six-digit code. The code is requested over HTTP for the stored mobile number, and the request
 * is then posted with the stored uuid and mobile to the cash endpoint. The confirm button is
 * enabled only when one condition holds, checked both in onResume and in the shared TextWatcher: a
 * non-empty name, a positive parsed amount, a six-character code, and a stored Alipay value that
 * is neither empty nor "0". A missing mobile or Alipay value sends the user to another screen, and
 * onResume re-checks the condition on return.
 */
package com.mitavik.taotaozhuan.Activity.Profit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Activity.My.AlipayActivity;
import com.mitavik.taotaozhuan.Activity.My.MobileActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WithdrawActivity extends Activity {


    /**
     * Holds this activity so the anonymous listeners and HTTP callbacks can use it as the Context
     * for intents, toasts and the dialog.
     */
    private Activity mActivity;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView recordTextView;
    private LinearLayout alipayButton;
    private TextView alipayTextView;
    private TextView balanceTextView;

    /**
     * These three inputs are watched by the same textWatcher, and their raw text is what postCash
     * sends.
     */
    private EditText nameEditText;
    private EditText balanceEditText;
    private EditText verifyEditText;
    private Button verifyButton;

    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }


    /**
     * The enable check is rerun here because the user may come back from AlipayActivity after
     * binding an account. That changes no text, so the TextWatcher would not fire.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Example: name "A", amount "12.5", code "123456" and a stored Alipay value "x" enable the
        // button. Amount "0" parses to 0 and leaves it disabled, as does a five-digit code.
        if (nameEditText.getText().length() > 0 && balanceEditText.getText().length() > 0 && parseBalance(balanceEditText.getText().toString()) > 0 && verifyEditText.getText().length() == 6 && ttzApplication.getUserInfo().getAlipay().length() > 0 && !ttzApplication.getUserInfo().getAlipay().equals("0")) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
        // Once an Alipay value is stored, it is shown and the row is disabled, so the Alipay
        // screen cannot be reopened from here.
        if (ttzApplication.getUserInfo().getAlipay().length() > 0 && !ttzApplication.getUserInfo().getAlipay().equals("0")) {
            alipayTextView.setText(ttzApplication.getUserInfo().getAlipay());
            alipayButton.setEnabled(false);
        }
    }

    // Returns 0 when the entered amount is not a valid number, e.g. a lone "."
    private float parseBalance(String text) {
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Must run after setContentView, because findViewById looks up views in the inflated layout.
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        recordTextView = (TextView) findViewById(R.id.withdraw_record_textview);
        alipayTextView = (TextView) findViewById(R.id.withdraw_alipay_textview);
        alipayButton = (LinearLayout) findViewById(R.id.withdraw_alipay_button);
        balanceTextView = (TextView) findViewById(R.id.withdraw_balance_textview);
        nameEditText = (EditText) findViewById(R.id.withdraw_name_edittext);
        balanceEditText = (EditText) findViewById(R.id.withdraw_balance_edittext);
        verifyEditText = (EditText) findViewById(R.id.withdraw_verify_edittext);
        confirmButton = (Button) findViewById(R.id.withdraw_confirm_button);
        verifyButton = (Button) findViewById(R.id.withdraw_verify_button);

        // The balance is shown as stored in the user info when the screen is created; onResume
        // does not refresh it.
        balanceTextView.setText(ttzApplication.getUserInfo().getBalance());

        // A single watcher is shared, so a change in any of the three fields re-evaluates the
        // whole enable condition.
        nameEditText.addTextChangedListener(textWatcher);
        balanceEditText.addTextChangedListener(textWatcher);
        verifyEditText.addTextChangedListener(textWatcher);

        recordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, WithdrawRecordActivity.class));
            }
        });

        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, AlipayActivity.class));
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mobile that is empty or "0" counts as unset: the user is sent to
                // MobileActivity and no code is requested.
                if (ttzApplication.getUserInfo().getMobile().length() == 0 || ttzApplication.getUserInfo().getMobile().equals("0")) {
                    mActivity.startActivity(new Intent(mActivity, MobileActivity.class));
                    return;
                }
                getVerify();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCash();
            }
        });
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This is the same condition as in onResume, and the two must be changed together.
            if (nameEditText.getText().length() > 0 && balanceEditText.getText().length() > 0 && parseBalance(balanceEditText.getText().toString()) > 0 && verifyEditText.getText().length() == 6 && ttzApplication.getUserInfo().getAlipay().length() > 0 && !ttzApplication.getUserInfo().getAlipay().equals("0")) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returns when there is no dot (-1) or when the dot is the first character (0), so
            // only text like "12.345" is trimmed.
            int position = s.toString().indexOf(".");
            if (position <= 0) {
                return;
            }
            // Keep at most two decimal places
            if (s.toString().length() - position - 1 > 2) {
                // Example: "12.345" has the dot at 2, length 6, so 6-2-1 = 3 > 2. The call deletes
                // index 5, giving "12.34". Editing the Editable calls the watcher again, so longer
                // pasted fractions are trimmed one character per pass.
                s.delete(position + 3, position + 4);
            }
        }
    };


    /**
     * 60 s countdown that ticks once per second. It is started only after the server accepts a
     * code request.
     */
    CountDownTimer verifyTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long l) {
            // Integer division shows whole seconds left. For example, 59400 ms shows "59". The
            // button is disabled again on every tick while the countdown runs.
            verifyButton.setText("" + l / 1000);
            verifyButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            // Restores the button label and lets the user request a new code.
            verifyButton.setText("验证");
            verifyButton.setEnabled(true);
        }
    };

    /**
     * Requests a code for the stored mobile number with type "withdrawals". The token is added as
     * the Authorization header only when it is non-empty.
     */
    private void getVerify() {

        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getMobile(), "mobile", 0);
        httpRequest.setHttpReq("withdrawals", "type", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        httpClient.get("https://api.example/v3/common/verify", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();
                // errno 0 marks success. In that case the code field is focused and the countdown
                // starts. Otherwise the server's errmsg is shown and the button stays usable.
                if (response.optInt("errno") == 0) {
                    CommonUtil.showToast(mActivity, R.string.toast_verify);
                    CommonUtil.showEditViewInput(mActivity, verifyEditText);
                    verifyTimer.start();
                } else {
                    String toastString = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, toastString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            // A failure with a non-JSON body is forwarded to the JSON overload with null, so the
            // dialog is dismissed in one place.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Sends the inputs' text as typed. The amount carries at most two decimals because of the
     * watcher.
     */
    private void postCash() {

        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(nameEditText.getText().toString(), "name", 0);
        httpRequest.setHttpReq(balanceEditText.getText().toString(), "balance", 0);
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getMobile(), "mobile", 0);
        httpRequest.setHttpReq(verifyEditText.getText().toString(), "verification", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        httpClient.post("https://api.example/v3/balance/cash", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();
                // On success the activity finishes. On an error the server's errmsg is shown and
                // the screen stays open with its inputs, so the user can retry.
                if (response.optInt("errno") == 0) {
                    CommonUtil.showToast(mActivity, "成功发起申请");
                    finish();
                } else {
                    String toastString = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, toastString);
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


}
