/*
 * Hosts the app's three bottom tabs (home, brand, my) as fragments in one frame, switching by
 * hiding and showing them, and sends the "my" tab and several destinations through login first. On
 * creation it checks for an app update through the Baidu auto-update SDK and routes a JPush
 * payload found in the launching intent by its numeric "type". While the activity lives, a local
 * broadcast receiver turns the same payload types into confirm dialogs. On every resume the
 * clipboard is scanned for a bracketed keyword and 8+ character alphanumeric codes; the codes go
 * to a lookup request whose first hit is shown in a dialog. Login-gated paths start LoginActivity
 * for a result, and onActivityResult resumes the intended destination by request code.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRAlertCallback;
import com.mitavik.taotaozhuan.Common.HR.HRAlertDialog;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Fragment.BrandFragment;
import com.mitavik.taotaozhuan.Fragment.HomeFragment;
import com.mitavik.taotaozhuan.Fragment.MyFragment;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Static, so other classes can read it without an instance; onResume sets it true and onPause
     * sets it false, so it is true only between those two callbacks.
     */
    public static boolean isForeground = false;
    /**
     * Action that MessageReceiver matches before reading the payload; a sender must use exactly
     * this string and put the JSON payload under KEY_EXTRAS, or the broadcast is ignored.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.feixinph.news.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_MESSAGE = "message";
    /**
     * Extra key under which MessageReceiver expects the push payload as a JSON string.
     */
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_TITLE = "title";

    private Handler handler = new Handler();

    private FragmentManager fragmentManager;
    /**
     * The three fragments are created once in init and kept for the activity's life; onClick uses
     * isAdded on these same instances to choose between adding and showing, so replacing an
     * instance would leave the old one in the frame.
     */
    private HomeFragment homeFragment;
    private BrandFragment brandFragment;
    private MyFragment myFragment;

    /**
     * Set to this in onCreate so anonymous callbacks can pass the activity as a Context, where a
     * bare this would refer to the inner class.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * Public because home() and onActivityResult hand these layouts to onClick, and onClick reads
     * each layout's selected state to ignore a tap on the tab already showing.
     */
    public LinearLayout homeLayout;
    private ImageView homeButton;
    private TextView homeTextView;

    public LinearLayout brandLayout;
    private ImageView brandButton;
    private TextView brandTextView;

    public LinearLayout myLayout;
    private ImageView myButton;
    private TextView myTextView;

    /**
     * Request codes for startActivityForResult on LoginActivity; each names the screen
     * onActivityResult opens once login returns RESULT_OK.
     */
    private static final int INTENT_LOGIN_INVITE = 1;
    private static final int INTENT_LOGIN_CHALLENGE = 2;
    private static final int INTENT_LOGIN_BANK = 3;
    private static final int INTENT_LOGIN_SHOW = 4;
    private static final int INTENT_LOGIN_SHOW_FREE = 5;
    private static final int INTENT_LOGIN_MY = 6;

    private static final int OVERLAY_PERMISSION = 0;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast, because the current time is far more than 2000 ms past 0.
     */
    private long exitTime = 0;

    /**
     * Kept in a field so onDestroy unregisters the same instance that registerMessageReceiver
     * registered.
     */
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.activity_main);

        mActivity = this;

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        // Overwrites the stored alias with the current JPush registration ID on every creation.
        sharedPreferencesUtil.setAlias(JPushInterface.getRegistrationID(getApplicationContext()));
        CommonUtil.HRLog("AA=="+sharedPreferencesUtil.getAlias());
        ttzApplication = TtzApplication.getInstance();

        // Must run before any tab click or intent routing below, because it creates the fragments
        // and binds the tab views that onClick uses.
        init();

        Intent intent = getIntent();

        // getIntExtra defaults to 0 when "isAd" is missing, so only a launch that explicitly
        // passes 1 opens WebActivity with the saved launch URL; the update check and push routing
        // below still run afterwards.
        if(intent.getIntExtra("isAd", 0) == 1) {
            SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
            Intent webIntent = new Intent(mActivity, WebActivity.class);
            webIntent.putExtra("url", sharedPreferencesUtil.getLaunchUrl());
            startActivity(webIntent);
        }

        // The callback picks a dialog by which objects are present: info with no infoForInstall
        // means a newer version exists but is not downloaded yet, so confirming downloads and then
        // installs it; both present means a downloaded package can be installed at once; a null
        // info shows nothing.
        BDAutoUpdateSDK.cpUpdateCheck(mActivity, new CPCheckUpdateCallback() {

            @Override
            public void onCheckUpdateCallback(final AppUpdateInfo info,
                                              final AppUpdateInfoForInstall infoForInstall) {
                if (info != null && infoForInstall == null) {
                    HRAlertDialog hrAlertDialog = new HRAlertDialog();
                    hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                        @Override
                        public void alertConfirm() {
                            // Only download completion does anything; start, stop, failure and
                            // progress are ignored, so a failed download ends without any message
                            // to the user.
                            BDAutoUpdateSDK.cpUpdateDownload(mActivity, info, new CPUpdateDownloadCallback() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onDownloadComplete(String apkPath) {
                                    BDAutoUpdateSDK.cpUpdateInstall(mActivity, apkPath);
                                }

                                @Override
                                public void onStop() {
                                }

                                @Override
                                public void onFail(Throwable error, String content) {
                                }

                                @Override
                                public void onPercent(int percent, long rcvLen, long fileSize) {

                                }
                            });
                        }

                        @Override
                        public void alertCancel() {

                        }
                    });
                    // The change log's <br> tags become newlines so the plain-text dialog shows
                    // line breaks; the confirm button carries the package size, e.g. 5,242,880
                    // bytes gives "更新 5.0M" through getFormatSize.
                    String changeLog = info.getAppChangeLog().replace("<br>", "\n");
                    hrAlertDialog.show(mActivity, "发现新版本 V"+info.getAppVersionName(), changeLog, "取消", "更新 "+getFormatSize(info.getAppSize()));
                } else if(info != null && infoForInstall != null) {
                    HRAlertDialog hrAlertDialog = new HRAlertDialog();
                    hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                        @Override
                        public void alertConfirm() {
                            // Installs from the path the SDK reports for the already downloaded
                            // package, with no new download.
                            BDAutoUpdateSDK.cpUpdateInstall(mActivity, infoForInstall.getInstallPath());
                        }

                        @Override
                        public void alertCancel() {

                        }
                    });
                    String changeLog = info.getAppChangeLog().replace("<br>", "\n");
                    hrAlertDialog.show(mActivity, "发现新版本 V"+info.getAppVersionName(), changeLog, "取消", "安装");
                }
            }
        }, false);

        // Registered in onCreate and unregistered in onDestroy, so push broadcasts reach this
        // activity while it is in the background too, not only while isForeground is true.
        registerMessageReceiver();
        if(intent != null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // The push payload arrives as a JSON string under "cn.jpush.android.EXTRA"; if it
                // is missing or not valid JSON, the JSONObject constructor throws, the catch below
                // prints it, and no screen is opened.
                String data = extras.getString("cn.jpush.android.EXTRA");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if(jsonObject instanceof JSONObject) {
                        // optInt gives 0 when "type" is absent, which matches no branch. Types 2,
                        // 3, 4 and 8 open their screen directly, while 6, 7, 10 and 11 first check
                        // for a logged-in user.
                        int type = jsonObject.optInt("type");
                        //商品
                        if(type == 2) {
                            String regimentation = jsonObject.optString("regimentation");
                            String itemId = jsonObject.optString("item_id");
                            // The goods screen needs the full item, so this starts an asynchronous
                            // detail request; GoodsInfoActivity opens only when that request
                            // succeeds.
                            getGoodsInfo(itemId, regimentation);
                        }
                        //活动
                        else if(type == 3) {
                            String title = jsonObject.optString("title");
                            // optInt yields 0 for a missing activity_id, and that 0 is still
                            // passed on to ActivityActivity.
                            int activityId = jsonObject.optInt("activity_id");
                            Intent activityIntent = new Intent(mActivity, ActivityActivity.class);
                            activityIntent.putExtra("activityId", activityId);
                            activityIntent.putExtra("title", title);
                            startActivity(activityIntent);
                        }
                        //web
                        else if(type == 4) {
                            String title = jsonObject.optString("title");
                            String url = jsonObject.optString("url");
                            Intent webIntent = new Intent(mActivity, WebActivity.class);
                            webIntent.putExtra("url", url);
                            webIntent.putExtra("title", title);
                            startActivity(webIntent);
                        }
                        //跳转到我的淘闯关
                        else if(type == 6) {
                            // A uid of 0 means no user is logged in. LoginActivity is started with
                            // INTENT_LOGIN_CHALLENGE so that onActivityResult opens
                            // ChallengeActivity after a successful login; the same pattern repeats
                            // for types 7, 10 and 11 with their own request codes.
                            if(ttzApplication.getUserInfo().getUid() == 0) {
                                intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_CHALLENGE);
                                return;
                            } else {
                                intent = new Intent(mActivity, ChallengeActivity.class);
                                startActivity(intent);
                            }
                        }
                        //跳转到我的淘金币
                        else if(type == 7) {
                            if(ttzApplication.getUserInfo().getUid() == 0) {
                                intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_BANK);
                                return;
                            } else {
                                intent = new Intent(mActivity, BankActivity.class);
                                startActivity(intent);
                            }
                        }
                        //跳转到"搜索赚"页面
                        else if(type == 8) {
                            intent = new Intent(mActivity, AdActivity.class);
                            startActivity(intent);
                        }
                        //跳转到"秀出去"页面
                        else if(type == 10) {
                            if(ttzApplication.getUserInfo().getUid() == 0) {
                                intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_SHOW);
                                return;
                            } else {
                                intent = new Intent(mActivity, ShowActivity.class);
                                startActivity(intent);
                            }
                        }
                        //跳转到"免费赚"页面
                        else if(type == 11) {
                            if(ttzApplication.getUserInfo().getUid() == 0) {
                                intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_SHOW_FREE);
                                return;
                            } else {
                                intent = new Intent(mActivity, ShowFreeActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out of login, drops the
        // pending destination completely.
        if(resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case INTENT_LOGIN_INVITE: {
                Intent inviteIntent = new Intent(mActivity, InviteActivity.class);
                startActivity(inviteIntent);
                break;
            }
            case INTENT_LOGIN_CHALLENGE: {
                Intent challengeIntent = new Intent(mActivity, ChallengeActivity.class);
                startActivity(challengeIntent);
                break;
            }
            case INTENT_LOGIN_BANK: {
                Intent bankIntent = new Intent(mActivity, BankActivity.class);
                startActivity(bankIntent);
                break;
            }
            case INTENT_LOGIN_SHOW: {
                Intent showIntent = new Intent(mActivity, ShowActivity.class);
                startActivity(showIntent);
                break;
            }
            case INTENT_LOGIN_SHOW_FREE: {
                Intent showFreeIntent = new Intent(mActivity, ShowFreeActivity.class);
                startActivity(showFreeIntent);
                break;
            }
            case INTENT_LOGIN_MY: {
                // Retries the tab switch. onClick checks the uid again, so it shows the "my"
                // fragment only if the user info now has a non-zero uid, and otherwise starts
                // LoginActivity once more.
                onClick(myLayout);
                break;
            }
            default:{
                break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called once from onCreate. A local broadcast stays inside this process, and the receiver is
     * stored in the field so onDestroy can remove it.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clipboard is read on every resume, so unchanged clipboard text triggers a new lookup
        // each time the user returns here until a dialog button clears it.
        isForeground = true;
        try {
            //粘贴板取内容
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // 通过ClipboardManager来判断剪切板是否存在内容
            if (clipboard.hasPrimaryClip()) {
                // 获得剪切板的数据
                CharSequence dataString = clipboard.getPrimaryClip().getItemAt(0).getText();

                // If the clip holds no text, getText returns null and the length call throws; the
                // outer catch then skips the whole scan.
                if (dataString.length() > 0) {
                    //关键字
                    keywd = "";
                    String regEx = "【(.*)】";
                    Pattern pat = Pattern.compile(regEx);
                    Matcher mat = pat.matcher(clipboard.getPrimaryClip().getItemAt(0).getText());
                    while (mat.find()) {
                        keywd = mat.group(1);
                    }

                    //口令
                    tpwd = "";
                    String regEx2 = "[A-Za-z0-9]{8,}";
                    Pattern pat2 = Pattern.compile(regEx2);
                    Matcher mat2 = pat2.matcher(clipboard.getPrimaryClip().getItemAt(0).getText());
                    while (mat2.find()) {
                        if(tpwd.length() == 0) {
                            tpwd = mat2.group();
                        } else {
                            tpwd = tpwd+"_"+mat2.group();
                        }
                    }
                    // Only a found code starts the request; a bracketed keyword on its own
                    // triggers nothing, and it is used only later as the text of the not-found
                    // dialog.
                    if (tpwd.length() > 0) {
                        getPreciseFromServer();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * 初始化
     */
    private void init() {
        homeFragment = new HomeFragment();
        brandFragment = new BrandFragment();
        myFragment = new MyFragment();

        homeLayout = (LinearLayout) mActivity.findViewById(R.id.tab_home_layout);
        homeButton = (ImageView) mActivity.findViewById(R.id.tab_home_button);
        homeTextView = (TextView) mActivity.findViewById(R.id.tab_home_textview);

        brandLayout = (LinearLayout) mActivity.findViewById(R.id.tab_brand_layout);
        brandButton = (ImageView) mActivity.findViewById(R.id.tab_brand_button);
        brandTextView = (TextView) mActivity.findViewById(R.id.tab_brand_textview);

        myLayout = (LinearLayout) mActivity.findViewById(R.id.tab_my_layout);
        myButton = (ImageView) mActivity.findViewById(R.id.tab_my_button);
        myTextView = (TextView) mActivity.findViewById(R.id.tab_my_textview);

        // Only the home icon and label are marked selected here, not homeLayout itself, so the
        // first tap on the home tab still passes onClick's guard; that branch only re-shows the
        // fragment already visible.
        homeButton.setSelected(true);
        homeTextView.setSelected(true);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the home fragment is added at startup. The brand and my fragments are added on
        // their first visit in onClick, under the tags "two" and "five".
        fragmentTransaction.add(R.id.main_frame, homeFragment, "home");
        fragmentTransaction.commitAllowingStateLoss();

        homeLayout.setOnClickListener(this);
        brandLayout.setOnClickListener(this);
        myLayout.setOnClickListener(this);

    }

    /**
     * Entry point for other code to return to the home tab; going through onClick keeps the
     * fragment visibility and all nine selected flags consistent.
     */
    public void home() {
        onClick(homeLayout);
    }

    @Override
    public void onClick(View v) {
        // The clicked layout's own selected flag marks the current tab, so tapping it again
        // returns before any transaction is built; each branch below sets all three layouts to
        // keep this true.
        if(v.isSelected()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.tab_home_layout: {

                // Hiding and showing instead of replacing keeps each fragment and its views alive,
                // so a tab shows its previous state when the user returns to it.
                if(brandFragment.isAdded()) {
                    transaction.hide(brandFragment);
                }
                if(myFragment.isAdded()) {
                    transaction.hide(myFragment);
                }

                transaction.show(homeFragment);
                transaction.commit();

                homeLayout.setSelected(true);
                brandLayout.setSelected(false);
                myLayout.setSelected(false);
                homeButton.setSelected(true);
                brandButton.setSelected(false);
                myButton.setSelected(false);
                homeTextView.setSelected(true);
                brandTextView.setSelected(false);
                myTextView.setSelected(false);
                break;
            }
            case R.id.tab_brand_layout: {
                if(homeFragment.isAdded()) {
                    transaction.hide(homeFragment);
                }
                if(myFragment.isAdded()) {
                    transaction.hide(myFragment);
                }
                if(brandFragment.isAdded()) {
                    transaction.show(brandFragment);
                } else {
                    transaction.add(R.id.main_frame, brandFragment, "two");
                    transaction.show(brandFragment);
                }
                transaction.commit();

                homeLayout.setSelected(false);
                brandLayout.setSelected(true);
                myLayout.setSelected(false);
                homeButton.setSelected(false);
                brandButton.setSelected(true);
                myButton.setSelected(false);
                homeTextView.setSelected(false);
                brandTextView.setSelected(true);
                myTextView.setSelected(false);
                break;
            }

            case R.id.tab_my_layout: {
                // The login check comes before any change. In that path the transaction that was
                // begun is never committed, and the previous tab stays selected.
                if(ttzApplication.getUserInfo().getUid() == 0) {
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_MY);
                    return;
                }
                if(homeFragment.isAdded()) {
                    transaction.hide(homeFragment);
                }
                if(brandFragment.isAdded()) {
                    transaction.hide(brandFragment);
                }

                if(myFragment.isAdded()) {
                    transaction.show(myFragment);
                } else {
                    transaction.add(R.id.main_frame, myFragment, "five");
                    transaction.show(myFragment);
                }
                transaction.commit();

                homeLayout.setSelected(false);
                brandLayout.setSelected(false);
                myLayout.setSelected(true);
                homeButton.setSelected(false);
                brandButton.setSelected(false);
                myButton.setSelected(true);
                homeTextView.setSelected(false);
                brandTextView.setSelected(false);
                myTextView.setSelected(true);

                break;
            }
        }

    }

    /**
     * Divides by 1024 step by step and returns at the first unit where the value is at least 1. K
     * and M keep one decimal, GB and TB keep two, and all round half up: 1536 bytes gives "1.5K",
     * and 3,221,225,472 bytes gives "3.00GB". Anything under 1024 bytes returns "0.0K".
     */
    public  static String getFormatSize(double bytes) {
        double kiloByte = bytes/1024;
        if(kiloByte < 1) {
            return "0.0K";
        }

        double megaByte = kiloByte/1024;
        if(megaByte < 1) {
            // Building the BigDecimal from Double.toString makes the rounding act on the double's
            // short decimal text, not on its full binary expansion.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(1, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "K";
        }

        double gigaByte = megaByte/1024;
        if(gigaByte < 1) {
            BigDecimal result2  = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(1, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "M";
        }

        double teraBytes = gigaByte/1024;
        if(teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the default handling, because super is skipped for this key; exit()
        // alone decides whether the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // Two presses within 2000 ms finish the activity. A second press 1500 ms after the toast
        // finishes it, while one 2500 ms later shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次离开淘淘赚", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }

    }

    /**
     * keywd and tpwd are filled by the clipboard scan in onResume. goodsInfo is set by the lookup
     * callback and read by showFindTips and its buy button. findAdialog holds the single lookup
     * dialog, so a new one can dismiss the old.
     */
    String keywd;
    String tpwd;
    GoodsInfo goodsInfo;
    AlertDialog findAdialog;
    //复制内容查询口令
    public void getPreciseFromServer() {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(tpwd, "tpwd", 10000);
        AsyncHttpClient client = new AsyncHttpClient();

        if(ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        client.get("https://api.shop.example/v3/product/precise", httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Follows result, then the data array, turning each element into a GoodsInfo. The
                // goodsInfo declared inside the loop is a local; the field is assigned only from
                // the list's first element below.
                ArrayList<Object> arrayList = new ArrayList<Object>();
                CommonUtil.HRLog(response.toString());
                // A non-zero errno leaves the list empty. If parsing throws partway through the
                // array, the items parsed before the failure stay in the list, so the first hit
                // can still be shown.
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof JSONObject) {
                            JSONArray array = new JSONArray(jsonObject.optString("data"));
                            if(array instanceof JSONArray) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject1 = new JSONObject(array.optString(i));
                                    if(jsonObject1 instanceof JSONObject) {
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(jsonObject1);
                                        arrayList.add(goodsInfo);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(arrayList.size() > 0) {
                    goodsInfo = (GoodsInfo)arrayList.get(0);
                    showFindTips();
                } else {
                    // With no hit, the not-found dialog appears only if a bracketed keyword was
                    // also found; otherwise nothing is shown.
                    if(keywd.length() > 0) {
                        showNoFindTips();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure shows nothing and leaves the clipboard unchanged, so the next resume
                // tries the same codes again.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

    /**
     * Replaces any dialog still showing, so at most one lookup dialog is visible. It cannot be
     * cancelled, so only its own buttons close it.
     */
    public void showFindTips() {
        if(findAdialog != null && findAdialog.isShowing()) {
            findAdialog.dismiss();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        View view = layoutInflater.inflate(R.layout.dialog_find, null);
        findAdialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        findAdialog.setView(view);
        findAdialog.setCancelable(false);
        findAdialog.show();

        ImageView closeImageView = (ImageView) view.findViewById(R.id.dialog_find_close);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAdialog.dismiss();
                //清空粘贴板
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Clearing the clipboard stops the next onResume from finding the same codes and
                // showing this dialog again.
                clipboard.setText("");
            }
        });

        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_find_thumb_imageview);
        TextView dialogFindTitleText = (TextView) view.findViewById(R.id.dialog_find_title_textview);
        TextView dialogFindFanText = (TextView) view.findViewById(R.id.dialog_find_fan_textview);
        TextView dialogFindPriceText = (TextView) view.findViewById(R.id.dialog_find_price_textview);
        TextView dialogFindQnameText = (TextView) view.findViewById(R.id.dialog_find_qname_textview);
        TextView dialogFindQpriceText = (TextView) view.findViewById(R.id.dialog_find_qprice_textview);
        ImageView dialogFindChannelImg = (ImageView) view.findViewById(R.id.dialog_find_channel_imageview);
        LinearLayout dialogFindBuyLayout = (LinearLayout) view.findViewById(R.id.dialog_find_buy_layout);
        LinearLayout dialogFindMoreLayout = (LinearLayout) view.findViewById(R.id.dialog_find_more_layout);

        dialogFindBuyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAdialog.dismiss();
                //清空粘贴板
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText("");

                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // This button does not clear the clipboard, so coming back from SearchActivity repeats the
        // lookup and shows the dialog again.
        dialogFindMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAdialog.dismiss();
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            }
        });

        // The view has only just been shown and may not be measured yet. A width of 0 falls back
        // to 300 dp in pixels, e.g. 600 px at density 2.0; otherwise the height matches the width,
        // making the thumbnail square.
        int thumbWidth = imageView.getWidth();
        int thumbHeight = 0;
        if(thumbWidth == 0) {
            thumbHeight = (int) (300*getResources().getDisplayMetrics().density);
        } else {
            thumbHeight = thumbWidth;
        }

        ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();
        imageViewLayoutParams.height = thumbHeight;
        imageView.setLayoutParams(imageViewLayoutParams);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(goodsInfo.getThumb(), imageView);

        dialogFindTitleText.setText("      "+goodsInfo.getTitle());
        dialogFindQnameText.setText(goodsInfo.getQname()+"券");
        dialogFindPriceText.setText("¥"+goodsInfo.getPrice());
        // setPaintFlags replaces all flags, so anti-aliasing is set together with the
        // strike-through on the original price.
        dialogFindPriceText.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        dialogFindFanText.setText("¥" + goodsInfo.getRebate());
        dialogFindQpriceText.setText(goodsInfo.getQprice());
        // Channel values 1, 2 and 3 choose an icon; any other value leaves the image view as the
        // layout defines it.
        switch (goodsInfo.getChannel()) {
            case 1:
                dialogFindChannelImg.setImageResource(R.drawable.tb_icon);
                break;
            case 2:
                dialogFindChannelImg.setImageResource(R.drawable.tmall_icon);
                break;
            case 3:
                dialogFindChannelImg.setImageResource(R.drawable.jd_icon);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same findAdialog slot as showFindTips, so whichever dialog was showing is dismissed
     * first. It shows the bracketed keyword, and only its close button clears the clipboard.
     */
    public void showNoFindTips() {
        if(findAdialog != null && findAdialog.isShowing()) {
            findAdialog.dismiss();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        View view = layoutInflater.inflate(R.layout.dialog_no_find, null);
        findAdialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        findAdialog.setView(view);
        findAdialog.setCancelable(false);
        findAdialog.show();

        ImageView closeImageView = (ImageView) view.findViewById(R.id.dialog_find_close);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAdialog.dismiss();
                //清空粘贴板
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText("");
            }
        });

        TextView dialogFindTitleText = (TextView) view.findViewById(R.id.dialog_find_title_textview);
        dialogFindTitleText.setText(keywd);

        LinearLayout dialogFindBuyLayout = (LinearLayout) view.findViewById(R.id.dialog_find_buy_layout);
        // Going to SearchActivity leaves the clipboard as it is, so the same lookup runs again on
        // return.
        dialogFindBuyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAdialog.dismiss();
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * An inner, non-static class so its callbacks can reach the activity's fields and start
     * activities. It handles the same payload types as the launch routing in onCreate, but first
     * asks for confirmation with the payload's title and content.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts with any other action are ignored. A missing or malformed payload is
                // caught by the inner catch, and the outer catch covers anything thrown before
                // parsing.
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    try {
                        JSONObject jsonObject = new JSONObject(extras);
                        if(jsonObject instanceof JSONObject) {
                            final int type = jsonObject.optInt("type");
                            //商品
                            if(type == 2) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                final String productId = jsonObject.optString("item_id");
                                final String regimentation = jsonObject.optString("regimentation");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        // The detail request starts only when the user confirms; a
                                        // cancel does nothing.
                                        getGoodsInfo(productId, regimentation);
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //活动
                            else if(type == 3) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                final int activityId = jsonObject.optInt("activity_id");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        Intent intent = new Intent(mActivity, ActivityActivity.class);
                                        intent.putExtra("activityId", activityId);
                                        intent.putExtra("title", title);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //web
                            else if(type == 4) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                final String url = jsonObject.optString("url");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        Intent intent = new Intent(mActivity, WebActivity.class);
                                        intent.putExtra("url", url);
                                        intent.putExtra("title", title);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //跳转到我的淘闯关
                            else if(type == 6) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        // The login check runs when the user confirms, not when
                                        // the broadcast arrives, so a login made between those
                                        // moments is taken into account.
                                        if(ttzApplication.getUserInfo().getUid() == 0) {
                                            Intent intent = new Intent(mActivity, LoginActivity.class);
                                            startActivityForResult(intent, INTENT_LOGIN_CHALLENGE);
                                        } else {
                                            Intent intent = new Intent(mActivity, ChallengeActivity.class);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //跳转到我的淘金币
                            else if(type == 7) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        if(ttzApplication.getUserInfo().getUid() == 0) {
                                            Intent intent = new Intent(mActivity, LoginActivity.class);
                                            startActivityForResult(intent, INTENT_LOGIN_BANK);
                                        } else {
                                            Intent intent = new Intent(mActivity, BankActivity.class);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //跳转到"搜索赚"页面
                            else if(type == 8) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        Intent intent = new Intent(mActivity, AdActivity.class);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //跳转到"秀出去"页面
                            else if(type == 10) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        if(ttzApplication.getUserInfo().getUid() == 0) {
                                            Intent intent = new Intent(mActivity, LoginActivity.class);
                                            startActivityForResult(intent, INTENT_LOGIN_SHOW);
                                        } else {
                                            Intent intent = new Intent(mActivity, ShowActivity.class);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                            //跳转到"免费赚"页面
                            else if(type == 11) {
                                final String title = jsonObject.optString("title");
                                final String content = jsonObject.optString("content");
                                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                                hrAlertDialog.setAlertCallback(new HRAlertCallback() {

                                    @Override
                                    public void alertConfirm() {
                                        if(ttzApplication.getUserInfo().getUid() == 0) {
                                            Intent intent = new Intent(mActivity, LoginActivity.class);
                                            startActivityForResult(intent, INTENT_LOGIN_SHOW_FREE);
                                        } else {
                                            Intent intent = new Intent(mActivity, ShowFreeActivity.class);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void alertCancel() {

                                    }
                                });
                                hrAlertDialog.show(mActivity, title, content, "取消", "前往查看");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the launch routing and from the receiver's confirm button. A progress dialog
     * covers the request and is dismissed on success and on both failure paths; a non-zero errno
     * or a parse failure closes it and opens nothing.
     */
    private void getGoodsInfo(String productId, String regimentation) {
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(regimentation, "regimentation", 0);
        httpRequest.setHttpReq(productId, "id", 10000);
        AsyncHttpClient client = new AsyncHttpClient();

        if(ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        client.get("https://api.shop.example/v3/product/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof JSONObject) {
                            // Unlike the lookup request, this response's data is a single object,
                            // not an array.
                            JSONObject jsonObject1 = new JSONObject(jsonObject.optString("data"));
                            if(jsonObject1 instanceof JSONObject) {
                                GoodsInfo goodsInfo = new GoodsInfo();
                                goodsInfo.setParseResponse(jsonObject1);
                                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("goodsInfo", goodsInfo);
                                intent.putExtras(bundle);
                                startActivity(intent);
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
                // Failures whose body is not JSON are sent to the JSON overload, so the progress
                // dialog is dismissed for those too.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

}
