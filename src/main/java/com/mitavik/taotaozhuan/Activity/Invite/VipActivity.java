/*
 * Shows the signed-in user's VIP status and referral counts, lets a non-VIP buy membership through
 * Alipay, and lets a VIP share an invite link. onCreate calls init, which fills the header from
 * the cached UserInfo in TtzApplication, wires the buttons and fetches the counts. Buying is a
 * fixed chain of calls: getOrder creates an order, payout turns its id into an order string, a
 * worker thread runs Alipay's PayTask, mHandler receives the result on the main thread, and
 * getUserInfo reloads the profile before the buttons are swapped. Every request reads the uuid and
 * token from the same shared UserInfo, which getUserInfo replaces after a payment.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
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
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.AlipayPayResult;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The screen is driven by one UserInfo object held by TtzApplication; each network method reads
 * its uuid and token at call time, so a profile replaced by getUserInfo is used by any later
 * request.
 */
public class VipActivity extends Activity {

    /**
     * Message code that the payment thread in payout sends and that mHandler matches; a message
     * with any other code falls to the default case and is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Set to this in onCreate before init runs; the anonymous listeners and handlers use it as the
     * Context for dialogs, toasts, PayTask and intents.
     */
    private Activity mActivity;
    private ImageView vipButton;
    private ImageView vipImageView;
    private ImageView avatarImageView;
    private TextView nicknameTextView;

    /**
     * Filled from vip_profit by getReferralsCount; it keeps its layout text until that request
     * succeeds.
     */
    private TextView profitVipTextView;

    /**
     * The level-1 and level-2 rows each pair a clickable container that opens a friend list with a
     * text view that shows a count from getReferralsCount.
     */
    private LinearLayout level1VipButton;
    private TextView level1VipTextView;
    private LinearLayout level2VipButton;
    private TextView level2VipTextView;

    /**
     * Same pairing as above, but for friends added yesterday; the count keys end in _yesterday.
     */
    private LinearLayout level1yVipButton;
    private TextView level1yVipTextView;
    private LinearLayout level2yVipButton;
    private TextView level2yVipTextView;

    /**
     * Only one of these two is visible at a time: the share button for a VIP, the Alipay button
     * otherwise. init chooses the pair and getUserInfo swaps them after a payment.
     */
    private Button shareButton;
    private LinearLayout alipayButton;

    /**
     * Supplies the share title, description and URL, and stores the raw profile JSON after a
     * payment.
     */
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Holds the current UserInfo; getUserInfo replaces it, so callers must re-read getUserInfo()
     * rather than keep a reference.
     */
    private TtzApplication ttzApplication;

    /**
     * setContentView must come before init, because init looks up every view with findViewById and
     * would get null on an empty window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        mActivity = this;
        init();
    }

    /**
     * Has the public void (View) signature that a layout's android:onClick attribute needs; it
     * only closes this screen.
     */
    public void backOnClick(View view) {
        finish();
    }

    /**
     * Order matters here: the prefs and application singletons are fetched first because the rest
     * reads from them, and the counts request runs last, after the text views its callback writes
     * to have been found.
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        nicknameTextView = (TextView) findViewById(R.id.vip_nickname_textview);
        vipImageView = (ImageView) findViewById(R.id.vip_vip_imageview);
        // Nickname and VIP icon come from the cached UserInfo, not from the network, so they show
        // at once but may lag behind the server.
        nicknameTextView.setText(ttzApplication.getUserInfo().getNickname());
        if (ttzApplication.getUserInfo().getIsVip()) {
            vipImageView.setImageResource(R.drawable.my_vip_icon_yes);
        } else {
            vipImageView.setImageResource(R.drawable.my_vip_icon_no);
        }

        avatarImageView = (ImageView) findViewById(R.id.invite_avatar_imageview);
        // The default avatar is female unless sex is exactly 1; for example, sex 0 or 2 both keep
        // avatar_female.
        int image = R.drawable.avatar_female;
        if (ttzApplication.getUserInfo().getSex() == 1) {
            image = R.drawable.avatar_male;
        }
        // The same gender-matched drawable is used while loading, for an empty URI and on failure,
        // so the view never shows a blank or another user's image while the real avatar loads.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.showImageOnLoading(image);
        options.showImageForEmptyUri(image);
        options.showImageOnFail(image);
        options.resetViewBeforeLoading(true);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.considerExifParams(true);
        options.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, so a 200x200 avatar needs
        // 80,000 bytes rather than 160,000, at the cost of the alpha channel.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.delayBeforeLoading(0);
        options.resetViewBeforeLoading(true);
        // A zero-millisecond fade, so a loaded image replaces the placeholder at once.
        options.displayer(new FadeInBitmapDisplayer(0));
        // The load runs asynchronously and is cached in memory and on disk; a null or empty avatar
        // URL falls back to the placeholder set for empty URIs.
        ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView, options.build());


        profitVipTextView = (TextView) findViewById(R.id.vip_profitVip_textview);
        level1VipButton = (LinearLayout) findViewById(R.id.vip_1levelVip_button);
        level1VipTextView = (TextView) findViewById(R.id.vip_1levelVip_textview);
        level2VipButton = (LinearLayout) findViewById(R.id.vip_2levelVip_button);
        level2VipTextView = (TextView) findViewById(R.id.vip_2levelVip_textview);

        level1yVipButton = (LinearLayout) findViewById(R.id.vip_1levelyVip_button);
        level1yVipTextView = (TextView) findViewById(R.id.vip_1levelyVip_textview);
        level2yVipButton = (LinearLayout) findViewById(R.id.vip_2levelyVip_button);
        level2yVipTextView = (TextView) findViewById(R.id.vip_2levelyVip_textview);

        // All five list buttons open FriendActivity with four String extras: title, level (0 all,
        // 1 direct, 2 indirect), vip (always "1") and last ("1" for yesterday's additions, "0"
        // otherwise). The values are Strings, so reading them with getIntExtra would return the
        // default.
        vipButton = (ImageView) findViewById(R.id.vip_vip_button);
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // level "0" with last "0" asks for every VIP friend, whatever the level.
                Intent intent = new Intent(mActivity, FriendActivity.class);
                intent.putExtra("title", "VIP好友");
                intent.putExtra("level", "0");
                intent.putExtra("vip", "1");
                intent.putExtra("last", "0");
                startActivity(intent);
            }
        });
        level1VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Direct VIP friends only: level "1", all dates.
                Intent intent = new Intent(mActivity, FriendActivity.class);
                intent.putExtra("title", "直属VIP好友");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "1");
                intent.putExtra("last", "0");
                startActivity(intent);
            }
        });
        level2VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indirect VIP friends only: level "2", all dates.
                Intent intent = new Intent(mActivity, FriendActivity.class);
                intent.putExtra("title", "间属VIP好友");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "1");
                intent.putExtra("last", "0");
                startActivity(intent);
            }
        });
        // Same level as the direct row, but last "1" limits the list to yesterday's additions.
        level1yVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, FriendActivity.class);
                intent.putExtra("title", "昨日新增");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "1");
                intent.putExtra("last", "1");
                startActivity(intent);
            }
        });
        // Same as the row above but for level "2"; both yesterday rows pass the same title, so
        // only level tells them apart.
        level2yVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, FriendActivity.class);
                intent.putExtra("title", "昨日新增");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "1");
                intent.putExtra("last", "1");
                startActivity(intent);
            }
        });

        alipayButton = (LinearLayout) findViewById(R.id.vip_alipay_button);
        shareButton = (Button) findViewById(R.id.vip_share_button);

        // Default to the non-VIP state first, then flip it for a VIP, so every path leaves exactly
        // one of the two buttons visible.
        shareButton.setVisibility(View.GONE);
        alipayButton.setVisibility(View.VISIBLE);

        if (ttzApplication.getUserInfo().getIsVip()) {
            shareButton.setVisibility(View.VISIBLE);
            alipayButton.setVisibility(View.GONE);
        }

        // Starts the purchase chain getOrder, payout, PayTask, mHandler and getUserInfo; nothing
        // stops a second tap from starting a second chain, apart from the modal progress dialog.
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOrder();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        getReferralsCount();
    }

    /**
     * Fetches the referral counts and profit with a GET carrying the uuid, under a progress
     * dialog. The Authorization header is added only when the token is non-empty. On errno 0 it
     * parses result, then data, and writes five fields into the text views. On any other errno, or
     * on a parse error, the views keep their previous text and nothing is shown to the user.
     */
    private void getReferralsCount() {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
        String url = "https://ttz.example/v3/member/referralsCount";
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        asyncHttpClient.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is dismissed first in both success and failure paths, so a parse
                // exception further down cannot leave it on screen.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // optInt returns 0 when errno is absent, so a response without that key follows
                // the success branch.
                int err = response.optInt("errno");
                if (err == 0) {
                    try {
                        // result and data are read as strings and parsed again; optString on a
                        // nested object returns its JSON text, so this accepts either a nested
                        // object or a JSON-encoded string. Anything unparsable goes to the catch,
                        // which only prints the trace.
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject) {
                            JSONObject jsonData = new JSONObject(jsonResult.getString("data"));
                            if (jsonData instanceof JSONObject) {
                                // optString returns an empty string for a missing key, so a
                                // missing count clears that view instead of keeping its old value.
                                profitVipTextView.setText(jsonData.optString("vip_profit"));
                                level1VipTextView.setText(jsonData.optString("vip1_total"));
                                level2VipTextView.setText(jsonData.optString("vip2_total"));
                                level1yVipTextView.setText(jsonData.optString("vip1_yesterday"));
                                level2yVipTextView.setText(jsonData.optString("vip2_yesterday"));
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

            // A body that is not JSON arrives here; passing it on with a null JSON object keeps
            // the dialog dismissal in one place, the overload above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Creates a membership order by POSTing the uuid and type "1". A non-zero errno shows the
     * server's errmsg as a toast; success passes data.id to payout. Its own dialog is dismissed
     * before payout shows a new one, so only one dialog is open at a time.
     */
    private void getOrder() {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("1", "type", 10000);
        String url = "https://ttz.example/v3/order/create";
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        asyncHttpClient.post(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                int err = response.optInt("errno");
                if (err != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject) {
                            JSONObject jsonData = new JSONObject(jsonResult.getString("data"));
                            if (jsonData instanceof JSONObject) {
                                // getString throws if id is missing, which lands in the catch
                                // below, so no payment starts and the user sees no message.
                                payout(jsonData.getString("id"));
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
                // Non-JSON failure bodies are forwarded with a null JSON object so the dialog is
                // still dismissed.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }


    /**
     * Asks the server to pay order oid with pay_type "1" and expects data.order_str in reply,
     * which is passed unchanged to Alipay. As in getOrder, a non-zero errno shows errmsg as a
     * toast, and a missing order_str ends silently in the catch.
     */
    private void payout(String oid) {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(oid, "id", 0);
        httpRequest.setHttpReq("1", "pay_type", 10000);
        String url = "https://ttz.example/v3/order/payout";
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        asyncHttpClient.post(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissed before the Alipay flow starts, so the payment UI is not covered by
                // this screen's dialog.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                int err = response.optInt("errno");
                if (err != 0) {
                    String errmsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errmsg);
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject) {
                            JSONObject jsonData = new JSONObject(jsonResult.getString("data"));
                            if (jsonData instanceof JSONObject) {
                                final String orderString = jsonData.getString("order_str");
                                // payV2 blocks until the Alipay flow finishes, so it has to run on
                                // a worker thread; calling it on the main thread would freeze the
                                // UI.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(mActivity);
                                        Map<String, String> result = alipay.payV2(orderString, true);
                                        Log.i("msp", result.toString());
                                        // The result map cannot touch views from this thread, so
                                        // it goes back as a Message to mHandler, which was created
                                        // on the main thread when the activity was built.
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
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

    /**
     * Runs on the main thread with the Alipay result map. Any status other than 9000 shows the
     * failure toast. A success does not show a toast here: it only starts getUserInfo, and the
     * success toast appears only once the reloaded profile says VIP.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The cast is unchecked, but the only sender of SDK_PAY_FLAG puts the Map
                    // returned by payV2 in obj.
                    AlipayPayResult payResult = new AlipayPayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        getUserInfo();
                    } else {
                        CommonUtil.showToast(mActivity, "支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Reloads the profile after a payment; it runs only when uid is positive and shows no progress
     * dialog, so it has nothing to dismiss. On errno 0 it stores the raw data JSON and replaces
     * the application's UserInfo. The VIP check after that runs whatever the errno was, so if the
     * server does not yet report VIP, the screen stays unchanged and no toast appears.
     */
    private void getUserInfo() {
        if (ttzApplication.getUserInfo().getUid() > 0) {
            HTTPRequest httpRequest = new HTTPRequest();
            httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
            String url = "https://ttz.example/v3/member/info";
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            if (ttzApplication.getUserInfo().getToken().length() > 0) {
                asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
            }
            asyncHttpClient.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    CommonUtil.HRLog(response.toString());
                    int err = response.optInt("errno");
                    if (err == 0) {
                        try {
                            JSONObject jsonResult = new JSONObject(response.optString("result"));
                            if (jsonResult instanceof JSONObject) {
                                JSONObject jsonData = new JSONObject(jsonResult.getString("data"));
                                if (jsonData instanceof JSONObject) {
                                    // The same data string is saved to prefs and parsed into the
                                    // new UserInfo, so the stored copy and the in-memory profile
                                    // match.
                                    sharedPreferencesUtil.setUser(jsonResult.getString("data"));
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setParseResponse(jsonData);
                                    ttzApplication.setUserInfo(userInfo);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reads the profile again instead of using the local userInfo, so it sees the
                    // new object when parsing succeeded and the old one otherwise.
                    if (ttzApplication.getUserInfo().getIsVip()) {
                        shareButton.setVisibility(View.VISIBLE);
                        alipayButton.setVisibility(View.GONE);
                        CommonUtil.showToast(mActivity, "支付成功");
                    }
                }

                // Failures here are silent and leave the buttons as they were, even though the
                // payment itself went through.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    /**
     * Opens a bottom sheet with five share targets, unless the stored share URL is empty or "#",
     * in which case the button does nothing. Each target builds the same webpage ShareParams: the
     * stored title and description, the launcher icon as the image, and the stored URL with
     * "?invite=" plus the user's invite code. For example, share URL P and invite code AB12 give
     * P?invite=AB12.
     */
    private void share() {
        if (sharedPreferencesUtil.getShareUrl().length() == 0 || sharedPreferencesUtil.getShareUrl().equals("#")) {
            return;
        }
        // Inflated with no parent because BottomSheetDialog wraps the view in its own container;
        // that container exists only after setContentView, which is why getParent is called
        // afterwards.
        View dailogLayout = LayoutInflater.from(mActivity).inflate(R.layout.layout_share, null);
        final BottomSheetDialog adialog = new BottomSheetDialog(mActivity);
        adialog.setContentView(dailogLayout);
        adialog.setCancelable(true);
        View parent = (View) dailogLayout.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Two zero specs are MeasureSpec UNSPECIFIED, so this yields the layout's natural height;
        // making that the peek height shows the whole sheet without dragging.
        dailogLayout.measure(0, 0);
        behavior.setPeekHeight(dailogLayout.getMeasuredHeight());
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // Changes the gravity of the sheet container inside the dialog's CoordinatorLayout, which
        // changes how the sheet is placed inside it.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(layoutParams);
        adialog.show();
        // The design_bottom_sheet view can only be found in the window after show, so its default
        // background is made transparent here, letting the inflated layout's own background show.
        adialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        // The thumbnail row of the shared layout is not used on this screen.
        LinearLayout thumbLayout = (LinearLayout) dailogLayout.findViewById(R.id.share_thumb_layout);
        thumbLayout.setVisibility(View.GONE);

        LinearLayout wxsessionLayout = (LinearLayout) dailogLayout.findViewById(R.id.share_wx_session_layout);
        wxsessionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is decoded on every tap and used as the share image; the listener shows
                // a success toast on completion and a failure toast on cancel, while an error
                // shows nothing.
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(bm);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                // The platform is taken from WechatMoments.NAME; the URL carries the invite code
                // read at tap time, not when the sheet opened.
                Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                    }

                    @Override
                    public void onComplete(Platform platform, int i, HashMap hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weixin.share(sp);
            }
        });

        // Same parameters as the entry above, sent through the platform named by Wechat.NAME.
        LinearLayout wxLayout = (LinearLayout) dailogLayout.findViewById(R.id.share_wx_timeline_layout);
        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(bm);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                    }

                    @Override
                    public void onComplete(Platform platform, int i, HashMap hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weixin.share(sp);
            }
        });

        // Same parameters again, sent to QZone; only the platform lookup differs between the five
        // entries.
        LinearLayout qzoneLayout = (LinearLayout) dailogLayout.findViewById(R.id.share_qzone_layout);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(bm);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                    }

                    @Override
                    public void onComplete(Platform platform, int i, HashMap hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qzone.share(sp);
            }
        });

        // Same parameters, sent through the QQ platform.
        LinearLayout qqLayout = (LinearLayout) dailogLayout.findViewById(R.id.share_qfriend_layout);
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(bm);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                    }

                    @Override
                    public void onComplete(Platform platform, int i, HashMap hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qq.share(sp);
            }
        });

        // Same parameters, sent through SinaWeibo; the listener handles cancel and complete as the
        // other entries do.
        LinearLayout wbLayout = (LinearLayout) dailogLayout.findViewById(R.id.share_weibo_layout);
        wbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(bm);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
                sina.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                    }

                    @Override
                    public void onComplete(Platform platform, int i, HashMap hashMap) {
                        CommonUtil.showToast(mActivity, "分享成功！");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                sina.share(sp);
            }
        });

        // Closes the sheet without sharing; the sheet is also cancelable by touching outside it or
        // by back, as set above.
        TextView cancleButton = (TextView) dailogLayout.findViewById(R.id.share_cancel_textview);
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adialog.dismiss();
            }
        });
    }

}
