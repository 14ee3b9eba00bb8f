/*
 * Drives a settings screen: it shows the version name, the cache size, the avatar and the push
 * switch, and routes every tap through onClick. Login state is read from the UserInfo held by
 * TtzApplication, where uid 0 means no one is signed in. Actions that need a user first start
 * LoginActivity for a result, and onActivityResult refreshes the views and then resumes the action
 * matching the request code. Logout and the push toggle send requests through AsyncHttpClient,
 * replace the shared UserInfo and the stored user string, and then redraw through initData and
 * initLoginState. Static helpers add up the cache folders and format byte counts.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.AboutActivity;
import com.mitavik.taotaozhuan.Activity.Login.AgreementActivity;
import com.mitavik.taotaozhuan.Activity.Login.FeedbackActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRAlertCallback;
import com.mitavik.taotaozhuan.Common.HR.HRAlertDialog;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener, so the ten rows and buttons registered in init all arrive in one
 * onClick switch keyed by view id.
 */
public class SetActivity extends Activity implements View.OnClickListener
{
    /**
     * Set to this in onCreate before init runs, and used as the Context for views, dialogs,
     * requests and the anonymous callbacks.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private SelectableRoundedImageView avatarImageView;
    private LinearLayout myinfoButton;
    private LinearLayout pushButton;
    private ImageView swithImageView;
    private LinearLayout commentButton;
    private LinearLayout inviteButton;
    private LinearLayout updateButton;
    private TextView versionTextView;
    private LinearLayout cleanButton;
    private TextView cleanTextView;
    private LinearLayout feedbackButton;
    private LinearLayout aboutButton;
    private LinearLayout agreementButton;
    private Button loginButton;

    /**
     * Request codes passed with LoginActivity; onActivityResult switches on them to continue the
     * tapped action once login succeeds, and INTENT_LOGIN_INIT only refreshes the screen.
     */
    private static final int INTENT_LOGIN_INFO = 1;
    private static final int INTENT_LOGIN_PUSH = 2;
    private static final int INTENT_LOGIN_INVITE = 3;
    private static final int INTENT_LOGIN_INIT = 4;

    //create
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        // mActivity must be assigned before init, because init and every helper it calls read it.
        mActivity = this;

        init();
    }

    //返回
    public void backOnClick(View v)
    {
        finish();
    }

    //init
    private void init()
    {
        // Order matters here: views are looked up first, then the version is shown and listeners
        // are registered, and only then do initData and initLoginState write into those views.
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        avatarImageView = (SelectableRoundedImageView)findViewById(R.id.set_avatar_imageview);
        myinfoButton = (LinearLayout)findViewById(R.id.set_info_button);
        pushButton = (LinearLayout)findViewById(R.id.set_push_button);
        swithImageView = (ImageView)findViewById(R.id.set_swith_imageview);
        commentButton = (LinearLayout)findViewById(R.id.set_comment_button);
        inviteButton = (LinearLayout)findViewById(R.id.set_invite_button);
        updateButton = (LinearLayout)findViewById(R.id.set_update_button);
        versionTextView = (TextView)findViewById(R.id.set_version_textview);
        cleanButton = (LinearLayout)findViewById(R.id.set_clean_button);
        cleanTextView = (TextView)findViewById(R.id.set_clean_textview);
        feedbackButton = (LinearLayout)findViewById(R.id.set_feedback_button);
        aboutButton = (LinearLayout)findViewById(R.id.set_about_button);
        agreementButton = (LinearLayout)findViewById(R.id.set_agreement_button);
        loginButton = (Button)findViewById(R.id.set_login_button);

        //检测版本号
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try
        {
            // Flags 0 is enough because only versionName is read; if the lookup throws, the
            // version label keeps whatever text the layout gave it.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            versionTextView.setText(versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // The avatar view is not registered, so taps on it do nothing; edits to the profile go
        // through myinfoButton.
        myinfoButton.setOnClickListener(this);
        pushButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        agreementButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // initData fills the cache label, avatar and switch, and initLoginState sets the button
        // text; both branch on uid, so they are run together again after every change of user.
        initData();
        initLoginState();
    }

    /**
     * Rebuilds the parts of the screen that depend on the cache or the user; it is called again
     * after a cache clean, a successful login result, a logout and a push update.
     */
    private void initData()
    {
        try
        {
            // getTotalCacheSize declares throws Exception, so a failure here leaves the previous
            // label text in place instead of breaking the rest of the refresh.
            String cache = getTotalCacheSize(mActivity);

            cleanTextView.setText(cache);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // With no user, fixed placeholders are shown and no image request is made; the switch
        // always reads off.
        if (ttzApplication.getUserInfo().getUid() == 0)
        {
            avatarImageView.setImageResource(R.drawable.avatar_female);
            swithImageView.setImageResource(R.drawable.switch_off);
        }
        else
        {
            // Sex 1 selects the male placeholder and any other value the female one; the chosen
            // drawable serves as the loading, empty-URI and failure image, so the view is never
            // blank.
            int avatarId = R.drawable.avatar_female;
            if (ttzApplication.getUserInfo().getSex() == 1)
            { avatarId = R.drawable.avatar_male; }

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(avatarId);
            builder.showImageForEmptyUri(avatarId);
            builder.showImageOnFail(avatarId);
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            // EXACTLY_STRETCHED scales the bitmap to the view size, RGB_565 stores 2 bytes per
            // pixel instead of the 4 of ARGB_8888, and a fade of 0 ms shows the image at once.
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(0);
            builder.resetViewBeforeLoading(true);
            builder.displayer(new FadeInBitmapDisplayer(0));
            ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView, builder.build());

            // isPush 2 means notifications are on and any other value is drawn as off; putPush
            // sends the same codes, 2 for on and 1 for off.
            if (ttzApplication.getUserInfo().getIsPush() == 2)
            { swithImageView.setImageResource(R.drawable.switch_open); }
            else
            { swithImageView.setImageResource(R.drawable.switch_off); }
        }
    }

    /**
     * Sets the button label from uid alone, and the same uid test in onClick decides whether a tap
     * logs in or logs out.
     */
    private void initLoginState()
    {
        if (ttzApplication.getUserInfo().getUid() == 0)
        { loginButton.setText(R.string.button_login); }
        else
        { loginButton.setText(R.string.button_logout); }
    }

    //click
    @Override
    public void onClick(View view)
    {
        // Each case either opens a screen, runs an SDK call or sends a request; cases needing a
        // user check uid first and fall back to LoginActivity with their own request code.
        switch (view.getId())
        {
            case R.id.set_clean_button:
            {
                // Both image caches are emptied, and initData then runs again so the label is
                // recomputed from the folders as they now stand.
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
                this.initData();

                break;
            }
            case R.id.set_comment_button:
            {
                // If the market package is installed, this app's detail page opens inside it;
                // otherwise a dialog offers to open a web page in a browser, and declining only
                // dismisses the dialog.
                if(isAvilible(mActivity,"com.tencent.android.qqdownloader"))
                {
                    launchAppDetail("com.mitavik.taotaozhuan","com.tencent.android.qqdownloader");
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);//创建对话框构建器
                    builder.setTitle("提示").setMessage("您没有安装应用宝,是否安装应用宝?");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Uri uri = Uri.parse("http://sj.qq.com/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            SetActivity.this.startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("否", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create().show();
                }

                break;
            }
            case R.id.set_feedback_button:
            {
                startActivity(new Intent(mActivity, FeedbackActivity.class));
                break;
            }
            case R.id.set_about_button:
            {
                startActivity(new Intent(mActivity, AboutActivity.class));
                break;
            }
            case R.id.set_agreement_button:
            {
                startActivity(new Intent(mActivity, AgreementActivity.class));
                break;
            }
            case R.id.set_update_button:
            {
                // The callback covers three cases: no info means no newer version; info without
                // install means a newer package not yet downloaded; info with install means a
                // package already downloaded and ready to install.
                BDAutoUpdateSDK.cpUpdateCheck(mActivity, new CPCheckUpdateCallback()
                {
                    @Override
                    public void onCheckUpdateCallback(final AppUpdateInfo info, final AppUpdateInfoForInstall install)
                    {
                        if (info == null)
                        {
                            CommonUtil.showToast(mActivity, "当前版本已经是最新！");
                        }
                        else if (info != null && install == null)
                        {
                            HRAlertDialog dialog = new HRAlertDialog();
                            dialog.setAlertCallback(new HRAlertCallback()
                            {
                                @Override
                                public void alertConfirm()
                                {
                                    BDAutoUpdateSDK.cpUpdateDownload(mActivity, info, new CPUpdateDownloadCallback()
                                    {
                                        @Override
                                        public void onDownloadComplete(String s)
                                        {
                                            BDAutoUpdateSDK.cpUpdateInstall(mActivity, s);
                                        }

                                        @Override
                                        public void onPercent(int i, long l, long l1)
                                        {

                                        }

                                        @Override
                                        public void onFail(Throwable throwable, String s)
                                        {

                                        }

                                        @Override
                                        public void onStart()
                                        {

                                        }

                                        @Override
                                        public void onStop()
                                        {

                                        }

                                    });
                                }

                                @Override
                                public void alertCancel()
                                {

                                }

                            });
                            // The confirm label carries the size from getFormatSize, so an app
                            // size of 5,242,880 bytes reads as "更新 5.0M".
                            dialog.show(mActivity, "发现新版本 V" + info.getAppVersionName(), info.getAppChangeLog(), "取消", "更新 " + getFormatSize(info.getAppSize()));
                        }
                        else if (info != null && install != null)
                        {
                            // The package is already on the device, so confirming goes straight to
                            // installing from install.getInstallPath() with no download.
                            HRAlertDialog dialog = new HRAlertDialog();
                            dialog.setAlertCallback(new HRAlertCallback()
                            {
                                @Override
                                public void alertConfirm()
                                {
                                    BDAutoUpdateSDK.cpUpdateInstall(mActivity, install.getInstallPath());
                                }

                                @Override
                                public void alertCancel()
                                {

                                }

                            });
                            dialog.show(mActivity, "发现新版本 V" + info.getAppVersionName(), info.getAppChangeLog(), "取消", "安装");
                        }
                    }

                }, false);

                break;
            }
            // Same pattern as the invite, push and login cases: a guest is sent to login with a
            // request code and an existing user goes straight to the action.
            case R.id.set_info_button:
            {
                if (ttzApplication.getUserInfo().getUid() == 0)
                {
                    startActivityForResult(new Intent(mActivity, LoginActivity.class), INTENT_LOGIN_INFO);
                }
                else
                {
                    startActivity(new Intent(mActivity, MyInfoActivity.class));
                }

                break;
            }
            case R.id.set_invite_button:
            {
                if (ttzApplication.getUserInfo().getUid() == 0)
                {
                    startActivityForResult(new Intent(mActivity, LoginActivity.class), INTENT_LOGIN_INVITE);
                }
                else
                {
                    startActivity(new Intent(mActivity, InviteActivity.class));
                }

                break;
            }
            case R.id.set_push_button:
            {
                if (ttzApplication.getUserInfo().getUid() == 0)
                {
                    startActivityForResult(new Intent(mActivity, LoginActivity.class), INTENT_LOGIN_PUSH);
                }
                else
                {
                    pushSwith();
                }

                break;
            }
            // A guest gets the login screen; a signed-in user must confirm a dialog before logout
            // runs, and cancelling leaves everything unchanged.
            case R.id.set_login_button:
            {
                if (ttzApplication.getUserInfo().getUid() == 0)
                {
                    startActivityForResult(new Intent(mActivity, LoginActivity.class), INTENT_LOGIN_INIT);
                }
                else
                {
                    HRAlertDialog dialog = new HRAlertDialog();
                    dialog.setAlertCallback(new HRAlertCallback()
                    {
                        @Override
                        public void alertConfirm()
                        {
                            logout();
                        }

                        @Override
                        public void alertCancel()
                        {

                        }

                    });
                    dialog.show(mActivity, "确定退出登录吗？", "退出登录您将无法收到优惠信息哦", "取消", "确定");
                }

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK continues, so a cancelled login does nothing. The refresh runs before the
        // switch so the views show the new user, and pushSwith then reads that user's isPush.
        if (resultCode == RESULT_OK)
        {
            this.initData();

            this.initLoginState();

            switch (requestCode)
            {
                case INTENT_LOGIN_INFO:
                {
                    startActivity(new Intent(mActivity, MyInfoActivity.class));
                    break;
                }
                case INTENT_LOGIN_PUSH:
                {
                    pushSwith();
                    break;
                }
                case INTENT_LOGIN_INVITE:
                {
                    startActivity(new Intent(mActivity, InviteActivity.class));
                    break;
                }
                case INTENT_LOGIN_INIT:
                {
                    break;
                }
            }
        }
    }

    //退出登录
    private void logout()
    {
        // A progress dialog covers the request. The success and JSON-failure handlers do the same
        // local cleanup, so the user is signed out on the device whether or not the server call
        // succeeds.
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest mHTTPRequest = new HTTPRequest();
        mHTTPRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        String url = "https://api.example/v3/member/logout";

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when a token exists; an empty token sends the
        // request without it.
        if (ttzApplication.getUserInfo().getToken().length() > 0)
        {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.post(url, mHTTPRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                HRProgressDialog.Dismiss();

                // Each third-party account still holding a valid authorization has it removed, and
                // the Alibc session is ended if one is active, with its result ignored.
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                if (qq.isAuthValid())
                { qq.removeAccount(true); }
                Platform wx = ShareSDK.getPlatform(Wechat.NAME);
                if (wx.isAuthValid())
                { wx.removeAccount(true); }
                Platform wb = ShareSDK.getPlatform(SinaWeibo.NAME);
                if (wb.isAuthValid())
                { wb.removeAccount(true); }

                AlibcLogin alibcLogin = AlibcLogin.getInstance();
                if (alibcLogin.isLogin())
                {
                    alibcLogin.logout(new AlibcLoginCallback() {
                        @Override
                        public void onSuccess(int i) {

                        }

                        @Override
                        public void onFailure(int i, String s) {

                        }
                    });
                }

                // The stored user string is emptied and a fresh UserInfo replaces the shared one,
                // so the following initData and initLoginState redraw from the replacement.
                sharedPreferencesUtil.setUser("");
                ttzApplication.setUserInfo(new UserInfo());

                initData();
                initLoginState();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                HRProgressDialog.Dismiss();

                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                if (qq.isAuthValid())
                { qq.removeAccount(true); }
                Platform wx = ShareSDK.getPlatform(Wechat.NAME);
                if (wx.isAuthValid())
                { wx.removeAccount(true); }
                Platform wb = ShareSDK.getPlatform(SinaWeibo.NAME);
                if (wb.isAuthValid())
                { wb.removeAccount(true); }

                AlibcLogin alibcLogin = AlibcLogin.getInstance();
                if (alibcLogin.isLogin())
                {
                    alibcLogin.logout(new AlibcLoginCallback() {
                        @Override
                        public void onSuccess(int i) {

                        }

                        @Override
                        public void onFailure(int i, String s) {

                        }
                    });
                }

                sharedPreferencesUtil.setUser("");
                ttzApplication.setUserInfo(new UserInfo());

                initData();
                initLoginState();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // A response that is not JSON arrives through this string overload and is
                // forwarded with a null JSONObject, so the same local logout runs for it as well.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //推送开关
    private void pushSwith()
    {
        // Turning push off (2 to 1) needs confirmation through a dialog; turning it on from any
        // other value calls putPush(2) directly.
        if (ttzApplication.getUserInfo().getIsPush() == 2)
        {
            HRAlertDialog dialog = new HRAlertDialog();
            dialog.setAlertCallback(new HRAlertCallback()
            {
                @Override
                public void alertConfirm()
                {
                    putPush(1);
                }

                @Override
                public void alertCancel()
                {

                }

            });
            dialog.show(mActivity, "确定关闭推送通知吗？", "关闭推送通知您将收不到优惠信息哦", "取消", "确定");
        }
        else
        {
            putPush(2);
        }
    }

    /**
     * Sends the new is_push value as a PUT to the member edit URL built from the user's uuid, with
     * the token header when one is present; the progress dialog is dismissed in every handler.
     */
    private void putPush(int push)
    {
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest mHTTPRequest = new HTTPRequest();
        mHTTPRequest.setHttpReq(push + "", "is_push", 10000);

        String url = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0)
        {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.put(url, mHTTPRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                HRProgressDialog.Dismiss();

                // Only errno 0 updates local state. result and data are read as strings and parsed
                // again as JSON, so either one can also arrive as a JSON-encoded string.
                if (response.optInt("errno") == 0)
                {
                    try
                    {
                        JSONObject result = new JSONObject(response.optString("result"));

                        if (result instanceof JSONObject)
                        {
                            JSONObject data = new JSONObject(result.optString("data"));

                            if (data instanceof JSONObject)
                            {
                                //修改存储
                                data.put("auth", ttzApplication.getUserInfo().getToken());
                                sharedPreferencesUtil.setUser(data.toString());
                                UserInfo userInfo = new UserInfo();
                                userInfo.setParseResponse(data);
                                ttzApplication.setUserInfo(userInfo);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A parse failure keeps the previous UserInfo, so the switch goes on
                        // showing the old setting.
                        e.printStackTrace();
                    }
                }

                // Runs even when errno is nonzero or parsing failed, so the switch is redrawn from
                // whichever UserInfo is current.
                initData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // On failure only the progress dialog is closed; UserInfo is unchanged and the
                // switch keeps its old image.
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //缓存
    public static String getTotalCacheSize(Context context) throws Exception
    {
        // Adds the ImageLoader disk-cache folder and, when external storage is mounted, the app's
        // external cache folder, then formats the total with getFormatSize.
        long cacheSize = getFolderSize(ImageLoader.getInstance().getDiskCache().getDirectory());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }

        return getFormatSize(cacheSize);
    }

    /**
     * Walks the tree recursively, adding file lengths and recursing into subfolders. Any exception
     * is caught inside, so the caller gets the sum counted up to that point rather than an error.
     */
    public static long getFolderSize(File file) throws Exception
    {
        long size = 0;
        try
        {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++)
            {
                if (fileList[i].isDirectory())
                {
                    size = size + getFolderSize(fileList[i]);
                }
                else
                {
                    size = size + fileList[i].length();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Divides by 1024 step by step and stops at the first unit below 1024. Under 1024 bytes it
     * returns "0.0K"; 1536 gives "1.5K"; 5,242,880 gives "5.0M". The GB and TB units keep two
     * decimals, so 1,610,612,736 gives "1.50GB".
     */
    public static String getFormatSize(double size)
    {
        double kiloByte = size / 1024;
        if (kiloByte < 1)
        {
            return "0.0K";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1)
        {
            // Double.toString feeds BigDecimal the short decimal form of the double, and half-up
            // rounding is then applied to that value.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1)
        {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1)
        {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }

        BigDecimal result4 = new BigDecimal(teraBytes);

        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    //检查应用是否已安装
    public boolean isAvilible(Context context, String packageName)
    {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();

        if (pinfo != null)
        {
            for (int i = 0; i < pinfo.size(); i++)
            {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }

        return pName.contains(packageName);
    }

    //跳转应用市场详情页
    public void launchAppDetail(String appPkg, String marketPkg)
    {
        try
        {
            // An empty app package returns without launching; an empty market package leaves the
            // intent unrestricted, so any app that handles market URIs may open it.
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
            // NEW_TASK starts the market in its own task. Any exception from startActivity, such
            // as no app handling the URI, is caught and only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
