/*
 * Lets the user pick a birthday with a DatePicker and saves it to their member record. init seeds
 * the birthday field, the label and the picker from the stored user. On every date change it
 * updates the field and shows the text that CommonUtil.getConstellations returns for it.
 * putBirthday sends the birthday field and, on success, replaces the persisted and in-memory user
 * before closing the screen.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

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

public class BirthdayActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView birthdayTextView;
    private Button confirmButton;
    private DatePicker datePicker;

    /**
     * Holds the value sent by putBirthday. It starts as the stored birthday, so pressing confirm
     * without touching the picker sends that value back unchanged.
     */
    private String birthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brithday);
        mActivity = this;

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

        birthdayTextView = (TextView)findViewById(R.id.birthday_birthday_textview);
        confirmButton = (Button)findViewById(R.id.birthday_confirm_button);
        datePicker = (DatePicker)findViewById(R.id.birthday_date_picker);

        birthday = ttzApplication.getUserInfo().getBirthday();
        birthdayTextView.setText(CommonUtil.getConstellations(ttzApplication.getUserInfo().getBirthday()));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                putBirthday();
            }
        });

        // 生日格式为 yyyy-MM-dd
        int year = Integer.valueOf(ttzApplication.getUserInfo().getBirthday().substring(0, 4));
        // DatePicker months are zero-based, hence the -1; for example, 1990-03-05 gives year 1990,
        // month 2, day 5. These substrings need at least ten characters, or substring throws
        // during init.
        int month = Integer.valueOf(ttzApplication.getUserInfo().getBirthday().substring(5, 7)) - 1;
        int date = Integer.valueOf(ttzApplication.getUserInfo().getBirthday().substring(8, 10));
        // init both sets the picker's starting date and registers the listener. The listener
        // reacts to later changes, so birthday keeps the stored value until the user picks a date.
        datePicker.init(year, month, date, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
                // Adds 1 back to the zero-based month without zero-padding: picking 5 March 1990
                // (i1 = 2) stores 1990-3-5.
                birthday = i + "-" + (i1+1) + "-" + i2;
                birthdayTextView.setText(CommonUtil.getConstellations(birthday));
            }
        });
    }

    private void putBirthday(){
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        // birthday is the only value sent, under the name birth.
        httpRequest.setHttpReq(birthday, "birth", 10000);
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

                // On errno 0, the data object inside result gets the current token under auth, is
                // persisted with setUser, is parsed into a new UserInfo for ttzApplication, and
                // the screen closes. Other errno values only dismiss the dialog.
                if(response.optInt("errno") == 0){
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));

                        if(resultObject instanceof JSONObject){
                            JSONObject dataObject = new JSONObject(resultObject.optString("data"));
                            if(dataObject instanceof JSONObject){
                                dataObject.put("auth", ttzApplication.getUserInfo().getToken());
                                sharedPreferencesUtil.setUser(dataObject.toString());

                                UserInfo userInfo = new UserInfo();
                                userInfo.setParseResponse(dataObject);
                                ttzApplication.setUserInfo(userInfo);
                                finish();
                            }
                        }
                    } catch (Exception ex){
                        // Parse errors are only logged, and the activity stays open.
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
                // Non-JSON failures are forwarded with a null body so the dialog is dismissed on
                // that path too.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
