/*
 * Runs the challenge screen. It first loads the challenge totals and the user's signup state from
 * the info endpoint, then loads recent entries from the latest endpoint into three rotating slots
 * and a fourth row. The main button's label also acts as its state: a join label opens
 * ChallengePayActivity, a punch countdown ignores clicks, and a punch label sends a PUT to the
 * punch endpoint. While the screen is resumed, a Timer posts to the Handler every five seconds.
 * The Handler repeats the info request and then a one-entry latest request, which animates any new
 * entry into the slots. genInfo, topInfo and the slot positions top1 to top3 are shared between
 * the first load and that refresh, so the first load must fill them before the refresh compares
 * against them.
 */
package com.mitavik.taotaozhuan.Activity.Challenge;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.ChallengeInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeActivity extends Activity {

    /**
     * Request code for ChallengePayActivity. onActivityResult reloads the challenge info only when
     * this code comes back with RESULT_OK.
     */
    private static final int INTENT_CHALLENGE_PAY = 1;

    /**
     * Used as the Context for dialogs, toasts and intents inside anonymous listeners, where "this"
     * would mean the listener and not the activity.
     */
    private Activity mActivity;

    /**
     * Both are fetched once in init(). Each request reads the uuid, token and invite code from
     * ttzApplication at call time, so a request always uses the user stored at that moment.
     */
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * Counter views filled from amount_total, join_users, success_count and fail_count. Both info
     * requests format each of them with comma digit grouping before display.
     */
    private TextView amountTextView;
    private TextView numberTextView;
    /**
     * Clicks are routed by reading challengeTextView's text, not a state field. "我要挑战" opens
     * payment and "打卡" punches. A countdown label matches neither, so clicks do nothing until the
     * countdown ends.
     */
    private LinearLayout challengeButton;
    private TextView challengeTextView;
    private TextView successTextView;
    private TextView failTextView;

    /**
     * Both open their own activities without expecting a result, so returning from them does not
     * reload anything.
     */
    private TextView ruleTextView;
    private TextView recordTextView;

    private ImageView shareImageView;

    /**
     * Container of the rotating slots. Its height becomes top3, the end position a row slides to
     * when it leaves the visible area.
     */
    private FrameLayout topView;

    /**
     * top1View, top2View and top3View take turns. The row whose Y is 0 is parked and receives the
     * next new entry, and the other two sit at the positions top1 and top2.
     */
    private LinearLayout top1View;
    private SelectableRoundedImageView top1ImageView;
    private TextView top1NameTextView;
    private TextView top1MoneyTextView;

    private LinearLayout top2View;
    private SelectableRoundedImageView top2ImageView;
    private TextView top2NameTextView;
    private TextView top2MoneyTextView;

    private LinearLayout top3View;
    private SelectableRoundedImageView top3ImageView;
    private TextView top3NameTextView;
    private TextView top3MoneyTextView;

    /**
     * Row for the first item of the "top" array. It flips around the X axis whenever that entry
     * changes.
     */
    private LinearLayout top4View;
    private SelectableRoundedImageView top4ImageView;
    private TextView top4NameTextView;
    private TextView top4MoneyTextView;

    /**
     * Copied from the info response only while nextTime is 0. Only isSignup decides the button
     * label here, choosing between the join label and the punch countdown.
     */
    private boolean isSignup;
    private boolean isPunch;
    private boolean isJoin;

    /**
     * First "general" entry currently on screen. getLatestForTimer compares new data with its
     * avatar and updates it in place, so getChallengeLatest must set it before the first timer
     * refresh that has entries.
     */
    private ChallengeInfo genInfo;

    /**
     * First "top" entry on screen. It is replaced with a new object when the timer refresh sees a
     * different avatar.
     */
    private ChallengeInfo topInfo;

    /**
     * Seconds left until punching opens, after the two-hour shift. While it is 0, each info load
     * re-reads the signup flags and sets the label. Once it holds any other value, later loads
     * leave the label to the countdown or to its last text.
     */
    private int nextTime = 0;

    /**
     * Created at most once, by the first info load that finds a positive nextTime. Its ticks
     * rewrite challengeTextView.
     */
    CountDownTimer nextTimer;

    /**
     * Slot positions captured on the first timer refresh that has general entries: top1 is
     * top2View's Y, top2 is top3View's Y, and top3 is topView's height. They stay fixed
     * afterwards, because the capture runs only while all three still hold their default 0.
     */
    float top1;
    float top2;
    float top3;

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there.
     * TimerTask.run executes on the Timer's own thread and only posts what=1 here, which keeps
     * request setup and view updates on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                getInfosForTimer();
            }
        }
    };
    /**
     * Recreated on every onResume and cancelled in onPause, so polling runs only while the screen
     * is resumed.
     */
    private Timer timer;
    private TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before init(), because init() looks up every view by id.
        setContentView(R.layout.activity_challenge);

        mActivity = this;

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled java.util.Timer or TimerTask cannot be scheduled again, so initTimer must
        // build fresh ones before each schedule. The first tick comes 5000 ms after resume and
        // then every 5000 ms.
        initTimer();
        timer.schedule(task, 5000, 5000);

        // The tips dialog appears only on the first resume ever. The flag is saved right after
        // show(), so the tips count as seen even if the dialog is never dismissed.
        if (!sharedPreferencesUtil.getChallenge()) {
            showChallengeTips();
            sharedPreferencesUtil.setChallenge(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling. destroyTimer nulls both fields, so a second pause without a resume does
        // nothing.
        destroyTimer();
    }

    /*
    * 返回点击
    * */
    public void backOnClick(View v) {
        // Closes the screen. onPause runs as part of finishing and cancels the polling timer.
        finish();
    }

    /*
    * 初始化
    * */
    private void init() {
        // Binds the views and listeners, then starts the first load. getChallengeInfo chains into
        // getChallengeLatest, which fills the slots and the genInfo and topInfo fields that the
        // timer refresh depends on.
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        amountTextView = (TextView)findViewById(R.id.challenge_amount_textview);
        numberTextView = (TextView)findViewById(R.id.challenge_number_textview);
        challengeButton = (LinearLayout)findViewById(R.id.challenge_button);
        challengeTextView = (TextView)findViewById(R.id.challenge_textview);
        successTextView = (TextView)findViewById(R.id.challenge_success_textview);
        failTextView = (TextView)findViewById(R.id.challenge_fail_textview);

        ruleTextView = (TextView)findViewById(R.id.challenge_rule_textview);
        recordTextView = (TextView)findViewById(R.id.challenge_record_textview);

        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the displayed label by string equality. Changing either label text in
                // getChallengeInfo or in the countdown requires changing these literals too.
                if (challengeTextView.getText().equals("我要挑战")) {
                    // 跳转挑战页面
                    Intent intent = new Intent(mActivity, ChallengePayActivity.class);
                    // Started for a result so that a completed payment can trigger a reload in
                    // onActivityResult.
                    startActivityForResult(intent, INTENT_CHALLENGE_PAY);
                } else if (challengeTextView.getText().equals("打卡")) {
                    punch();
                }
            }
        });

        ruleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 挑战规则
                startActivity(new Intent(mActivity, ChallengeRuleActivity.class));
            }
        });

        recordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 挑战记录
                startActivity(new Intent(mActivity, ChallengeRecordActivity.class));
            }
        });

        shareImageView = (ImageView)findViewById(R.id.challenge_share_imageview);
        // Opens the share sheet. share() returns at once when no usable challenge URL is stored.
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        topView = (FrameLayout)findViewById(R.id.challenge_top_layout);
        top1View = (LinearLayout)findViewById(R.id.challenge_top1_layout);
        top1ImageView = (SelectableRoundedImageView)findViewById(R.id.challenge_top1_avatar_imageview);
        top1NameTextView = (TextView)findViewById(R.id.challenge_top1_name_textview);
        top1MoneyTextView = (TextView)findViewById(R.id.challenge_top1_money_textview);

        top2View = (LinearLayout)findViewById(R.id.challenge_top2_layout);
        top2ImageView = (SelectableRoundedImageView) findViewById(R.id.challenge_top2_avatar_imageview);
        top2NameTextView = (TextView)findViewById(R.id.challenge_top2_name_textview);
        top2MoneyTextView = (TextView)findViewById(R.id.challenge_top2_money_textview);

        top3View = (LinearLayout)findViewById(R.id.challenge_top3_layout);
        top3ImageView = (SelectableRoundedImageView) findViewById(R.id.challenge_top3_avatar_imageview);
        top3NameTextView = (TextView)findViewById(R.id.challenge_top3_name_textview);
        top3MoneyTextView = (TextView)findViewById(R.id.challenge_top3_money_textview);

        top4View = (LinearLayout)findViewById(R.id.challenge_top4_layout);
        top4ImageView = (SelectableRoundedImageView) findViewById(R.id.challenge_top4_avatar_imageview);
        top4NameTextView = (TextView)findViewById(R.id.challenge_top4_name_textview);
        top4MoneyTextView = (TextView)findViewById(R.id.challenge_top4_money_textview);

        // Runs once per activity creation. Later refreshes come from the timer instead.
        getChallengeInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed payment returns without reloading.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case INTENT_CHALLENGE_PAY:
                    // Reloads after a successful payment. The counters and slots refresh, but the
                    // button block is skipped if nextTime already holds a nonzero value.
                    getChallengeInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_challenge, so back presses and outside taps do
     * not close it. Only the close image or the button dismisses it, and the button also opens
     * ChallengeRuleActivity.
     */
    public void showChallengeTips() {
        LayoutInflater inflaterDl = LayoutInflater.from(mActivity);
        View layout = inflaterDl.inflate(R.layout.dialog_challenge, null);
        // Uses the AlertDialogStyle theme. setView puts the inflated layout in place of the
        // standard content.
        final AlertDialog adialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        adialog.setView(layout);
        adialog.setCancelable(false);
        adialog.show();

        ImageView closeImageView = (ImageView)layout.findViewById(R.id.dialog_challenge_close);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adialog.dismiss();
            }
        });

        ImageView challengeImageView = (ImageView)layout.findViewById(R.id.dialog_challenge_button);
        challengeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到挑战说明页面
                adialog.dismiss();
                startActivity(new Intent(mActivity, ChallengeRuleActivity.class));
            }
        });
    };

    /*
    * 打卡
    * */
    private void punch() {
        // Sends the user's uuid in a PUT to the punch endpoint while a progress dialog is shown.
        // Success and server errors both end in a toast, with errmsg shown when errno is not 0.
        // The button label and countdown are not changed here.
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // Adds the Authorization header only when a token is stored; otherwise the request carries
        // no such header.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.put("https://ttz.example/v3/challenge/punch", request.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                // errno 0 marks success in this API's response envelope. optInt also yields 0 when
                // errno is missing, which takes the success branch.
                if (response.optInt("errno") == 0) {
                    // 打卡成功
                    CommonUtil.showToast(mActivity, "打卡成功！");
                } else {
                    // 打卡失败
                    String message = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure bodies that are not JSON are forwarded to the JSON overload, so the
                // progress dialog is dismissed on every failure path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /*
    * 获取挑战信息
    * */
    private void getChallengeInfo() {
        // The progress dialog shown here is dismissed on success, before getChallengeLatest shows
        // its own, and on both failure overloads.
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://ttz.example/v3/challenge/infos", request.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // Logs the raw response through CommonUtil before any parsing.
                CommonUtil.HRLog(response.toString());

                if (response.optInt("errno") == 0) {
                    try {
                        // result and data are parsed again from their string form. A malformed
                        // part throws a JSONException, which the catch below prints, and the
                        // remaining view updates are skipped.
                        JSONObject resultJson = new JSONObject(response.optString("result"));
                        if (resultJson instanceof JSONObject) {
                            JSONObject dataJson = new JSONObject(resultJson.optString("data"));
                            if (dataJson instanceof JSONObject) {

                                // Groups digits with commas by inserting from the right. For
                                // "1234567" (length 7), a comma goes before index 4 ("1234,567")
                                // and then before index 1 ("1,234,567"). "12345" takes the second
                                // branch and becomes "12,345". The higher index is used first so
                                // that the second index, counted on the original length, still
                                // points to the right place. At most two commas are added.
                                String amountString = dataJson.optString("amount_total");
                                if (amountString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(amountString);
                                    sb.insert(amountString.length() - 3, ",");
                                    sb.insert(amountString.length() - 6, ",");

                                    amountString = sb.toString();
                                } else if (amountString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(amountString);
                                    sb.insert(amountString.length() - 3, ",");
                                    amountString = sb.toString();
                                }

                                amountTextView.setText(amountString);

                                // Same digit grouping as amount_total, applied to the joined-user
                                // count.
                                String userString = dataJson.optString("join_users");
                                if (userString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(userString);
                                    sb.insert(userString.length() - 3, ",");
                                    sb.insert(userString.length() - 6, ",");

                                    userString = sb.toString();
                                } else if (userString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(userString);
                                    sb.insert(userString.length() - 3, ",");
                                    userString = sb.toString();
                                }

                                numberTextView.setText(userString);

                                // Same digit grouping, applied to the success count.
                                String successString = dataJson.optString("success_count");
                                if (successString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(successString);
                                    sb.insert(successString.length() - 3, ",");
                                    sb.insert(successString.length() - 6, ",");

                                    successString = sb.toString();
                                } else if (successString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(successString);
                                    sb.insert(successString.length() - 3, ",");
                                    successString = sb.toString();
                                }

                                successTextView.setText(successString);

                                // Same digit grouping, applied to the fail count.
                                String failString = dataJson.optString("fail_count");
                                if (failString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(failString);
                                    sb.insert(failString.length() - 3, ",");
                                    sb.insert(failString.length() - 6, ",");

                                    failString = sb.toString();
                                } else if (failString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(failString);
                                    sb.insert(failString.length() - 3, ",");
                                    failString = sb.toString();
                                }

                                failTextView.setText(failString);

                                // Reads the signup state and sets the button only while nextTime
                                // is still 0. The first load that sets a nonzero nextTime makes
                                // later calls skip this block.
                                if (nextTime == 0) {

                                    isSignup = dataJson.optBoolean("is_signup");
                                    isPunch = dataJson.optBoolean("is_punch");
                                    isJoin = dataJson.optBoolean("is_join");

                                    if (isSignup) {
                                        // next_time is in seconds. Subtracting two hours (7200 s)
                                        // gives the time left until punching is allowed. For
                                        // example, 9000 becomes 1800 and is shown as "打卡倒计时
                                        // 00:30:00", while 7000 becomes -200 and shows "打卡" at
                                        // once.
                                        nextTime = dataJson.optInt("next_time");
                                        nextTime = nextTime - (2 * 60 * 60);
                                        if (nextTime <= 0) {
                                            challengeTextView.setText("打卡");
                                        } else {
                                            String time = "打卡倒计时 " + secondsToTime(nextTime);
                                            challengeTextView.setText(time);

                                            // Counts down over nextTime seconds with a one-second
                                            // interval. Each tick rebuilds the label from the
                                            // remaining milliseconds, truncated to whole seconds,
                                            // and onFinish sets "打卡" so the button punches.
                                            nextTimer = new CountDownTimer(nextTime * 1000, 1000) {

                                                /**
                                                 * 计时过程显示
                                                 */
                                                @Override
                                                public void onTick(long millisUntilFinished) {
                                                    String time = "打卡倒计时 " + secondsToTime((int)(millisUntilFinished / 1000));
                                                    challengeTextView.setText(time);
                                                }

                                                /**
                                                 * 计时完毕时触发
                                                 */
                                                @Override
                                                public void onFinish() {
                                                    challengeTextView.setText("打卡");
                                                }
                                            };

                                            // Later loads start no second countdown, because this
                                            // block runs only while nextTime is 0 and here
                                            // nextTime is positive.
                                            nextTimer.start();
                                        }
                                    } else {
                                        // The user is not signed up, so this label routes clicks
                                        // to ChallengePayActivity.
                                        challengeTextView.setText("我要挑战");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the try whenever errno is 0, even if parsing failed, so the slots
                    // still load. A nonzero errno ends the chain here and shows no message.
                    getChallengeLatest();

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

    /*
    * 获取挑战最新数据
    * */
    private void getChallengeLatest() {
        // Requests two entries (page_size 2) and fills top2View and top3View from general[0] and
        // general[1], and top4View from top[0]. top1View is not filled here; it takes the first
        // new entry the timer brings in while it is parked at Y 0.
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq("2", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://ttz.example/v3/challenge/latest", request.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultJson = new JSONObject(response.optString("result"));
                        if (resultJson instanceof JSONObject) {
                            JSONObject dataJson = new JSONObject(resultJson.optString("data"));
                            if (dataJson instanceof JSONObject) {

                                JSONArray genJson = new JSONArray(dataJson.optString("general"));
                                if (genJson instanceof JSONArray) {
                                    if (genJson.length() > 0) {
                                        JSONObject itemJson = new JSONObject(genJson.optString(0));

                                        // Only the first general entry is kept, in genInfo,
                                        // because the timer compares against the newest entry
                                        // shown.
                                        genInfo = new ChallengeInfo();
                                        genInfo.setParseResponse(itemJson);

                                        // Shows the placeholder avatar while loading, for an empty
                                        // URI and on failure. Images are cached in memory and on
                                        // disk, decoded as RGB_565, and shown through a
                                        // FadeInBitmapDisplayer with a duration of 0 ms.
                                        DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                        builder1.showImageOnLoading(R.drawable.avatar_female);
                                        builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder1.showImageOnFail(R.drawable.avatar_female);
                                        builder1.resetViewBeforeLoading(true);
                                        builder1.cacheInMemory(true);
                                        builder1.cacheOnDisk(true);
                                        builder1.considerExifParams(true);
                                        builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder1.delayBeforeLoading(0);
                                        builder1.resetViewBeforeLoading(true);
                                        builder1.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance().displayImage(genInfo.getAvatar(), top2ImageView, builder1.build());
                                        top2NameTextView.setText(genInfo.getNickname());
                                        // General and top entries use the same caption. Only the
                                        // nickname and amount differ.
                                        top2MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + genInfo.getAmount() + "元");
                                    }

                                    // The second entry is only displayed, not stored, so change
                                    // detection looks at general[0] alone.
                                    if (genJson.length() > 1) {
                                        JSONObject itemJson = new JSONObject(genJson.optString(1));

                                        ChallengeInfo info = new ChallengeInfo();
                                        info.setParseResponse(itemJson);

                                        DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                        builder1.showImageOnLoading(R.drawable.avatar_female);
                                        builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder1.showImageOnFail(R.drawable.avatar_female);
                                        builder1.resetViewBeforeLoading(true);
                                        builder1.cacheInMemory(true);
                                        builder1.cacheOnDisk(true);
                                        builder1.considerExifParams(true);
                                        builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder1.delayBeforeLoading(0);
                                        builder1.resetViewBeforeLoading(true);
                                        builder1.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance().displayImage(info.getAvatar(), top3ImageView, builder1.build());
                                        top3NameTextView.setText(info.getNickname());
                                        top3MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + info.getAmount() + "元");
                                    }
                                }

                                // Parsed even when general is empty, because it sits outside that
                                // check. Only the first entry is shown, and it is kept as topInfo
                                // for change detection.
                                JSONArray topJson = new JSONArray(dataJson.optString("top"));
                                if (topJson instanceof JSONArray) {
                                    if (topJson.length() > 0) {
                                        JSONObject itemJson = new JSONObject(topJson.optString(0));

                                        topInfo = new ChallengeInfo();
                                        topInfo.setParseResponse(itemJson);

                                        DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                        builder1.showImageOnLoading(R.drawable.avatar_female);
                                        builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder1.showImageOnFail(R.drawable.avatar_female);
                                        builder1.resetViewBeforeLoading(true);
                                        builder1.cacheInMemory(true);
                                        builder1.cacheOnDisk(true);
                                        builder1.considerExifParams(true);
                                        builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder1.delayBeforeLoading(0);
                                        builder1.resetViewBeforeLoading(true);
                                        builder1.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance().displayImage(topInfo.getAvatar(), top4ImageView, builder1.build());
                                        top4NameTextView.setText(topInfo.getNickname());
                                        top4MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + topInfo.getAmount() + "元");
                                    }
                                }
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
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    public void initTimer(){
        // The task only posts a what=1 message. Passing true makes the Timer's thread a daemon, so
        // that thread alone never keeps the process alive.
        task = new TimerTask() {
            public void run() {
                // Uses a fresh Message on each run, because a Message still queued cannot be sent
                // again.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer(true);
    }

    // 销毁timer
    public void destroyTimer(){
        // Cancelling the Timer discards its scheduled task. The task is cancelled too, and both
        // fields are nulled so that initTimer rebuilds them on the next resume.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void getInfosForTimer() {
        // Repeats the info request without a progress dialog and updates only the four counters;
        // the signup flags, nextTime and the button label are not touched. On errno 0 it chains
        // into getLatestForTimer. Failures end this cycle silently, and the next tick tries again.
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://ttz.example/v3/challenge/infos", request.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultJson = new JSONObject(response.optString("result"));
                        if (resultJson instanceof JSONObject) {
                            JSONObject dataJson = new JSONObject(resultJson.optString("data"));
                            if (dataJson instanceof JSONObject) {

                                // Same comma grouping as in getChallengeInfo. For example, "1000"
                                // becomes "1,000".
                                String amountString = dataJson.optString("amount_total");
                                if (amountString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(amountString);
                                    sb.insert(amountString.length() - 3, ",");
                                    sb.insert(amountString.length() - 6, ",");

                                    amountString = sb.toString();
                                } else if (amountString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(amountString);
                                    sb.insert(amountString.length() - 3, ",");
                                    amountString = sb.toString();
                                }

                                amountTextView.setText(amountString);

                                String userString = dataJson.optString("join_users");
                                if (userString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(userString);
                                    sb.insert(userString.length() - 3, ",");
                                    sb.insert(userString.length() - 6, ",");

                                    userString = sb.toString();
                                } else if (userString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(userString);
                                    sb.insert(userString.length() - 3, ",");
                                    userString = sb.toString();
                                }

                                numberTextView.setText(userString);

                                String successString = dataJson.optString("success_count");
                                if (successString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(successString);
                                    sb.insert(successString.length() - 3, ",");
                                    sb.insert(successString.length() - 6, ",");

                                    successString = sb.toString();
                                } else if (successString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(successString);
                                    sb.insert(successString.length() - 3, ",");
                                    successString = sb.toString();
                                }

                                successTextView.setText(successString);

                                String failString = dataJson.optString("fail_count");
                                if (failString.length() > 6) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(failString);
                                    sb.insert(failString.length() - 3, ",");
                                    sb.insert(failString.length() - 6, ",");

                                    failString = sb.toString();
                                } else if (failString.length() > 3) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(failString);
                                    sb.insert(failString.length() - 3, ",");
                                    failString = sb.toString();
                                }

                                failTextView.setText(failString);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The slot update runs only after a successful info response on the same tick,
                    // so the two views stay in step.
                    getLatestForTimer();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only the JSON failure overload is overridden here. Nothing is shown, and polling
                // simply continues.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    private void getLatestForTimer() {
        // Asks for one entry (page_size 1). It slides that entry into the slot rotation only when
        // its avatar differs from genInfo's, and handles the top entry the same way against
        // topInfo, with a flip of top4View.
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq("1", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://ttz.example/v3/challenge/latest", request.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultJson = new JSONObject(response.optString("result"));
                        if (resultJson instanceof JSONObject) {
                            JSONObject dataJson = new JSONObject(resultJson.optString("data"));
                            if (dataJson instanceof JSONObject) {

                                JSONArray genJson = new JSONArray(dataJson.optString("general"));
                                if (genJson instanceof JSONArray) {
                                    if (genJson.length() > 0) {

                                        // Reads the slot positions from the live layout once. The
                                        // check works only while all three floats still hold their
                                        // default 0.
                                        if (top1 == 0 && top2 == 0 && top3 == 0) {
                                            top1 = top2View.getY();
                                            top2 = top3View.getY();
                                            top3 = topView.getHeight();
                                        }

                                        // Only general[0] is used. With page_size 1 it is the
                                        // newest entry returned.
                                        JSONObject itemJson = new JSONObject(genJson.optString(0));
                                        ChallengeInfo info = new ChallengeInfo();
                                        info.setParseResponse(itemJson);
                                        // Detects a change by avatar. If the new avatar string
                                        // ends with the stored one, the entry counts as already
                                        // shown and nothing moves. Otherwise genInfo is updated
                                        // field by field and stays the same object.
                                        if (!info.getAvatar().toString().endsWith(genInfo.getAvatar().toString())) {

                                            genInfo.setAmount(info.getAmount());
                                            genInfo.setAvatar(info.getAvatar());
                                            genInfo.setTime(info.getTime());
                                            genInfo.setNickname(info.getNickname());

                                            // The parked row at Y 0 gets the entry and slides from
                                            // 0 to top1. The row at top1 moves to top2, and the
                                            // row at top2 moves to top3, the container height;
                                            // when that animation ends it returns to Y 0 and
                                            // becomes the next parked row. With top1=40, top2=120
                                            // and top3=200: top1View goes 0→40, top2View 40→120,
                                            // and top3View 120→200 and then back to 0.
                                            if (top1View.getY() == 0) {
                                                top1View.setVisibility(View.VISIBLE);

                                                DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                                builder1.showImageOnLoading(R.drawable.avatar_female);
                                                builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                                builder1.showImageOnFail(R.drawable.avatar_female);
                                                builder1.resetViewBeforeLoading(true);
                                                builder1.cacheInMemory(true);
                                                builder1.cacheOnDisk(true);
                                                builder1.considerExifParams(true);
                                                builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                                builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                                builder1.delayBeforeLoading(0);
                                                builder1.resetViewBeforeLoading(true);
                                                builder1.displayer(new FadeInBitmapDisplayer(0));
                                                ImageLoader.getInstance().displayImage(genInfo.getAvatar(), top1ImageView, builder1.build());
                                                top1NameTextView.setText(genInfo.getNickname());
                                                top1MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + genInfo.getAmount() + "元");

                                                ObjectAnimator animatorTop1Y = ObjectAnimator.ofFloat(top1View, "Y", 0, top1);
                                                animatorTop1Y.setDuration(500);
                                                animatorTop1Y.start();
                                                // Starts from the fixed value top1, not from the
                                                // row's current Y. The branches follow the fixed
                                                // cycle top1View, top2View, top3View, so each one
                                                // knows where the other two rows sit.
                                                ObjectAnimator animatorTop2Y = ObjectAnimator.ofFloat(top2View, "Y", top1, top2);
                                                animatorTop2Y.setDuration(500);
                                                animatorTop2Y.start();
                                                ObjectAnimator animatorTop3Y = ObjectAnimator.ofFloat(top3View, "Y", top2, top3);
                                                animatorTop3Y.setDuration(500);
                                                animatorTop3Y.start();
                                                // Attached after start(). Only onAnimationEnd does
                                                // any work, and it still fires once the 500 ms run
                                                // completes.
                                                animatorTop3Y.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // Parks the row that slid out, so the next new entry
                                                        // goes into it.
                                                        top3View.setY(0);
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                });

                                            } else if (top2View.getY() == 0) {

                                                top2View.setVisibility(View.VISIBLE);

                                                DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                                builder1.showImageOnLoading(R.drawable.avatar_female);
                                                builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                                builder1.showImageOnFail(R.drawable.avatar_female);
                                                builder1.resetViewBeforeLoading(true);
                                                builder1.cacheInMemory(true);
                                                builder1.cacheOnDisk(true);
                                                builder1.considerExifParams(true);
                                                builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                                builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                                builder1.delayBeforeLoading(0);
                                                builder1.resetViewBeforeLoading(true);
                                                builder1.displayer(new FadeInBitmapDisplayer(0));
                                                ImageLoader.getInstance().displayImage(genInfo.getAvatar(), top2ImageView, builder1.build());
                                                top2NameTextView.setText(genInfo.getNickname());
                                                top2MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + genInfo.getAmount() + "元");

                                                ObjectAnimator animatorTop2Y = ObjectAnimator.ofFloat(top2View, "Y", 0, top1);
                                                animatorTop2Y.setDuration(500);
                                                animatorTop2Y.start();
                                                ObjectAnimator animatorTop3Y = ObjectAnimator.ofFloat(top3View, "Y", top1, top2);
                                                animatorTop3Y.setDuration(500);
                                                animatorTop3Y.start();
                                                ObjectAnimator animatorTop1Y = ObjectAnimator.ofFloat(top1View, "Y", top2, top3);
                                                animatorTop1Y.setDuration(500);
                                                animatorTop1Y.start();
                                                animatorTop1Y.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // Parks top1View again, so the third branch is the
                                                        // next one to match.
                                                        top1View.setY(0);
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                });

                                            } else if (top3View.getY() == 0) {

                                                top3View.setVisibility(View.VISIBLE);

                                                DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                                builder1.showImageOnLoading(R.drawable.avatar_female);
                                                builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                                builder1.showImageOnFail(R.drawable.avatar_female);
                                                builder1.resetViewBeforeLoading(true);
                                                builder1.cacheInMemory(true);
                                                builder1.cacheOnDisk(true);
                                                builder1.considerExifParams(true);
                                                builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                                builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                                builder1.delayBeforeLoading(0);
                                                builder1.resetViewBeforeLoading(true);
                                                builder1.displayer(new FadeInBitmapDisplayer(0));
                                                ImageLoader.getInstance().displayImage(genInfo.getAvatar(), top3ImageView, builder1.build());
                                                top3NameTextView.setText(genInfo.getNickname());
                                                top3MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + genInfo.getAmount() + "元");

                                                ObjectAnimator animatorTop3Y = ObjectAnimator.ofFloat(top3View, "Y", 0, top1);
                                                animatorTop3Y.setDuration(500);
                                                animatorTop3Y.start();
                                                ObjectAnimator animatorTop1Y = ObjectAnimator.ofFloat(top1View, "Y", top1, top2);
                                                animatorTop1Y.setDuration(500);
                                                animatorTop1Y.start();
                                                ObjectAnimator animatorTop2Y = ObjectAnimator.ofFloat(top2View, "Y", top2, top3);
                                                animatorTop2Y.setDuration(500);
                                                animatorTop2Y.start();
                                                animatorTop2Y.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // Parks top2View, which closes the cycle and leaves
                                                        // top1View and top3View visible for the next tick.
                                                        top2View.setY(0);
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                });
                                            }
                                        }
                                    }
                                }

                                JSONArray topJson = new JSONArray(dataJson.optString("top"));
                                if (topJson instanceof JSONArray) {
                                    if (topJson.length() > 0) {
                                        // The top entry is handled apart from the general
                                        // rotation, so it can change on a tick where general does
                                        // not.
                                        JSONObject itemJson = new JSONObject(topJson.optString(0));
                                        ChallengeInfo info = new ChallengeInfo();
                                        info.setParseResponse(itemJson);
                                        // Uses the same avatar-suffix check as for general. On a
                                        // change, topInfo is replaced with the new object, not
                                        // updated in place.
                                        if (!info.getAvatar().toString().endsWith(topInfo.getAvatar().toString())) {

                                            topInfo = info;

                                            DisplayImageOptions.Builder builder1 = new DisplayImageOptions.Builder();
                                            builder1.showImageOnLoading(R.drawable.avatar_female);
                                            builder1.showImageForEmptyUri(R.drawable.avatar_female);
                                            builder1.showImageOnFail(R.drawable.avatar_female);
                                            builder1.resetViewBeforeLoading(true);
                                            builder1.cacheInMemory(true);
                                            builder1.cacheOnDisk(true);
                                            builder1.considerExifParams(true);
                                            builder1.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                            builder1.bitmapConfig(Bitmap.Config.RGB_565);
                                            builder1.delayBeforeLoading(0);
                                            builder1.resetViewBeforeLoading(true);
                                            builder1.displayer(new FadeInBitmapDisplayer(0));
                                            ImageLoader.getInstance().displayImage(topInfo.getAvatar(), top4ImageView, builder1.build());
                                            top4NameTextView.setText(topInfo.getNickname());
                                            top4MoneyTextView.setText("刚刚报名参加了明日挑战，挑战金额" + topInfo.getAmount() + "元");

                                            // Turns top4View a full 360 degrees around the X axis
                                            // in 500 ms, ending at its starting angle. This marks
                                            // the changed row without moving it.
                                            ObjectAnimator animatorTopRotation = ObjectAnimator.ofFloat(top4View, "rotationX", 0, 360);
                                            animatorTopRotation.setDuration(500);
                                            animatorTopRotation.start();
                                        }
                                    }
                                }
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
            }
        });
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds. For 3725, the hour is
     * 1 and the remainder is 125, giving minute 2 and seconds 5, so the result is "01:02:05". For
     * 59 the result is "00:00:59". Hours are not limited to 24, and 100 hours or more prints three
     * digits.
     */
    public String secondsToTime(int seconds){

        int hour=0;
        int minute=0;
        // The parameter is reused to hold the leftover seconds. Each branch overwrites it with the
        // remainder below one minute.
        if(seconds>=3600){
            hour=seconds/3600;
            if(seconds%3600!=0){
                int min=seconds%3600;
                if(min>=60){
                    minute=min/60;
                    if(min%60!=0){
                        seconds=min%60;
                    }else{
                        seconds=0;
                    }
                }else{
                    seconds=min;
                }
            }else{
                // An exact multiple of an hour, such as 7200 (which gives "02:00:00"), leaves
                // minutes and seconds at 0.
                minute=0;
                seconds=0;
            }
        }else{
            // Below one hour the hour field stays 0. For example, 125 gives minute 2 and seconds
            // 5.
            minute=seconds/60;
            if(seconds%60!=0){
                seconds=seconds%60;
            }else{
                seconds=0;
            }
        }

        // Each part gets a leading zero when it is below 10, so every field has at least two
        // characters.
        String hourStr = hour+"";
        if(hour<10){
            hourStr = "0"+hourStr;
        }

        String minuteStr = minute+"";
        if(minute<10){
            minuteStr = "0"+minuteStr;
        }

        String secondstr = seconds+"";
        if(seconds<10){
            secondstr = "0"+secondstr;
        }

        return hourStr+":"+minuteStr+":"+secondstr;
    }

    /**
     * 分享
     * */
    private void share() {

        // Opens the sheet only when a challenge URL is stored and it is not the "#" marker.
        if (sharedPreferencesUtil.getChallengeUrl().length() == 0 || sharedPreferencesUtil.getChallengeUrl().equals("#")) {
            return;
        }

        LayoutInflater inflaterDl = LayoutInflater.from(mActivity);
        View layout = inflaterDl.inflate(R.layout.layout_share, null);
        // BottomSheetDialog wraps the content in a CoordinatorLayout. Because setContentView runs
        // before the parent lookup below, the layout already has its sheet container as parent.
        final BottomSheetDialog adialog = new BottomSheetDialog(mActivity);
        adialog.setContentView(layout);
        adialog.setCancelable(true);

        View parentView = (View)layout.getParent();
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from(parentView);
        // measure(0, 0) uses an UNSPECIFIED spec, so the measured height is the layout's full
        // natural height. Using it as the peek height opens the sheet with all of its content
        // showing.
        layout.measure(0, 0);
        mBehavior.setPeekHeight(layout.getMeasuredHeight());

        CoordinatorLayout.LayoutParams params  = (CoordinatorLayout.LayoutParams) parentView.getLayoutParams();
        // Sets the sheet container's gravity to top and horizontally centred through its
        // CoordinatorLayout params.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parentView.setLayoutParams(params);
        adialog.show();

        // Looked up after show(), when the dialog window contains the design_bottom_sheet view.
        // Its transparent background leaves only the inflated layout's own drawing visible.
        View bottomSheet = adialog.getWindow().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);

        LinearLayout shareThumbView = (LinearLayout)layout.findViewById(R.id.share_thumb_layout);
        // Hides the thumbnail row of the shared layout; this screen does not use it.
        shareThumbView.setVisibility(View.GONE);

        LinearLayout wxSessionView = (LinearLayout)layout.findViewById(R.id.share_wx_session_layout);
        wxSessionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every share target builds the same webpage card: the launcher icon as the image,
                // a fixed title and text, and the stored challenge URL with the user's invite code
                // appended. A stored URL U and the code ABC give "U?invite=ABC".
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("淘宝内部优惠券，晒单、邀好友高额返利，完全免费。");
                sp.setImageData(bitmap);
                sp.setUrl(sharedPreferencesUtil.getChallengeUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());

                // ShareSDK looks the platform up by name. The listener shows a toast on completion
                // and on cancel, and shows nothing on error.
                Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                wechatMoments.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                // Sends the card. Results come back through the listener set just above, not from
                // this call.
                wechatMoments.share(sp);
            }
        });

        // Same card and listener behaviour, posted through the Wechat platform.
        LinearLayout wxTimelineView = (LinearLayout)layout.findViewById(R.id.share_wx_timeline_layout);
        wxTimelineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("淘宝内部优惠券，晒单、邀好友高额返利，完全免费。");
                sp.setImageData(bitmap);
                sp.setUrl(sharedPreferencesUtil.getChallengeUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());

                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                wechat.share(sp);
            }
        });

        // Same card, posted through the QZone platform.
        LinearLayout qzoneView = (LinearLayout)layout.findViewById(R.id.share_qzone_layout);
        qzoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("淘宝内部优惠券，晒单、邀好友高额返利，完全免费。");
                sp.setImageData(bitmap);
                sp.setUrl(sharedPreferencesUtil.getChallengeUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());

                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qzone.share(sp);
            }
        });

        // Same card, posted through the QQ platform.
        LinearLayout qfriendView = (LinearLayout)layout.findViewById(R.id.share_qfriend_layout);
        qfriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("淘宝内部优惠券，晒单、邀好友高额返利，完全免费。");
                sp.setImageData(bitmap);
                sp.setUrl(sharedPreferencesUtil.getChallengeUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());

                Platform qfriend = ShareSDK.getPlatform(QQ.NAME);
                qfriend.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qfriend.share(sp);
            }
        });

        // Same card, posted through the SinaWeibo platform.
        LinearLayout weiboView = (LinearLayout)layout.findViewById(R.id.share_weibo_layout);
        weiboView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("淘宝内部优惠券，晒单、邀好友高额返利，完全免费。");
                sp.setImageData(bitmap);
                sp.setUrl(sharedPreferencesUtil.getChallengeUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());

                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weibo.share(sp);
            }
        });

        TextView cancelTextView = (TextView)layout.findViewById(R.id.share_cancel_textview);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses the sheet. Because it is cancelable, back presses and outside
                // taps close it as well.
                adialog.dismiss();
            }
        });
    }
}
