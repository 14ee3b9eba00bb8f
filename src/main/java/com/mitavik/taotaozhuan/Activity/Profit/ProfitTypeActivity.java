/*
 * Shows a filter screen where the user picks a balance type and a time range, then hands the
 * choice back to the calling activity. init wires two date fields and the confirm button, then
 * requests the list of types from the server. The success callback builds a single-select grid of
 * type buttons, with a local entry of id 0 first, and a single-select row of four preset range
 * buttons. On confirm, the selected type id and a start/end pair of epoch-second strings go into
 * the result Intent. categoryList and typeList stay parallel by index, and stime/etime hold
 * manually picked dates as yyyy-MM-dd text.
 */
package com.mitavik.taotaozhuan.Activity.Profit;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.DisplayUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.CategoryInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfitTypeActivity extends AppCompatActivity {

    private RelativeLayout typeLayout;
    private RelativeLayout timeLayout;
    /**
     * Index i here matches the tag of the i-th button in typeList; index 0 is always the locally
     * added entry with id 0.
     */
    private List<CategoryInfo> categoryList;
    /**
     * Filled only after the type request succeeds, so a confirm before that finds no selection and
     * sends typeId 0.
     */
    private List<TextView> typeList;
    /**
     * Holds the four preset range buttons; their tags 0 to 3 map to 0, 1, 7 and 30 days in the
     * confirm handler.
     */
    private List<TextView> timeList;
    private TextView startTimeTextView;
    private TextView endTimeTextView;

    private TtzApplication ttzApplication;
    private Activity mActivity;
    /**
     * Both stay empty until a date is picked; the confirm handler uses them only when both are
     * non-empty.
     */
    private String stime = "";
    private String etime = "";

    private Button selectButton;

    private SharedPreferencesUtil sharedPreferencesUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_type);
        mActivity = ProfitTypeActivity.this;
        // init must run after setContentView, because every findViewById in it needs the inflated
        // layout.
        init();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        typeLayout = (RelativeLayout) findViewById(R.id.profit_type_layout);
        timeLayout = (RelativeLayout) findViewById(R.id.profit_time_layout);

        categoryList = new ArrayList<>();
        typeList = new ArrayList<>();
        timeList = new ArrayList<>();

        startTimeTextView = (TextView) findViewById(R.id.profit_type_start_time);
        endTimeTextView = (TextView)findViewById(R.id.profit_type_end_time);
        startTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePicker = new DatePickerDialog(mActivity,
                        R.style.MyDatePickerDialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                // DatePicker months are zero-based, so one is added, and single
                                // digits are zero-padded; for example month 0 and day 5 become
                                // "01" and "05", matching the yyyy-MM-dd pattern that
                                // getStringToDate parses.
                                i1 = i1+1;
                                String month,day;
                                month = i1+"";
                                day = ""+i2;
                                if(i1<10)
                                    month = "0"+i1;
                                if(i2<10)
                                    day = "0"+i2;
                                stime = i+"-"+month+"-"+day;
                                startTimeTextView.setText(stime);
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // Capping the picker at the current instant keeps future days from being chosen.
                datePicker.getDatePicker().setMaxDate(new Date().getTime());
                datePicker.show();


            }
        });

        endTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePicker = new DatePickerDialog(mActivity,
                        R.style.MyDatePickerDialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                // Same formatting as the start picker, stored in etime instead.
                                i1 = i1+1;
                                String month,day;
                                month = i1+"";
                                day = ""+i2;
                                if(i1<10)
                                    month = "0"+i1;
                                if(i2<10)
                                    day = "0"+i2;
                                etime = i+"-"+month+"-"+day;
                                endTimeTextView.setText(etime);
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePicker.getDatePicker().setMaxDate(new Date().getTime());
                datePicker.show();
            }
        });

        selectButton = (Button)findViewById(R.id.profit_select_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no type button is selected, typeId stays 0, the id of the "全部" entry. A button's
                // tag is its index into categoryList, because both lists are filled in the same
                // order.
                int typeId = 0;
                // The click handlers clear every button before selecting one, so at most one
                // button is selected here and its id is taken.
                for (TextView textview : typeList){

                    if(textview.isSelected()) {
                        typeId = categoryList.get((int) textview.getTag()).getId();
                    }
                }
                // day 0 means no preset range, so unless both manual dates are set, startTime and
                // endTime are sent as empty strings.
                int day = 0;
                String startTime = "";
                String endTime = "";
                for (TextView textview : timeList){

                    if(textview.isSelected()) {
                        // Maps the preset tag to a count of days; tag 0 keeps day at 0.
                        if((int) textview.getTag()==0)
                            day = 0;
                        if((int) textview.getTag()==1)
                            day = 1;
                        if((int) textview.getTag()==2)
                            day = 7;
                        if((int) textview.getTag()==3)
                            day = 30;
                    }
                }

                // timestamps are cut to their first 10 digits (seconds)
                if(day>0) {
                    // getOldDate(-day) returns local midnight of the day that many days back, in
                    // milliseconds. For example, day 7 gives midnight seven days ago as the start
                    // and the current instant as the end. A 13-digit millisecond value cut to 10
                    // digits is whole seconds.
                    startTime = getOldDate(-day).substring(0, 10);

                    endTime = String.valueOf(System.currentTimeMillis()).substring(0,10);
                }
                // Manual dates override the preset range only when both are set; with just one of
                // them picked, the preset result (or empty strings) is kept. Each manual date
                // becomes local midnight at the start of that day.
                if(stime.length()>0&&etime.length()>0){
                    startTime = getStringToDate(stime).substring(0, 10);
                    endTime = getStringToDate(etime).substring(0,10);
                }
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // An empty startTime or endTime tells the receiver no time range was chosen.
                mBundle.putInt("type",typeId);
                mBundle.putString("startTime",startTime);
                mBundle.putString("endTime",endTime);
                intent.putExtras(mBundle);
                // RESULT_OK with these extras reaches the activity that started this one for a
                // result.
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        getPrifitType();
    }

    /**
     * Finishes without calling setResult, so the caller receives the default canceled result and
     * no filter values.
     */
    public void backOnClick(View v){
        finish();
    }

    /**
     * 得到几天前的时间
     */
    public static String getOldDate(int day){ //几天前的时间

        // Formatting with "yyyy-MM-dd" and parsing back drops the time of day, leaving local
        // midnight. Calendar is lenient by default, so a DATE below 1 rolls into the previous
        // month; for example the 3rd minus 7 days lands late in the prior month.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)+day);
        Date olddate=null;
        try {
            olddate = format.parse(format.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return olddate.getTime()+"";

    }

    /**
     * Parses a yyyy-MM-dd string to local midnight of that day and returns its epoch milliseconds
     * as a decimal string.
     */
    public static String getStringToDate(String dateStr){
         /*
         * 将时间转换为时间戳
         */
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
        // If parsing fails, this current instant is returned instead of midnight.
        Date date = new Date();
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime()+"";

    }


    /**
     * Shows a progress dialog, fetches the balance types and builds both button grids from the
     * reply; the dialog is dismissed on success and on both failure paths.
     */
    private void getPrifitType(){
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq("1","page",10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when a non-empty token is stored for the user.
        if(ttzApplication.getUserInfo().getToken().length()>0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        client.get("https://shop-api.example/v3/balance/type",request.getRequestParams(),new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // Added before the errno check, so it is always index 0 and the grid shows at
                // least this entry even when the server reports an error.
                CategoryInfo info0 =new CategoryInfo();
                info0.setName("全部");
                info0.setId(0);
                categoryList.add(info0);
                // Server entries are read only when errno is 0; otherwise only the local entry is
                // shown.
                if (response.optInt("errno") == 0) {
                    try {
                        // result and data are rebuilt from their string forms. A parse error is
                        // caught, and the entries added before it are kept.
                        JSONObject result = new JSONObject(response.optString("result"));
                        if (result instanceof JSONObject) {
                            JSONArray data = new JSONArray(result.optString("data"));
                            if (data instanceof JSONArray) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = new JSONObject(data.optString(i));
                                    if (obj instanceof JSONObject) {
                                        CategoryInfo categoryInfo = new CategoryInfo();
                                        categoryInfo.setParseResponse(obj);
                                        categoryList.add(categoryInfo);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(categoryList.size()>0){
                    for (int i = 0;i<categoryList.size(); i++){
                        CategoryInfo categoryInfo = categoryList.get(i);
                        // Each button lives in its own inflated wrapper, and the wrapper is what
                        // gets added to typeLayout.
                        LinearLayout layout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_profit_type_button, null);
                        TextView typeText = (TextView) layout.findViewById(R.id.profit_type_textview);
                        typeText.setText(categoryInfo.getName());
                        // The tag is the index into categoryList, which the confirm handler uses
                        // to find the id.
                        typeText.setTag(i);
                        // The first entry starts selected, matching the default typeId of 0.
                        if(i==0) {
                            typeText.setTextColor(getResources().getColor(R.color.colorWhite));
                            typeText.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                            typeText.setSelected(true);
                        }
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dp2px(mActivity, 74.0F), DisplayUtil.dp2px(mActivity, 32.0F));
                        // Lays the buttons out in a grid of four per row: the column i%4 sets a
                        // left margin of 82dp (a 74dp button plus an 8dp gap) and the row i/4 sets
                        // a top margin of 48dp. For example, i = 5 gives column 1 and row 1, so
                        // margins of 82dp and 48dp. The wrappers are added to the RelativeLayout
                        // with no rules, so they all sit at its top-left corner and these margins
                        // place them.
                        layoutParams.setMargins(i%4*DisplayUtil.dp2px(mActivity, 82.0F),i/4*DisplayUtil.dp2px(mActivity, 48.0F),0,0);
                        typeText.setLayoutParams(layoutParams);
                        typeText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing every button before selecting the tapped one keeps the
                                // group single-select.
                                for(TextView textview:typeList){
                                    textview.setTextColor(getResources().getColor(R.color.colorGray));
                                    textview.setBackgroundResource(R.drawable.profit_type_button_shape);
                                    textview.setSelected(false);
                                }
                                typeText.setTextColor(getResources().getColor(R.color.colorWhite));
                                typeText.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                                typeText.setSelected(true);

                            }
                        });
                        typeList.add(typeText);
                        typeLayout.addView(layout);
                    }

                    // The preset range buttons are built only inside this success path, so a
                    // failed request leaves none, and confirm then sends day 0.
                    for (int i = 0;i<4; i++){
                        LinearLayout layout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_profit_type_button, null);
                        TextView timeText = (TextView) layout.findViewById(R.id.profit_type_textview);
                        timeText.setTag(i);
                        if(i==0) {
                            // Tag 0 starts selected, matching the default of day 0 in the confirm
                            // handler.
                            timeText.setText("全部");
                            timeText.setTextColor(getResources().getColor(R.color.colorWhite));
                            timeText.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                            timeText.setSelected(true);
                        }
                        if(i==1) {
                            timeText.setText("昨天");
                        }
                        if(i==2)
                            timeText.setText("最近7天");
                        if(i==3)
                            timeText.setText("最近30天");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dp2px(mActivity, 74.0F), DisplayUtil.dp2px(mActivity, 32.0F));
                        // With i below 4, the row index i/4 is always 0, so the four presets form
                        // one row.
                        layoutParams.setMargins(i%4*DisplayUtil.dp2px(mActivity, 82.0F),i/4*DisplayUtil.dp2px(mActivity, 48.0F),0,0);
                        timeText.setLayoutParams(layoutParams);
                        timeText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same single-select rule as the type buttons, applied to
                                // timeList.
                                for(TextView textview:timeList){
                                    textview.setTextColor(getResources().getColor(R.color.colorGray));
                                    textview.setBackgroundResource(R.drawable.profit_type_button_shape);
                                    textview.setSelected(false);
                                }
                                timeText.setTextColor(getResources().getColor(R.color.colorWhite));
                                timeText.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                                timeText.setSelected(true);
                            }
                        });
                        timeList.add(timeText);
                        timeLayout.addView(layout);
                    }
                }
            }

            // On failure only the dialog is dismissed; no buttons are added.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is routed to the JSON failure overload with a
                // null body, so the dialog is dismissed in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

}
