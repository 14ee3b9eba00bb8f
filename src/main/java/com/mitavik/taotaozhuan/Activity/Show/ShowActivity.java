/*
 * Lets the signed-in user submit a numeric order number for a show task, optionally spending a
 * free voucher on it. On creation it wires the views, then fetches the voucher count with getDraw.
 * That call fills the voucher label and enables the voucher toggle only when the count's first
 * digit is non-zero. Each resume copies clipboard text of 16 to 20 characters into the input and
 * empties the clipboard, and the text watcher enables confirm only for 16 to 20 digits. Confirm
 * posts the number and the isFree flag through putSn, and a successful post re-runs getDraw to
 * refresh the count.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ShowActivity extends Activity {
    
    private Activity mActivity;
    private TtzApplication ttzApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;

    private TextView myShowTextView;
    private LinearLayout guideButton;
    private EditText snEditText;
    private Button confirmButton;
    private LinearLayout showFreeLayout;
    private ImageView showFreeImageView;
    private TextView showFreeTextView;
    private LinearLayout showWhyLayout;
    /**
     * Holds 0 or 1, is flipped by the voucher row and is sent as the use_voucher parameter; it
     * starts at 0, so no voucher is used unless the user taps the row.
     */
    private int isFree = 0;
    /**
     * Read from the launching intent's showList extra, defaulting to 0; it decides whether tapping
     * the my-shows label opens ShowListActivity or just finishes this screen.
     */
    private int showList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        showList = getIntent().getIntExtra("showList", 0);
        mActivity = this;
        // init must run after the layout is set and showList is read, because it finds the views
        // and starts getDraw, whose callback writes into them.
        init();
    }
    
    public void backOnClick(View view){
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            ClipboardManager cmb = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only text of 16 to 20 characters is taken, and digits are not checked here, so the
            // text watcher decides whether confirm becomes enabled. Any exception, such as a clip
            // without text, is caught and printed so resume still completes.
            if (cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemAt(0).getText().length() > 15 && cmb.getPrimaryClip().getItemAt(0).getText().length() < 21) {
                snEditText.setText(cmb.getPrimaryClip().getItemAt(0).getText());
                // Emptying the clipboard keeps the same text from being pasted again on the next
                // resume.
                cmb.setText("");
            }
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        
        myShowTextView = (TextView)findViewById(R.id.show_my_textview);
        guideButton = (LinearLayout)findViewById(R.id.show_guide_button);
        snEditText = (EditText)findViewById(R.id.show_sn_edittext);
        confirmButton = (Button)findViewById(R.id.show_confirm_button);
        
        snEditText.addTextChangedListener(textWatcher);
        confirmButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                putSn();
            }
        });
        
        myShowTextView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With showList 0, ShowListActivity is started with the extra show set to 1; any
                // other value simply finishes this screen.
                if (showList == 0) {
                    Intent intent = new Intent(mActivity, ShowListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("show", 1);
                    intent.putExtras(bundle);
                    startActivity(intent); 
                } else {
                    finish();
                }
               
            }
        });
        
        guideButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, ShowGuideActivity.class));
            }
        });
        
        showFreeLayout = (LinearLayout)findViewById(R.id.show_free_layout);
        showFreeImageView = (ImageView)findViewById(R.id.show_free_imageview);
        showFreeTextView = (TextView)findViewById(R.id.show_free_textview);
        
        showFreeLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each tap flips isFree between 0 and 1 and swaps the icon to match; getDraw
                // disables this row when no vouchers remain, so it cannot be toggled then.
                if (isFree == 0) {
                    // 使用优惠券
                    isFree = 1;
                    showFreeImageView.setImageResource(R.drawable.show_voucher_yes);
                } else {
                    // 没有使用优惠券
                    isFree = 0;
                    showFreeImageView.setImageResource(R.drawable.show_voucher_no);
                }
            }
        });
        
        showWhyLayout = (LinearLayout)findViewById(R.id.show_why_layout);
        showWhyLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, ShowWhyActivity.class));
            }
        });
        
        getDraw();
    }
    
    TextWatcher textWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including the text set in onResume. Confirm is enabled only for
            // 16 to 20 characters that are all digits: 18 digits enables it, while 18 characters
            // containing one letter, or 15 digits, disable it.
            if (snEditText.getText().length() > 15 && snEditText.getText().length() < 21 && isNumer(snEditText.getText().toString())) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
           
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
           
            
        }
    };
    
    /**
     * 判断是否是数字
     * */
    public static boolean isNumer(String input) {
        // Walks backwards from the last character and returns false at the first non-digit;
        // stepping past index 0 returns true. Trace "12a": index 2 is 'a', so false. Trace "123":
        // indexes 2, 1 and 0 pass, then the index reaches -1, so true.
        int length = input.length();
        
        do {
            --length;
            if (length < 0) {
                return true;
            }
        } while (Character.isDigit(input.charAt(length)));
        
        return false;
    }
    
    /**
     * 获取晒单信息
     * */
    private void getDraw() {
        // Every callback dismisses this dialog, including a reply whose errno is non-zero, which
        // leaves the screen unchanged.
        HRProgressDialog.createDialog(mActivity).show();
        
        HTTPRequest httpReq = new HTTPRequest();
        httpReq.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
        
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is added as the Authorization header only when it is non-empty.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        
        client.get("https://api.example/v3/draw/infos", httpReq.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        // result carries a JSON object as text, and its voucher field fills the
                        // label.
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject) {
                            showFreeTextView.setText("本次晒单使用免单券        剩余免单券：" + jsonObject.optString("voucher"));
                            // Only the first character of voucher is parsed: "0" or "05" disables
                            // the row, "3" enables it. A non-digit first character throws, is
                            // caught below, and leaves the row's enabled state as it was, although
                            // the label has already been updated.
                            if (Integer.parseInt(jsonObject.optString("voucher").substring(0, 1)) == 0) {
                                showFreeLayout.setEnabled(false);
                            } else {
                                showFreeLayout.setEnabled(true);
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
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failures are routed to the JSON overload so the dialog is dismissed on both
                // failure paths.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    
    /**
     * 晒单
     * */
    private void putSn() {
        HRProgressDialog.createDialog(mActivity).show();
        
        HTTPRequest httpReq = new HTTPRequest();
        // Sends uuid, a fixed id of 5, the voucher flag as "0" or "1", and the entered number as
        // request parameters.
        httpReq.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpReq.setHttpReq("5", "id", 0);
        httpReq.setHttpReq(isFree + "", "use_voucher", 0);
        httpReq.setHttpReq(snEditText.getText().toString(), "sn", 10000);
        
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        
        client.post("https://api.example/v3/tasks/execute", httpReq.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    CommonUtil.showToast(mActivity, "晒单成功");
                    // Reloads the draw info so the remaining voucher count reflects a voucher that
                    // may have just been spent.
                    getDraw();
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
