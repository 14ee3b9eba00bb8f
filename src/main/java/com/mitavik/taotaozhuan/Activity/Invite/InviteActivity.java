/*
 * Shows the signed-in user's invitation dashboard: profile header, invite code, referral and
 * partner statistics, and links to the friend lists, earnings, rules, sharing and invite-binding
 * screens. init() fills the header from the user held by TtzApplication, wires every button, then
 * calls getReferralsCount() to fill the counters from the server. The upgrade path runs pay(),
 * then getOrder(), then payout(), which hands the returned order string to Alipay's PayTask on a
 * worker thread; mHandler receives the result on the main thread and calls getUserInfo() to reload
 * the user. shareCopy() puts the invite text on the clipboard and opens a sheet that shares the
 * same text through ShareSDK platforms.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Activity.Profit.ProfitActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowListFriendActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.AlipayPayResult;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every request and header reads the current user from ttzApplication, so the user must be signed
 * in and hold a UUID and a non-null token before this screen opens.
 */
public class InviteActivity extends Activity {

    // View
    private Activity mActivity;
    /**
     * View references are looked up once in init() and then written by the network callbacks,
     * which all run on the main thread.
     */
    private SelectableRoundedImageView avatarImageView;
    private TextView nicknameTextView, codeTextView;
    private TextView profitTextView;
    private TextView numberTextView;
    private ImageView profitButton;
    private ImageView levelImageView;
    private LinearLayout level1Button,level1yButton;
    private TextView level1TextView, level1yTextView;
    private LinearLayout level2Button,level2yButton;
    private TextView level2TextView, level2yTextView;
    private ImageView showButton;
    private TextView profitVipTextView;
    private LinearLayout level1VipButton,level1yVipButton;
    private TextView level1VipTextView, level1yVipTextView;
    private LinearLayout level2VipButton,level2yVipButton;
    private TextView level2VipTextView, level2yVipTextView;
    private TextView superTextView;
    private Button updateButton,inviteButton;
    private Button copyButton;
    private Button bindButton;
    private Button  ruleButton;

    // Class
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Holds the current UserInfo; getUserInfo() replaces it after a successful payment, and later
     * reads in this class see the new object.
     */
    private TtzApplication ttzApplication;


    /**
     * Three example-income paragraphs, filled with static HTML text in init().
     */
    private TextView text1,text2,text3;


    /**
     * 支付宝支付
     */
    private final static int SDK_PAY_FLAG = 1;
    /**
     * Created as a field, so it binds to the main thread's looper. The payment thread in payout()
     * posts its result here with what set to SDK_PAY_FLAG (1); any other what value is ignored.
     */
    @SuppressLint("HandlerLeak")
    private  Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the Map returned by PayTask.payV2(); the unchecked cast relies on
                    // payout() being the only sender.
                    AlipayPayResult payResult = new AlipayPayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    // Only a status of exactly "9000" reloads the user; any other status,
                    // including an empty or missing one, shows the failure toast.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // A successful payment does not change local state directly. The upgraded
                        // level arrives only through the user-info reload.
                        getUserInfo();
                    } else {
                        CommonUtil.showToast(mActivity,"支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * mActivity must be set before init(), because the click listeners and request callbacks
     * created there use it as their Context.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        this.mActivity = this;
        init();
    }

    /**
     * Public, with a single View parameter, which is the signature a layout onClick attribute
     * requires; it closes this screen.
     */
    public void backOnClick(View v){
        this.finish();
    }

    /**
     * Runs once from onCreate. It reads the cached user for the header, attaches listeners, and
     * finishes by starting the statistics request, so the counters stay at their layout defaults
     * until that request returns.
     */
    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        text1=(TextView)findViewById(R.id.invite1_textview);
        text2=(TextView)findViewById(R.id.invite2_textview);
        text3=(TextView)findViewById(R.id.invite3_textview);

        // Html.fromHtml turns the font tags into colored spans, so only the income ranges are
        // highlighted.
        text1.setText(Html.fromHtml("平均每个好友每个月下5笔订单，" +
                "则A女士直属好友给她带来的收益为<font color='#FF66CC'>4000-10000</font>元。"));

        text2.setText(Html.fromHtml("这200个直属好友在A女士的指导下又推荐了2000个好友，" +
                "则A女士间属好友给她带来的收益为<font color='#FF66CC'>3000-7500</font>元。"));

        text3.setText(Html.fromHtml("A女士自己是超级合伙人，直属好友有50人，间属好友有" +
                " 250人达到合伙人级别，A女士又获得提成<font color='#FF66CC'>10000-60000</font>元。"));

        ruleButton=(Button)findViewById(R.id.invite_rule_button);
        ruleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity,InviteRuleActivity.class));
            }
        });

        nicknameTextView = (TextView) findViewById(R.id.invite_nickname_textview);
        levelImageView = (ImageView) findViewById(R.id.invite_level_imageview);
        // The TextView named for the nickname is filled with the user's level name, not a
        // nickname.
        nicknameTextView.setText(ttzApplication.getUserInfo().getLevelname());

        codeTextView = (TextView) findViewById(R.id.invite_code_textview);
        // The invite code shown here is the same value shareCopy() inserts into the clipboard
        // text.
        codeTextView.setText("邀请码："+ttzApplication.getUserInfo().getInviteCode());

        // The copy button does not copy this TextView. It builds its own text from the saved share
        // template.
        copyButton=(Button)findViewById(R.id.invite_copy_button);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCopy();
            }
        });

        // Levels 1 to 6 each map to one badge drawable. Any other value leaves whatever image the
        // layout set.
        switch (ttzApplication.getUserInfo().getLevel()) {
            case 1:
                levelImageView.setImageResource(R.drawable.my_level_1_icon);
                break;
            case 2:
                levelImageView.setImageResource(R.drawable.my_level_2_icon);
                break;
            case 3:
                levelImageView.setImageResource(R.drawable.my_level_3_icon);
                break;
            case 4:
                levelImageView.setImageResource(R.drawable.my_level_4_icon);
                break;
            case 5:
                levelImageView.setImageResource(R.drawable.my_level_5_icon);
                break;
            case 6:
                levelImageView.setImageResource(R.drawable.my_level_6_icon);
                break;
        }

        avatarImageView = (SelectableRoundedImageView) findViewById(R.id.invite_avatar_imageview);
        // Sex 1 selects the male placeholder; every other value, including 0, falls back to the
        // female one.
        int icon = R.drawable.avatar_female;
        if (ttzApplication.getUserInfo().getSex() == 1) {
            icon = R.drawable.avatar_male;
        }
        // The same placeholder is used while loading, for an empty URI and on failure, so the
        // avatar slot is never blank.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(icon);
        builder.showImageForEmptyUri(icon);
        builder.showImageOnFail(icon);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // EXACTLY_STRETCHED scales the bitmap to the view's size, and RGB_565 drops alpha to halve
        // memory per pixel compared with ARGB_8888.
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.delayBeforeLoading(0);
        builder.resetViewBeforeLoading(true);
        // A fade duration of 0 makes the image appear with no visible animation.
        builder.displayer(new FadeInBitmapDisplayer(0));
        // Uses the ImageLoader singleton, which must already be initialised elsewhere before this
        // screen opens.
        ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView, builder.build());

        profitTextView = (TextView) findViewById(R.id.invite_profit_textview);
        numberTextView = (TextView)findViewById(R.id.invite_number_textview);

        // Total counters for direct (level 1) and indirect (level 2) friends; the "y" views below
        // hold yesterday's additions.
        level1Button = (LinearLayout) findViewById(R.id.invite_1level_button);
        level1TextView = (TextView) findViewById(R.id.invite_1level_textview);
        level2Button = (LinearLayout) findViewById(R.id.invite_2level_button);
        level2TextView = (TextView) findViewById(R.id.invite_2level_textview);

        level1yButton = (LinearLayout) findViewById(R.id.invite_1levely_button);
        level1yTextView = (TextView) findViewById(R.id.invite_1levely_textview);
        level2yButton = (LinearLayout) findViewById(R.id.invite_2levely_button);
        level2yTextView = (TextView) findViewById(R.id.invite_2levely_textview);

        showButton = (ImageView) findViewById(R.id.invite_show_button);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, ShowListFriendActivity.class));
            }
        });

        profitVipTextView = (TextView)findViewById(R.id.invite_profitVip_textview);

        level1VipButton = (LinearLayout) findViewById(R.id.invite_1levelVip_button);
        level1VipTextView = (TextView) findViewById(R.id.invite_1levelVip_textview);
        level2VipButton = (LinearLayout) findViewById(R.id.invite_2levelVip_button);
        level2VipTextView = (TextView) findViewById(R.id.invite_2levelVip_textview);

        level1yVipButton = (LinearLayout) findViewById(R.id.invite_1levelyVip_button);
        level1yVipTextView = (TextView) findViewById(R.id.invite_1levelyVip_textview);
        level2yVipButton = (LinearLayout) findViewById(R.id.invite_2levelyVip_button);
        level2yVipTextView = (TextView) findViewById(R.id.invite_2levelyVip_textview);

        // The eight list buttons all open FriendActivity and differ only in four string extras:
        // level "1" or "2" selects direct or indirect, vip "0" or "1" selects ordinary friends or
        // partners, and last "1" limits the list to yesterday. For example, level2yVipButton sends
        // level "2", vip "1", last "1".
        level1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","直属好友");
                friendIntent.putExtra("level","1");
                friendIntent.putExtra("vip","0");
                friendIntent.putExtra("last","0");
                startActivity(friendIntent);
            }
        });

        level2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","间属好友");
                friendIntent.putExtra("level","2");
                friendIntent.putExtra("vip","0");
                friendIntent.putExtra("last","0");
                startActivity(friendIntent);
            }
        });

        // The four "yesterday" buttons share one title, so FriendActivity can tell them apart only
        // by the level and vip extras.
        level1yButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","昨日新增");
                friendIntent.putExtra("level","1");
                friendIntent.putExtra("vip","0");
                friendIntent.putExtra("last","1");
                startActivity(friendIntent);
            }
        });

        level2yButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","昨日新增");
                friendIntent.putExtra("level","2");
                friendIntent.putExtra("vip","0");
                friendIntent.putExtra("last","1");
                startActivity(friendIntent);
            }
        });

        // The partner buttons mirror the four above with vip set to "1".
        level1VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","直属合伙人");
                friendIntent.putExtra("level","1");
                friendIntent.putExtra("vip","1");
                friendIntent.putExtra("last","0");
                startActivity(friendIntent);
            }
        });

        level2VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","间属合伙人");
                friendIntent.putExtra("level","2");
                friendIntent.putExtra("vip","1");
                friendIntent.putExtra("last","0");
                startActivity(friendIntent);
            }
        });

        level1yVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","昨日新增");
                friendIntent.putExtra("level","1");
                friendIntent.putExtra("vip","1");
                friendIntent.putExtra("last","1");
                startActivity(friendIntent);
            }
        });

        level2yVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendIntent = new Intent(mActivity,FriendActivity.class);
                friendIntent.putExtra("title","昨日新增");
                friendIntent.putExtra("level","2");
                friendIntent.putExtra("vip","1");
                friendIntent.putExtra("last","1");
                startActivity(friendIntent);
            }
        });

        // Opens the earnings screen with the integer extra type 9; the value is passed through
        // unchanged.
        profitButton = (ImageView) findViewById(R.id.invite_profit_button);
        profitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profitIntent = new Intent(mActivity,ProfitActivity.class);
                profitIntent.putExtra("type",9);
                startActivity(profitIntent);
            }
        });

        superTextView=(TextView)findViewById(R.id.invite_super_textview);
        // Hidden or shown by the statistics response, so it stays in its layout state until
        // getReferralsCount() returns.
        updateButton=(Button)findViewById(R.id.invite_update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        inviteButton=(Button)findViewById(R.id.invite_share_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(mActivity,InviteShareActivity.class);
                startActivity(shareIntent);
            }
        });
        bindButton=(Button)findViewById(R.id.invite_bind_button);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bindIntent=new Intent(mActivity,InviteBindActivity.class);
                startActivity(bindIntent);
            }
        });




        // Started last, after every TextView it fills has been looked up; calling it earlier would
        // leave those fields null when the response arrives.
        getReferralsCount();
    }


    // 获取我的统计数据
    private void getReferralsCount() {
        // Shows the shared progress dialog. Both onSuccess and the failure path call the static
        // Dismiss(), so one of them must run to clear it.
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        // The token is sent only when it is non-empty; getToken() must not return null, or
        // length() throws.
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        // GET to the member referrals-count endpoint. AsyncHttpClient delivers the callbacks on
        // the thread that issued the request, here the main thread, so views can be set directly.
        client.get("https://api.shop.example/v3/member/referralsCount", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissed before errno is checked, so the dialog closes even when the server
                // reports an error. In that case the counters are left unchanged and no message is
                // shown.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno") == 0){
                    try {
                        // The body nests twice: "result" and then "data" are each read as strings
                        // and parsed again. A missing key gives an empty string, the JSONObject
                        // constructor throws, and the catch below leaves all counters untouched.
                        JSONObject jObjectResult = new JSONObject(response.optString("result"));
                        if(jObjectResult instanceof  JSONObject){
                            JSONObject jObjectData = new JSONObject(jObjectResult.optString("data"));
                            if(jObjectData instanceof  JSONObject){

                                // optString returns an empty string for a missing key, so an
                                // absent field blanks its view instead of failing.
                                profitTextView.setText(jObjectData.optString("profit"));
                                level1TextView.setText(jObjectData.optString("lv1_total"));
                                level2TextView.setText(jObjectData.optString("lv2_total"));
                                level1yTextView.setText(jObjectData.optString("lv1_yesterday"));
                                level2yTextView.setText(jObjectData.optString("lv2_yesterday"));

                                profitVipTextView.setText(jObjectData.optString("vip_profit"));
                                level1VipTextView.setText(jObjectData.optString("vip1_total"));
                                level2VipTextView.setText(jObjectData.optString("vip2_total"));
                                level1yVipTextView.setText(jObjectData.optString("vip1_yesterday"));
                                level2yVipTextView.setText(jObjectData.optString("vip2_yesterday"));

                                numberTextView.setText(jObjectData.optString("order_count"));

                                // The upgrade button appears only when the server sets is_update
                                // and the cached level is below 6. For example, is_update true
                                // with level 6 takes the else branch, shows the requirements text
                                // and hides the button.
                                if(jObjectData.optBoolean("is_update")&&ttzApplication.getUserInfo().getLevel()<6) {
                                    superTextView.setText("您已满足超级合伙人条件。");
                                    updateButton.setVisibility(View.VISIBLE);
                                }else{
                                    superTextView.setText("100个直属好友，200个间属好友，好友晒单数累计300笔");
                                    updateButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch ( Exception e){
                        // Any parse error stops the update partway. Views set before the failing
                        // line keep their new values.
                        e.printStackTrace();
                    }
                }
            }

            // The dialog is dismissed here; the String-body variant below forwards here with a
            // null JSON body, so both failure forms share this one dismissal.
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



    /**
     * Builds a bottom-sheet payment chooser each time the upgrade button is pressed. Only the
     * close button and the Alipay option get listeners here.
     */
    private void pay() {
        // 支付弹框
        View dialogLayout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_pay,null);
        ImageView closeButton = (ImageView) dialogLayout.findViewById(R.id.dialog_close_button);
        LinearLayout alipayButton = (LinearLayout) dialogLayout.findViewById(R.id.dialog_alipay_button);
        LinearLayout weixinButton = (LinearLayout) dialogLayout.findViewById(R.id.dialog_weixin_button);

        // Cancelable, so back or an outside tap dismisses it without starting an order.
        final BottomSheetDialog payDialog = new BottomSheetDialog(mActivity);
        payDialog.setContentView(dialogLayout);
        payDialog.setCancelable(true);

        payDialog.show();
        // The sheet container is looked up only after show(), once the dialog window holds its
        // views; it is made transparent so the inflated layout's own background shows.
        View bottomSheet = payDialog.getWindow().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payDialog.dismiss();
            }
        });

        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the order request, then closes the chooser. The request keeps running
                // after the dialog is dismissed because it does not depend on the sheet.
                getOrder();
                payDialog.dismiss();
            }
        });



    }

    /**
     * First step of the upgrade payment: asks the server to create an order and, on success,
     * passes the returned order id to payout().
     */
    private void getOrder(){
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        // Sends type "1" with the user's UUID. The three-argument setHttpReq calls use the same
        // pattern as the other requests in this class.
        httpRequest.setHttpReq("1", "type", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        // POST to the order-create endpoint, with the same optional Authorization header as the
        // other requests.
        client.post("https://api.shop.example/v3/order/create", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                // A non-zero errno shows the server's errmsg as a toast. A missing errmsg gives an
                // empty string, so the toast is empty.
                if( response.optInt("errno") == 0) {
                    try {
                        JSONObject jObjectResult = new JSONObject(response.optString("result"));
                        if (jObjectResult instanceof JSONObject) {
                            JSONObject jObjectData = new JSONObject(jObjectResult.optString("data"));
                            if (jObjectData instanceof JSONObject) {

                                // The progress dialog was dismissed above, and payout() opens a
                                // new one, so the spinner briefly closes between the two requests.
                                payout(jObjectData.optString("id"));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    String msg=response.optString("errmsg");
                    CommonUtil.showToast(mActivity,msg);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            // Routes String-body failures to the JSON variant so the progress dialog is dismissed
            // on every failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * Second step of the upgrade payment: sends the order id with pay_type "1" and receives the
     * signed order string that the Alipay SDK needs to open its payment UI.
     */
    private void payout(String id){
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(id, "id", 0);
        httpRequest.setHttpReq("1", "pay_type", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        client.post("https://api.shop.example/v3/order/payout", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                if( response.optInt("errno") == 0) {
                    try {
                        JSONObject jObjectResult = new JSONObject(response.optString("result"));
                        if (jObjectResult instanceof JSONObject) {
                            JSONObject jObjectData = new JSONObject(jObjectResult.optString("data"));
                            if (jObjectData instanceof JSONObject) {

                                // Must be final so the anonymous Runnable below can capture it; an
                                // empty value is still passed to payV2.
                                final String orderString = jObjectData.optString("order_str");
                                // payV2 blocks until the user finishes or leaves the payment flow,
                                // so it runs on its own Thread and never on the main thread.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 构造PayTask 对象
                                        PayTask alipay = new PayTask(mActivity);
                                        // 调用支付接口，获取支付结果
                                        Map<String, String> result = alipay.payV2(orderString, true);
                                        // The second argument true asks the SDK to show its
                                        // loading indicator. The raw result map is logged before
                                        // it is handed back.
                                        Log.i("msp", result.toString());
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        // Hands the result map to mHandler, which moves handling
                                        // back to the main thread before any view or toast is
                                        // touched.
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                // 必须异步调用
                                Thread payThread = new Thread(payRunnable);
                                // A new thread is started for each payment; nothing keeps a
                                // reference to it or waits for it.
                                payThread.start();

                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    // Same errmsg toast as getOrder(), shown when payout fails on the server side.
                    String msg=response.optString("errmsg");
                    CommonUtil.showToast(mActivity,msg);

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



    /**
     * Called only after a successful payment. It reloads the member record, replaces the cached
     * user in both preferences and the application, then updates the upgrade section if the new
     * level is 6.
     */
    private void getUserInfo(){
        // Skips the request when the cached uid is zero or negative.
        if(ttzApplication.getUserInfo().getUid()<=0){
            return;
        }

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        // No progress dialog is shown here, so the reload runs silently in the background.
        client.get("https://api.shop.example/v3/member/info", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                if( response.optInt("errno") == 0) {
                    try {

                        JSONObject jObjectResult = new JSONObject(response.optString("result"));
                        if(jObjectResult instanceof  JSONObject){
                            JSONObject jObjectData = new JSONObject(jObjectResult.optString("data"));
                            if(jObjectData instanceof  JSONObject) {
                                // The raw "data" JSON string is saved to preferences, so a later
                                // SharedPreferencesUtil read of the user sees the same fields as
                                // the new UserInfo object.
                                sharedPreferencesUtil.setUser(jObjectResult.optString("data"));
                                UserInfo userInfo = new UserInfo();
                                // A fresh UserInfo is filled from the parsed data and replaces the
                                // application's instance, so any earlier reference to the old
                                // object keeps the old values.
                                userInfo.setParseResponse(jObjectData);
                                ttzApplication.setUserInfo(userInfo);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


                // Runs whether or not the reload succeeded. If errno was non-zero, it checks the
                // old cached level, so the success toast appears only when that user object
                // reports level 6.
                if(ttzApplication.getUserInfo().getLevel()==6){
                    superTextView.setText("100个直属好友，200个间属好友，好友晒单数累计300笔");
                    updateButton.setVisibility(View.GONE);
                    CommonUtil.showToast(mActivity,"升级成功");
                }
            }

            // Only the JSON failure variant is overridden here. The reload fails quietly and the
            // upgrade section keeps its current state.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Copies the invite text to the clipboard, then opens a sheet offering to share the same text.
     * Nothing happens at all when the saved share template is empty.
     */
    private void shareCopy(){
        // getShareCopy() is read twice, for this check and again below, and must not return null.
        if(sharedPreferencesUtil.getShareCopy().length()==0){
            return;
        }
        // Every empty pair of brackets in the template is filled with the invite code; for
        // example, the template "码【】" with code AB12 becomes "码【AB12】". A template without empty
        // brackets is copied unchanged.
        final String share=sharedPreferencesUtil.getShareCopy().replace("【】","【" + ttzApplication.getUserInfo().getInviteCode() + "】");
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy and its toast happen before the sheet opens, so closing the sheet does not undo
        // the copy.
        cm.setText(share);
        CommonUtil.showToast(mActivity,"复制成功！");



        // Inflated with a null parent; setContentView below places it inside the bottom sheet's
        // container.
        View dialogLayout = LayoutInflater.from(mActivity).inflate(R.layout.layout_share,null);

        final BottomSheetDialog shareDialog = new BottomSheetDialog(mActivity);
        shareDialog.setContentView(dialogLayout);
        shareDialog.setCancelable(true);

        // set top
        View parent = (View) dialogLayout.getParent();
        // After setContentView the inflated view's parent is the sheet container, whose
        // BottomSheetBehavior controls how far the sheet opens.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // measure(0, 0) passes MeasureSpec.UNSPECIFIED with size 0, so the view reports its full
        // natural height.
        dialogLayout.measure(0, 0); // Without this, getMeasuredHeight() returns 0
        // Setting the peek height to the whole measured height makes the sheet open fully instead
        // of partly.
        behavior.setPeekHeight(dialogLayout.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // The container's CoordinatorLayout gravity is changed to top and centered before show(),
        // so the sheet is laid out from the top edge.
        params.gravity = Gravity.TOP|Gravity.CENTER;
        parent.setLayoutParams(params);


        // The dialog must be showing before the design_bottom_sheet view can be found and made
        // transparent.
        shareDialog.show();
        View bottomSheet = shareDialog.getWindow().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);


        LinearLayout thumbLayout = (LinearLayout) dialogLayout.findViewById(R.id.share_thumb_layout);
        LinearLayout friendLayout = (LinearLayout) dialogLayout.findViewById(R.id.share_wx_session_layout);
        LinearLayout timelineLayout = (LinearLayout) dialogLayout.findViewById(R.id.share_wx_timeline_layout);
        LinearLayout spaceLayout = (LinearLayout) dialogLayout.findViewById(R.id.share_qzone_layout);
        LinearLayout qqLayout = (LinearLayout) dialogLayout.findViewById(R.id.share_qfriend_layout);
        LinearLayout webLayout = (LinearLayout) dialogLayout.findViewById(R.id.share_weibo_layout);
        TextView cancelText = (TextView) dialogLayout.findViewById(R.id.share_cancel_textview);

        // The thumbnail row is hidden, which fits the text-only shares below.
        thumbLayout.setVisibility(View.GONE);
        // Each share row follows the same steps: build text-only ShareParams holding the clipboard
        // string, take one ShareSDK platform, attach a listener that toasts on complete or cancel,
        // then share. The row names and the platform classes they use are kept as written.
        friendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                // SHARE_TEXT sends only the text set here, so no image is attached.
                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_TEXT);
                shareParams.setText(share);

                // ShareSDK.getPlatform returns the platform registered under that name. The
                // listener is set again on every click, replacing the earlier one.
                Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                wechatMoments.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        // Listener callbacks come from ShareSDK, and the toast uses mActivity as
                        // its Context. onError shows nothing.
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

                // 执行分享
                wechatMoments.share(shareParams);



            }
        });
        // Same text share as the row above, sent through the Wechat platform class.
        timelineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_TEXT);
                shareParams.setText(share);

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


                // 执行分享
                wechat.share(shareParams);


            }
        });
        // Same text share through the QZone platform class.
        spaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_TEXT);
                shareParams.setText(share);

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


                // 执行分享
                qzone.share(shareParams);

            }
        });
        // Same text share through the QQ platform class.
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_TEXT);
                shareParams.setText(share);

                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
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


                // 执行分享
                qq.share(shareParams);

            }
        });
        // Same text share through the SinaWeibo platform class.
        webLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_TEXT);
                shareParams.setText(share);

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

                // 执行分享
                weibo.share(shareParams);
            }
        });
        // Cancel only closes the sheet. The invite text was copied before the sheet opened, so it
        // stays on the clipboard.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });

    }
}
