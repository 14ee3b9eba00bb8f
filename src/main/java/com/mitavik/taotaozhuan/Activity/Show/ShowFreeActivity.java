/*
 * Runs a lucky-draw screen: it loads the user's draw stats and a countdown, submits a draw and
 * plays a shaking result dialog, and shows recent winners in a rotating three-row list plus one
 * highlighted top-winner card. Every server call uses AsyncHttpClient with an optional
 * Authorization token, and reads a JSON envelope whose errno must be 0 before its result string is
 * parsed. init wires the views, then getDraw and getDrawLatest fill the screen once. While the
 * activity is resumed, a Timer fires every 5 seconds and hops to the main thread through handler.
 * getLatestForTimer then fetches the newest entries and animates them in only when they differ
 * from genInfo and topInfo.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.mitavik.taotaozhuan.Common.Util.DisplayUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.ChallengeInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowFreeActivity extends Activity {
    /**
     * Holds this activity so the anonymous listeners and HTTP callbacks below can use it as their
     * Context.
     */
    private Activity mActivity;
    /**
     * Created while the activity object is built on the main thread, so handleMessage runs there.
     * The Timer thread only posts messages with what set to 1, so getLatestForTimer starts its
     * request and later touches views from the UI thread. Any other what value is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                getLatestForTimer();
            }
        }
    };
    /**
     * Recreated on every onResume by initTimer, and cancelled and cleared in onPause, because a
     * cancelled java.util.Timer accepts no new tasks.
     */
    private Timer timer;
    /**
     * Replaced on every resume together with timer, because a TimerTask can be scheduled only
     * once.
     */
    private TimerTask task;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * init must run after setContentView, because it looks up every view by id in this layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_show_free);
        this.mActivity = this;
        this.init();
    }

    /**
     * Polling runs only while the screen is in the foreground: the first tick comes 5000 ms after
     * resume, then one every 5000 ms. initTimer must come first so that timer and task are new
     * objects; scheduling the ones cancelled in onPause would throw IllegalStateException.
     */
    public void onResume() {
        super.onResume();
        this.initTimer();
        this.timer.schedule(task, 5000L, 5000L);
    }

    /**
     * Stops the 5-second polling. The countdown in nextTimer keeps running until onDestroy.
     */
    protected void onPause() {
        super.onPause();
        this.destroyTimer();
    }

    /**
     * Cancels the countdown so its onTick stops resizing views once the activity is gone. The
     * polling timer has already been stopped by onPause.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.nextTimer != null) {
            this.nextTimer.cancel();
        }
    }

    public void backOnClick(View view) {
        this.finish();
    }

    private ImageView drawImageview;
    private TextView mdqTextView;
    private TextView glTextView;
    private TextView csTextView;
    private TextView myShowTextView;
    private LinearLayout showLayout;
    private LinearLayout ruleLayout;
    /**
     * Finds and wires every view, then starts the two first loads. All view fields are assigned
     * before getDraw and getDrawLatest run, because their callbacks write into voucherImageView,
     * voucherTextView and the winner rows.
     */
    private void init() {
        this.sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        this.ttzApplication = TtzApplication.getInstance();

        this.myShowTextView = (TextView) this.findViewById(R.id.show_my_textview);
        this.showLayout = (LinearLayout) this.findViewById(R.id.show_free_show_layout);
        this.ruleLayout = (LinearLayout) this.findViewById(R.id.show_free_rule_layout);
        // The three listeners only open other screens and pass no extras.
        this.myShowTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mActivity.startActivity(new Intent(mActivity, ShowListActivity.class));
            }
        });
        this.showLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mActivity.startActivity(new Intent(mActivity, ShowActivity.class));
            }
        });
        this.ruleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mActivity.startActivity(new Intent(mActivity, ShowRuleActivity.class));
            }
        });

        this.mdqTextView = (TextView) this.findViewById(R.id.show_free_miandanquan);
        this.glTextView = (TextView) this.findViewById(R.id.show_free_gailv);
        this.csTextView = (TextView) this.findViewById(R.id.show_free_cishu);
        this.drawImageview = (ImageView) this.findViewById(R.id.show_free_draw_imageview);
        // Each tap on the draw image sends one draw request through putDraw.
        this.drawImageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                putDraw();
            }
        });
        this.voucherImageView = (ImageView) this.findViewById(R.id.show_free_voucher_imageview);
        this.voucherTextView = (TextView) this.findViewById(R.id.show_free_voucher_textview);

        // topView is the frame whose height becomes the exit offset for the rotating rows.
        // top1View to top3View are the three rotating rows, and top4View is the separate
        // top-winner card.
        this.topView = (FrameLayout) this.findViewById(R.id.challenge_top_layout);
        this.top1View = (LinearLayout) this.findViewById(R.id.challenge_top1_layout);
        this.top1ImageView = (SelectableRoundedImageView) this.findViewById(R.id.challenge_top1_avatar_imageview);
        this.top1NameTextView = (TextView) this.findViewById(R.id.challenge_top1_name_textview);
        this.top1MoneyTextView = (TextView) this.findViewById(R.id.challenge_top1_money_textview);
        this.top2View = (LinearLayout) this.findViewById(R.id.challenge_top2_layout);
        this.top2ImageView = (SelectableRoundedImageView) this.findViewById(R.id.challenge_top2_avatar_imageview);
        this.top2NameTextView = (TextView) this.findViewById(R.id.challenge_top2_name_textview);
        this.top2MoneyTextView = (TextView) this.findViewById(R.id.challenge_top2_money_textview);
        this.top3View = (LinearLayout) this.findViewById(R.id.challenge_top3_layout);
        this.top3ImageView = (SelectableRoundedImageView) this.findViewById(R.id.challenge_top3_avatar_imageview);
        this.top3NameTextView = (TextView) this.findViewById(R.id.challenge_top3_name_textview);
        this.top3MoneyTextView = (TextView) this.findViewById(R.id.challenge_top3_money_textview);
        this.top4View = (LinearLayout) this.findViewById(R.id.challenge_top4_layout);
        this.top4ImageView = (SelectableRoundedImageView) this.findViewById(R.id.challenge_top4_avatar_imageview);
        this.top4NameTextView = (TextView) this.findViewById(R.id.challenge_top4_name_textview);
        this.top4MoneyTextView = (TextView) this.findViewById(R.id.challenge_top4_money_textview);

        // getDraw shows the progress dialog and loads counts and the countdown. getDrawLatest runs
        // alongside it without a dialog and sets genInfo and topInfo. Until that second call has
        // succeeded, a poll tick throws inside its try block and changes nothing.
        this.getDraw();
        this.getDrawLatest();
    }

    /**
     * Shows a non-cancelable dialog for a winning draw: the image shakes, the success image
     * appears after one second, and the dialog closes itself after 2.5 seconds. Both
     * CountDownTimers serve only as one-shot delays; their onTick bodies are empty.
     */
    private void drawSuccess() {
        View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_draw_success, null);

        final AlertDialog adialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        adialog.setView(layout);
        adialog.setCancelable(false);
        adialog.show();

        final ImageView imageView = (ImageView) layout.findViewById(R.id.draw_canshen);
        final ImageView successImageView = (ImageView) layout.findViewById(R.id.draw_success);
        // INVISIBLE rather than GONE keeps the image's space in the layout, so revealing it later
        // does not resize the dialog.
        successImageView.setVisibility(View.INVISIBLE);

        // Moves the image between -6 and 6 pixels of translationX in 100 ms passes.
        // setRepeatCount(10) adds ten repeats to the first run, so the shake lasts 11 × 100 = 1100
        // ms, a little past the 1000 ms reveal.
        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(imageView, "translationX", -6, 6, -6);
        mObjectAnimator.setDuration(100);
        mObjectAnimator.setRepeatCount(10);
        mObjectAnimator.start();

        // onFinish fires once after 1000 ms. No tick is wanted, only the delay before the result
        // image shows.
        CountDownTimer countDownTimer1 = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                successImageView.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer1.start();

        // Closes the dialog 2500 ms after it opened, which is 1500 ms after the reveal. Because of
        // setCancelable(false), the back key cannot close it earlier.
        CountDownTimer countDownTimer2 = new CountDownTimer(2500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                adialog.dismiss();
            }
        };
        countDownTimer2.start();

    }

    /**
     * Same timeline as drawSuccess, using the losing layout: about 1100 ms of shaking, the fail
     * image revealed at 1000 ms, and the dialog dismissed at 2500 ms.
     */
    private void drawFail() {
        View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_draw_fail, null);

        final AlertDialog adialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        adialog.setView(layout);
        adialog.setCancelable(false);
        adialog.show();

        final ImageView imageView = (ImageView) layout.findViewById(R.id.draw_canshen);
        final ImageView failImageView = (ImageView) layout.findViewById(R.id.draw_fail);
        failImageView.setVisibility(View.INVISIBLE);

        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(imageView, "translationX", -6, 6, -6);
        mObjectAnimator.setDuration(100);
        mObjectAnimator.setRepeatCount(10);
        mObjectAnimator.start();

        CountDownTimer countDownTimer1 = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                failImageView.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer1.start();

        CountDownTimer countDownTimer2 = new CountDownTimer(2500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                adialog.dismiss();
            }
        };
        countDownTimer2.start();
    }

    /**
     * Submits one draw for the current user. On a zero errno it calls drawSuccess or drawFail
     * depending on the is_get flag in the result. It then calls getDraw so the count and countdown
     * reflect the draw just spent.
     */
    private void putDraw() {
        //网络请求
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest htp = new HTTPRequest();
        // 创建请求json
        htp.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
        // A new client is built for each request, so the Authorization header added below applies
        // only to this call.
        AsyncHttpClient client = new AsyncHttpClient();
        // 添加头部
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            // The header is sent only when the stored token is non-empty; otherwise the request
            // goes out without Authorization.
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // 发送请求
        client.post("https://ttz.example/v3/draw/draw", htp.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is dismissed before any branch runs, so both errno cases and a parse
                // failure below leave the screen unblocked.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // optInt returns 0 when errno is absent, so a response without that key is treated
                // as success.
                if (response.optInt("errno") == 0) {
                    try {
                        // result is read as a string and parsed again. optString turns a nested
                        // object into its JSON text, so this works whether the server sends an
                        // object or a JSON-encoded string.
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            // A missing or false is_get both count as a loss, since optBoolean
                            // defaults to false.
                            if (jsonObject.optBoolean("is_get")){
                                drawSuccess();
                            }else {
                                drawFail();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when the result could not be parsed, so the counts are reloaded
                    // whenever the server accepted the draw.
                    getDraw();
                }else{
                    // A non-zero errno shows the server's message as a toast. No result dialog
                    // appears and the counts are not reloaded.
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                // On transport or HTTP errors only the dialog is closed; the user sees no message.
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable e) {
                // Sends non-JSON failure bodies to the JSONObject overload, so the progress dialog
                // is dismissed in that case too.
                onFailure(statusCode, headers, e, (JSONObject) null);
            }

        });
    }

    /**
     * Loads the draw stats: the voucher and ratio texts, the count shown out of 3, and diff_time.
     * diff_time is a number of seconds that sets the width of voucherImageView, the text of
     * voucherTextView, and the length of the countdown. Called from init and again after every
     * accepted draw.
     */
    private void getDraw() {
        //网络请求
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest htp = new HTTPRequest();
        // 创建请求json
        htp.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // 添加头部
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // 发送请求
        client.get("https://ttz.example/v3/draw/infos", htp.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only the success path and onFailure dismiss the dialog. A non-zero errno is
                // silent here, with no toast, unlike in putDraw.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            mdqTextView.setText(jsonObject.optString("voucher"));
                            glTextView.setText(jsonObject.optString("ratio"));
                            // The count is shown over a fixed 3: a count of 2 gives 2/3.
                            csTextView.setText(jsonObject.optString("count")+"/3");
                            // optInt gives 0 when diff_time is absent. That leaves the bar at full
                            // width and starts no countdown.
                            nextTime = jsonObject.optInt("diff_time");
                            ViewGroup.LayoutParams llp = voucherImageView.getLayoutParams();
                            // The width shrinks in proportion to the seconds left over a
                            // 10800-second span. With B = dp2px(150), width = B − nextTime/10800 ×
                            // B. For nextTime 5400 the width is B/2; for 0 it is B.
                            llp.width = DisplayUtil.dp2px(mActivity, 150) - (int)((float)nextTime/10800f*(float) DisplayUtil.dp2px(mActivity, 150));
                            voucherImageView.setLayoutParams(llp);
                            voucherTextView.setText(secondsToTime(nextTime));

                            // A countdown that is already running is left alone, so calling
                            // getDraw again after each draw does not stack timers. nextTimer
                            // becomes null again only in onFinish, after which a later getDraw can
                            // start a new one.
                            if (nextTime > 0 && nextTimer == null){
                                // nextTime is in seconds and the timer takes milliseconds. Ticks
                                // arrive about once per second.
                                nextTimer = new CountDownTimer(nextTime*1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        ViewGroup.LayoutParams llp = voucherImageView.getLayoutParams();
                                        // Same formula in milliseconds, where 10800000 ms is the
                                        // 10800-second span. With 3600000 ms left the width is B −
                                        // B/3, two thirds of the full bar.
                                        llp.width = DisplayUtil.dp2px(mActivity, 150) - (int)((float)millisUntilFinished/10800000f*(float) DisplayUtil.dp2px(mActivity, 150));
                                        voucherImageView.setLayoutParams(llp);
                                        // millisUntilFinished / 1000 truncates, so 59999 ms shows
                                        // as 00:00:59.
                                        voucherTextView.setText(secondsToTime((int) (millisUntilFinished/1000)));
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Clearing the field lets the null check in a later
                                        // getDraw create a new countdown.
                                        nextTimer = null;
                                    }
                                };
                                nextTimer.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject errorResponse) {
                // On failure the texts keep whatever they showed before.
                super.onFailure(statusCode, headers, e, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable e) {
                onFailure(statusCode, headers, e, (JSONObject) null);
            }

        });
    }

    /**
     * Last general-list entry shown in the rotating rows. getLatestForTimer compares the newest
     * entry's avatar with this one to decide whether to animate, and copies the new values into
     * this same object.
     */
    private ChallengeInfo genInfo;
    /**
     * Entry shown on the top4View card. getLatestForTimer replaces it with a new object when the
     * newest top entry's avatar differs.
     */
    private ChallengeInfo topInfo;
    private ImageView voucherImageView;
    private TextView voucherTextView;
    /**
     * Countdown started by getDraw; null means none is running. Cancelled in onDestroy.
     */
    CountDownTimer nextTimer;
    /**
     * Seconds taken from the last diff_time that getDraw received.
     */
    private int nextTime = 0;
    /**
     * top1View, top2View and top3View rotate as one list. The row whose Y is 0 receives the next
     * entry, so Y == 0 marks the free row.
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
    private LinearLayout top4View;
    private SelectableRoundedImageView top4ImageView;
    private TextView top4NameTextView;
    private TextView top4MoneyTextView;
    /**
     * First fill of the winners area: general[0] goes into top2View, general[1] into top3View, and
     * the first top entry into top4View. top1View is not filled here. genInfo and topInfo are set
     * from index 0 of each list and become the baselines the poll compares against.
     */
    private void getDrawLatest() {
        //网络请求
        HTTPRequest htp = new HTTPRequest();
        // 创建请求json
        htp.setHttpReq("2", "page_size", 10000);
        // The request is sent with page_size 2 here and 1 in getLatestForTimer. Only indexes 0 and
        // 1 of the general list are read.
        AsyncHttpClient client = new AsyncHttpClient();
        // 添加头部
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // 发送请求
        client.get("https://ttz.example/v3/draw/latest", htp.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            JSONObject dataObject = new JSONObject(jsonObject.optString("data"));
                            if (dataObject instanceof JSONObject){
                                // An exception while parsing general ends the whole try block, so
                                // the top card below is not filled either.
                                JSONArray jsonArray = new JSONArray(dataObject.optString("general"));
                                if (jsonArray instanceof JSONArray){
                                    // Each index is guarded by the array length. A list with one
                                    // entry fills only top2View and leaves top3View as laid out.
                                    if (jsonArray.length() > 0) {
                                        // Each entry is parsed again from its string form into a
                                        // ChallengeInfo; only avatar, nickname and amount are
                                        // shown.
                                        JSONObject item = new JSONObject(jsonArray.optString(0));
                                        genInfo = new ChallengeInfo();
                                        genInfo.setParseResponse(item);
                                        // While loading, on an empty URI and on failure, the
                                        // avatar falls back to avatar_female.
                                        // resetViewBeforeLoading clears the previous image first,
                                        // and FadeInBitmapDisplayer(0) shows the bitmap with a
                                        // zero-length fade. The same options are rebuilt for every
                                        // avatar in this class.
                                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                        builder.showImageOnLoading(R.drawable.avatar_female);
                                        builder.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder.showImageOnFail(R.drawable.avatar_female);
                                        builder.resetViewBeforeLoading(true);
                                        builder.cacheInMemory(true);
                                        builder.cacheOnDisk(true);
                                        builder.considerExifParams(true);
                                        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder.delayBeforeLoading(0);
                                        builder.resetViewBeforeLoading(true);
                                        builder.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance()
                                                .displayImage(genInfo.getAvatar(), top2ImageView, builder.build());
                                        top2NameTextView.setText(genInfo.getNickname());
                                        // Html.fromHtml shows the amount in color #FFBE57 inside
                                        // the fixed text.
                                        String moneyStr = "获得了免单助力金<font color='#FFBE57'>"+genInfo.getAmount()+"</font>元";
                                        top2MoneyTextView.setText(Html.fromHtml(moneyStr));
                                    }
                                    if (jsonArray.length() > 1) {
                                        JSONObject item = new JSONObject(jsonArray.optString(1));
                                        ChallengeInfo challengeInfo = new ChallengeInfo();
                                        challengeInfo.setParseResponse(item);
                                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                        builder.showImageOnLoading(R.drawable.avatar_female);
                                        builder.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder.showImageOnFail(R.drawable.avatar_female);
                                        builder.resetViewBeforeLoading(true);
                                        builder.cacheInMemory(true);
                                        builder.cacheOnDisk(true);
                                        builder.considerExifParams(true);
                                        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder.delayBeforeLoading(0);
                                        builder.resetViewBeforeLoading(true);
                                        builder.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance()
                                                .displayImage(challengeInfo.getAvatar(), top3ImageView, builder.build());
                                        top3NameTextView.setText(challengeInfo.getNickname());
                                        String moneyStr = "获得了免单助力金<font color='#FFBE57'>"+challengeInfo.getAmount()+"</font>元";
                                        top3MoneyTextView.setText(Html.fromHtml(moneyStr));
                                    }
                                }

                                // jsonArray is reused for the top list. Only its first entry is
                                // shown, on top4View.
                                jsonArray = new JSONArray(dataObject.optString("top"));
                                if (jsonArray instanceof JSONArray) {
                                    if (jsonArray.length() > 0) {
                                        JSONObject item = new JSONObject(jsonArray.optString(0));
                                        topInfo = new ChallengeInfo();
                                        topInfo.setParseResponse(item);
                                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                        builder.showImageOnLoading(R.drawable.avatar_female);
                                        builder.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder.showImageOnFail(R.drawable.avatar_female);
                                        builder.resetViewBeforeLoading(true);
                                        builder.cacheInMemory(true);
                                        builder.cacheOnDisk(true);
                                        builder.considerExifParams(true);
                                        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder.delayBeforeLoading(0);
                                        builder.resetViewBeforeLoading(true);
                                        builder.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance()
                                                .displayImage(topInfo.getAvatar(), top4ImageView, builder.build());
                                        top4NameTextView.setText(topInfo.getNickname());
                                        String moneyStr = "获得了免单助力金<font color='#FFBE57'>"+topInfo.getAmount()+"</font>元";
                                        top4MoneyTextView.setText(Html.fromHtml(moneyStr));
                                        // An amount that parses to exactly 100 gets the
                                        // challenge_top1_bg background, and any other value gets
                                        // challenge_top_bg. For example, "100.00" matches and
                                        // "99.5" does not. A non-numeric amount throws
                                        // NumberFormatException into the catch and leaves the
                                        // previous background.
                                        if (Float.parseFloat(topInfo.getAmount()) == 100f){
                                            top4View.setBackgroundResource(R.drawable.challenge_top1_bg);
                                        }else{
                                            top4View.setBackgroundResource(R.drawable.challenge_top_bg);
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
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject errorResponse) {
                // Failures are ignored; the rows keep what they showed.
                super.onFailure(statusCode, headers, e, errorResponse);
            }

        });
    }

    /**
     * Builds a new daemon Timer and a task that only posts message 1 to handler, because views may
     * be touched only from the main thread. onResume schedules the task.
     */
    public void initTimer() {
        this.task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        this.timer = new Timer(true);
    }

    /**
     * Cancels and clears both objects. The null checks make a second call do nothing.
     */
    public void destroyTimer() {
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }

        if(this.task != null){
            this.task.cancel();
            this.task = null;
        }
    }

    /**
     * Poll step that runs every 5 seconds. It fetches one entry from each list and animates only
     * what changed: a new general entry rotates the list by one row, and a new top entry replaces
     * and flips the top4View card. Only the avatar URL decides sameness: if the new avatar string
     * ends with the stored one, the entry counts as unchanged.
     */
    private void getLatestForTimer() {
        //网络请求
        HTTPRequest htp = new HTTPRequest();
        // 创建请求json
        htp.setHttpReq("1", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // 添加头部
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // 发送请求
        client.get("https://ttz.example/v3/draw/latest", htp.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            JSONObject dataObject = new JSONObject(jsonObject.optString("data"));
                            if (dataObject instanceof JSONObject){
                                // The steps for the general list and the top list share one try
                                // block, so an exception here skips the top card update as well.
                                JSONArray jsonArray = new JSONArray(dataObject.optString("general"));
                                if (jsonArray instanceof JSONArray){
                                    if (jsonArray.length() > 0) {
                                        // The slot offsets are measured once, on the first poll
                                        // with entries, after layout has placed the rows. top1 is
                                        // top2View's starting Y (the upper slot), top2 is
                                        // top3View's starting Y (the lower slot), and top3 is
                                        // topView's height, just below the frame.
                                        if (top1 == 0 && top2 == 0 && top3 == 0) {
                                            top1 = top2View.getY();
                                            top2 = top3View.getY();
                                            top3 = topView.getHeight();
                                        }

                                        // Only index 0 is read, matching the single entry this
                                        // poll asks for.
                                        JSONObject item = new JSONObject(jsonArray.optString(0));
                                        ChallengeInfo challengeInfo = new ChallengeInfo();
                                        challengeInfo.setParseResponse(item);
                                        // genInfo is null until getDrawLatest has found a general
                                        // entry; until then this line throws and the catch drops
                                        // the whole poll. On a change, the new values are copied
                                        // into genInfo rather than replacing the object.
                                        if (!challengeInfo.getAvatar().toString().endsWith(genInfo.getAvatar().toString())) {
                                            genInfo.setAmount(challengeInfo.getAmount());
                                            genInfo.setAvatar(challengeInfo.getAvatar());
                                            genInfo.setTime(challengeInfo.getTime());
                                            genInfo.setNickname(challengeInfo.getNickname());
                                            // The first row found at Y 0, checked in the order
                                            // top1View, top2View, top3View, takes the entry. If
                                            // top1View starts at 0, the first change fills
                                            // top1View and parks top3View at 0, the next fills
                                            // top3View and parks top2View, the next fills top2View
                                            // and parks top1View, and then the cycle repeats.
                                            if (top1View.getY() == 0) {
                                                // top1View is made visible when it takes its first
                                                // entry; on later turns this call changes nothing.
                                                top1View.setVisibility(View.VISIBLE);
                                                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                                builder.showImageOnLoading(R.drawable.avatar_female);
                                                builder.showImageForEmptyUri(R.drawable.avatar_female);
                                                builder.showImageOnFail(R.drawable.avatar_female);
                                                builder.resetViewBeforeLoading(true);
                                                builder.cacheInMemory(true);
                                                builder.cacheOnDisk(true);
                                                builder.considerExifParams(true);
                                                builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                                builder.bitmapConfig(Bitmap.Config.RGB_565);
                                                builder.delayBeforeLoading(0);
                                                builder.resetViewBeforeLoading(true);
                                                builder.displayer(new FadeInBitmapDisplayer(0));
                                                ImageLoader.getInstance()
                                                        .displayImage(genInfo.getAvatar(), top1ImageView, builder.build());
                                                top1NameTextView.setText(genInfo.getNickname());
                                                String moneyStr = "获得了免单助力金<font color='#FFBE57'>" + genInfo.getAmount() + "</font>元";
                                                top1MoneyTextView.setText(Html.fromHtml(moneyStr));

                                                // All three moves run together for 500 ms. The
                                                // filled row slides from 0 into the upper slot, the
                                                // upper row drops to the lower slot, and the lower
                                                // row slides out to top3.
                                                ObjectAnimator mObjectAnimator1 = ObjectAnimator.ofFloat(top1View, "Y", 0, top1);
                                                mObjectAnimator1.setDuration(500);
                                                mObjectAnimator1.start();

                                                ObjectAnimator mObjectAnimator2 = ObjectAnimator.ofFloat(top2View, "Y", top1, top2);
                                                mObjectAnimator2.setDuration(500);
                                                mObjectAnimator2.start();

                                                ObjectAnimator mObjectAnimator3 = ObjectAnimator.ofFloat(top3View, "Y", top2, top3);
                                                mObjectAnimator3.setDuration(500);
                                                mObjectAnimator3.start();

                                                // When the outgoing row's move ends, the row is
                                                // parked back at Y 0, which marks it as the one to
                                                // fill on the next change.
                                                mObjectAnimator3.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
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
                                                // Same rotation with top2View as the incoming row:
                                                // top3View moves to the lower slot, and top1View
                                                // leaves and is then parked at 0.
                                                top2View.setVisibility(View.VISIBLE);
                                                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                                builder.showImageOnLoading(R.drawable.avatar_female);
                                                builder.showImageForEmptyUri(R.drawable.avatar_female);
                                                builder.showImageOnFail(R.drawable.avatar_female);
                                                builder.resetViewBeforeLoading(true);
                                                builder.cacheInMemory(true);
                                                builder.cacheOnDisk(true);
                                                builder.considerExifParams(true);
                                                builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                                builder.bitmapConfig(Bitmap.Config.RGB_565);
                                                builder.delayBeforeLoading(0);
                                                builder.resetViewBeforeLoading(true);
                                                builder.displayer(new FadeInBitmapDisplayer(0));
                                                ImageLoader.getInstance()
                                                        .displayImage(genInfo.getAvatar(), top2ImageView, builder.build());
                                                top2NameTextView.setText(genInfo.getNickname());
                                                String moneyStr = "获得了免单助力金<font color='#FFBE57'>" + genInfo.getAmount() + "</font>元";
                                                top2MoneyTextView.setText(Html.fromHtml(moneyStr));

                                                ObjectAnimator mObjectAnimator1 = ObjectAnimator.ofFloat(top2View, "Y", 0, top1);
                                                mObjectAnimator1.setDuration(500);
                                                mObjectAnimator1.start();

                                                ObjectAnimator mObjectAnimator2 = ObjectAnimator.ofFloat(top3View, "Y", top1, top2);
                                                mObjectAnimator2.setDuration(500);
                                                mObjectAnimator2.start();

                                                ObjectAnimator mObjectAnimator3 = ObjectAnimator.ofFloat(top1View, "Y", top2, top3);
                                                mObjectAnimator3.setDuration(500);
                                                mObjectAnimator3.start();

                                                mObjectAnimator3.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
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
                                                // Same rotation with top3View as the incoming row:
                                                // top1View moves to the lower slot, and top2View
                                                // leaves and is then parked at 0.
                                                top3View.setVisibility(View.VISIBLE);
                                                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                                builder.showImageOnLoading(R.drawable.avatar_female);
                                                builder.showImageForEmptyUri(R.drawable.avatar_female);
                                                builder.showImageOnFail(R.drawable.avatar_female);
                                                builder.resetViewBeforeLoading(true);
                                                builder.cacheInMemory(true);
                                                builder.cacheOnDisk(true);
                                                builder.considerExifParams(true);
                                                builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                                builder.bitmapConfig(Bitmap.Config.RGB_565);
                                                builder.delayBeforeLoading(0);
                                                builder.resetViewBeforeLoading(true);
                                                builder.displayer(new FadeInBitmapDisplayer(0));
                                                ImageLoader.getInstance()
                                                        .displayImage(genInfo.getAvatar(), top3ImageView, builder.build());
                                                top3NameTextView.setText(genInfo.getNickname());
                                                String moneyStr = "获得了免单助力金<font color='#FFBE57'>" + genInfo.getAmount() + "</font>元";
                                                top3MoneyTextView.setText(Html.fromHtml(moneyStr));

                                                ObjectAnimator mObjectAnimator1 = ObjectAnimator.ofFloat(top3View, "Y", 0, top1);
                                                mObjectAnimator1.setDuration(500);
                                                mObjectAnimator1.start();

                                                ObjectAnimator mObjectAnimator2 = ObjectAnimator.ofFloat(top1View, "Y", top1, top2);
                                                mObjectAnimator2.setDuration(500);
                                                mObjectAnimator2.start();

                                                ObjectAnimator mObjectAnimator3 = ObjectAnimator.ofFloat(top2View, "Y", top2, top3);
                                                mObjectAnimator3.setDuration(500);
                                                mObjectAnimator3.start();

                                                mObjectAnimator3.addListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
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
                                // This runs whether or not the general entry changed, because it
                                // sits outside that branch.
                                jsonArray = new JSONArray(dataObject.optString("top"));
                                if (jsonArray instanceof JSONArray){
                                    if (jsonArray.length() > 0) {
                                        JSONObject item = new JSONObject(jsonArray.optString(0));
                                        ChallengeInfo challengeInfo = new ChallengeInfo();
                                        challengeInfo.setParseResponse(item);
                                        // topInfo is null until getDrawLatest has found a top
                                        // entry, so an earlier poll throws here and the catch
                                        // absorbs it. On a change, topInfo is replaced by the
                                        // parsed object, unlike genInfo, which is updated in
                                        // place.
                                        if (!challengeInfo.getAvatar().toString().endsWith(topInfo.getAvatar().toString())) {
                                            topInfo = challengeInfo;
                                            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                            builder.showImageOnLoading(R.drawable.avatar_female);
                                            builder.showImageForEmptyUri(R.drawable.avatar_female);
                                            builder.showImageOnFail(R.drawable.avatar_female);
                                            builder.resetViewBeforeLoading(true);
                                            builder.cacheInMemory(true);
                                            builder.cacheOnDisk(true);
                                            builder.considerExifParams(true);
                                            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                            builder.bitmapConfig(Bitmap.Config.RGB_565);
                                            builder.delayBeforeLoading(0);
                                            builder.resetViewBeforeLoading(true);
                                            builder.displayer(new FadeInBitmapDisplayer(0));
                                            ImageLoader.getInstance()
                                                    .displayImage(topInfo.getAvatar(), top4ImageView, builder.build());
                                            top4NameTextView.setText(topInfo.getNickname());
                                            String moneyStr = "获得了免单助力金<font color='#FFBE57'>"+topInfo.getAmount()+"</font>元";
                                            top4MoneyTextView.setText(Html.fromHtml(moneyStr));
                                            // Uses the same threshold of 100 for the card
                                            // background as getDrawLatest.
                                            if (Float.parseFloat(topInfo.getAmount()) == 100f){
                                                top4View.setBackgroundResource(R.drawable.challenge_top1_bg);
                                            }else{
                                                top4View.setBackgroundResource(R.drawable.challenge_top_bg);
                                            }
                                            // Flips the card one full turn around the X axis in
                                            // 500 ms. It ends at 360 degrees, which looks the same
                                            // as 0.
                                            ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(top4View, "rotationX", 0, 360);
                                            mObjectAnimator.setDuration(500);
                                            mObjectAnimator.start();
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
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
            }

        });
    }

    /**
     * Row offsets set by getLatestForTimer: top1 is the upper slot, top2 the lower slot, and top3
     * the exit point at topView's height. All three stay 0 until the first poll with a general
     * entry.
     */
    float top1;
    float top2;
    float top3;
    /**
     * Frame that holds the rotating rows. Only its height is read, to give the exit offset top3.
     */
    private FrameLayout topView;

    // Formats a number of seconds as HH:mm:ss.
    public String secondsToTime(int seconds) {
        // Splits the input into hours, minutes and seconds, pads each part below 10 with a leading
        // 0, and joins the parts with colons. Example: 3725 gives hour 1, minute 2 and second 5,
        // so the result is 01:02:05.
        int hour = 0;
        int minute = 0;
        int second = 0;
        // For an hour or more, minutes and seconds come from what is left after the whole hours.
        // Hours have no cap, so 360000 seconds gives 100:00:00.
        if (seconds >= 3600) {
            hour = seconds / 3600;
            if (seconds % 3600 != 0) {
                if (seconds % 3600 >= 60) {
                    minute = (seconds % 3600) / 60;
                    if ((seconds % 3600) % 60 != 0) {
                        second = (seconds % 3600) % 60;
                    }
                } else {
                    // A remainder under 60 is all seconds: 3630 gives 01:00:30.
                    second = (seconds % 3600);
                }
            }
        } else {
            // Under an hour, the hour stays 0: 600 gives minute 10 and second 0, so 00:10:00.
            minute = seconds / 60;
            if (seconds % 60 != 0) {
                second = seconds % 60;
            }
        }
        // Only values below 10 get padded; parts of two or more digits are used as they are.
        String hourStr = hour+"";
        if (hour < 10){
            hourStr = "0" + hour;
        }
        String minuteStr = minute+"";
        if (minute < 10){
            minuteStr = "0" + minute;
        }
        String secondStr = second+"";
        if (second < 10){
            secondStr = "0" + second;
        }
        return hourStr + ":" + minuteStr + ":" + secondStr;
    }
}
