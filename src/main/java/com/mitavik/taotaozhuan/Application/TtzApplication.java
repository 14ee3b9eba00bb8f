/*
 * Sets up the application on creation: it starts JPush, the image loader, the Baichuan trade SDK
 * and a crash handler, and keeps the signed-in user in a static field. An activity lifecycle
 * listener uses the isActive flag to track whether the app is in the foreground. Each switch from
 * background to foreground, including the first activity start, calls getUserInfoFromService. That
 * method restores the user from JSON saved in shared preferences when none is held in memory.
 * Then, for a user with a positive uid, it fetches fresh member data from the server and either
 * stores it or clears the saved user.
 */
package com.mitavik.taotaozhuan.Application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.trade.common.adapter.ut.AlibcUserTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mob.MobApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ut.mini.internal.UTTeamWork;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.CrashHandler;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TtzApplication extends MobApplication {

    /**
     * Set in onCreate, so getInstance returns the running application to code that has no Context.
     */
    private static TtzApplication instance;
    /**
     * Shared by every caller through getUserInfo and setUserInfo; it stays null until a user is
     * restored or set, and each refresh replaces it as a whole.
     */
    private static UserInfo userInfo;

    public static TtzApplication getInstance() {
        if (instance == null) {
            instance = new TtzApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before initData so that later calls to getInstance, such as those in
        // getUserInfoFromService, return this object instead of constructing a new one.
        instance = this;
        this.initData();

    }

    private void initData() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // The ImageLoader singleton is configured once here, so views can load images without
        // setting it up themselves.
        initImageLoader(getApplicationContext());

        // Initialisation runs asynchronously and onCreate does not wait for it, so other code can
        // run before onSuccess or onFailure arrives.
        AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
            @Override
            public void onSuccess() {
                CommonUtil.HRLog("初始化成功");
                Map<String, String> map = new HashMap<>();
                map.put("debug_api_url", "http://muvp.alibaba-inc.com/online/UploadRecords.do");
                map.put("debug_key", "baichuan_sdk_utDetection");
                // On success, real-time tracking debug is turned on with the endpoint and key in
                // the map, and then the SDK's initialisation hit is sent through AlibcUserTracker.
                UTTeamWork.getInstance().turnOnRealTimeDebug(map);
                AlibcUserTracker.getInstance().sendInitHit4DAU("19", "3.1.1.203");
            }

            @Override
            public void onFailure(int code, String msg) {
                // A failure is only logged, and startup carries on.
                CommonUtil.HRLog("初始化失败,错误码=" + code + " / 错误消息=" + msg);
            }
        });

        // These callbacks work with isActive. A stop clears the flag once no process of the app is
        // in the foreground, and a start sets it again and triggers one refresh. The result is one
        // refresh per return from the background, not one per activity switch.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                // Moving between the app's own activities also stops the old activity, but the app
                // still counts as foreground then, so isActive stays true and no refresh follows.
                if (!isAppOnForeground()) {
                    isActive = false;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Because isActive starts false, the first activity start after launch also takes
                // this branch and refreshes the user.
                if (!isActive) {
                    isActive = true;

                    //从后台切换到了前台运行
                    getUserInfoFromService();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }
        });

        CrashHandler.getInstance().init(getApplicationContext());
    }


    /**
     * Never returns null. With no user held it returns a new empty UserInfo on each call without
     * storing it, so changes made to that object are lost.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            return new UserInfo();
        }
        return userInfo;
    }

    /**
     * Replaces the shared user for all callers; passing null makes getUserInfo hand out empty
     * objects again.
     */
    public void setUserInfo(UserInfo userinfo) {
        userInfo = userinfo;
    }

    /**
     * True while the app is in the foreground.
     */
    private boolean isActive = false;

    public static void initImageLoader(Context context) {
        DisplayImageOptions.Builder build = new DisplayImageOptions.Builder();

        // The same placeholder drawable is shown while loading, for an empty URI and on failure.
        build.showImageOnLoading(R.drawable.placeholder);
        build.showImageForEmptyUri(R.drawable.placeholder);
        build.showImageOnFail(R.drawable.placeholder);
        build.resetViewBeforeLoading(true);
        build.cacheInMemory(true);
        build.cacheOnDisk(true);
        build.considerExifParams(true);
        build.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha; a 500x500
        // image takes 500,000 bytes rather than 1,000,000.
        build.bitmapConfig(Bitmap.Config.RGB_565);
        build.delayBeforeLoading(0);
        build.resetViewBeforeLoading(true);
        // A fade of 0 ms shows each image at once.
        build.displayer(new FadeInBitmapDisplayer(0));//渐变色

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPoolSize(3);
        config.threadPriority(3);//设置下载图片的线程池
        // Keeps only one decoded size per image URI in memory, so caching a new size removes the
        // size cached before.
        config.denyCacheImageMultipleSizesInMemory();

        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes; the file count limit below also applies to the disk
        // cache.
        config.diskCacheSize(50 * 1024 * 1024); //50MB
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.defaultDisplayImageOptions(build.build());
        config.diskCacheFileCount(100); //缓存一百张图片

        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Works in two stages. First it restores a user from saved JSON when none is in memory. Then
     * it sends a refresh request only for a user whose uid is positive; any other user stays as
     * restored.
     */
    private void getUserInfoFromService() {

        if (userInfo == null) {
            SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(TtzApplication.getInstance());

            // An empty saved string means no user is stored, for example after the clearing in the
            // error branch below, so nothing is parsed and userInfo stays null.
            if (preference.getUser().length() > 0) {
                try {
                    JSONObject result = new JSONObject(preference.getUser());
                    if (result instanceof JSONObject) {
                        UserInfo userinfo = new UserInfo();
                        userinfo.setParseResponse(result);

                        this.setUserInfo(userinfo);
                    }

                } catch (Exception e) {
                    // A malformed saved string is only printed, and userInfo stays null.
                    e.printStackTrace();
                }
            }
        }

        if (TtzApplication.getInstance().getUserInfo() == null) {
            return;
        }

        if (TtzApplication.getInstance().getUserInfo().getUid() > 0) {
            //刷新uuid,重新获取个人信息
            HTTPRequest request = new HTTPRequest();
            // Sends the held user's uuid as the request parameter named uuid.
            request.setHttpReq(TtzApplication.getInstance().getUserInfo().getUuid(), "uuid", 10000);

            AsyncHttpClient client = new AsyncHttpClient();

            // The Authorization header is added only for a non-empty token.
            if (TtzApplication.getInstance().getUserInfo().getToken().length() > 0) {
                client.addHeader("Authorization", TtzApplication.getInstance().getUserInfo().getToken());
            }

            client.get("https://api.example/v3/member/info", request.getRequestParams(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    CommonUtil.HRLog(response.toString());

                    // optInt reads a missing errno as 0, so a response without errno also takes
                    // this success branch.
                    if (response.optInt("errno") == 0) {
                        try {
                            // optString turns a nested object or string into text, which is then
                            // parsed again. Any parse failure falls into the catch and leaves the
                            // held and saved user unchanged.
                            JSONObject result = new JSONObject(response.optString("result"));
                            if (result instanceof JSONObject) {

                                JSONObject data = new JSONObject(result.optString("data"));

                                if (data instanceof JSONObject) {
                                    SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(TtzApplication.instance);
                                    // The raw data text is saved before it is parsed into
                                    // UserInfo, so the next cold start can restore this user from
                                    // preferences.
                                    preference.setUser(result.optString("data"));

                                    //重新设置用户信息
                                    UserInfo userinfo = new UserInfo();
                                    userinfo.setParseResponse(data);

                                    TtzApplication.getInstance().setUserInfo(userinfo);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //清空用户本地信息
                        SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance(TtzApplication.instance);
                        // Any non-zero errno ends the session: the saved user becomes an empty
                        // string and the held user an empty UserInfo, so the next restore finds
                        // nothing to parse.
                        preference.setUser("");

                        TtzApplication.getInstance().setUserInfo(new UserInfo());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Network or HTTP failures change nothing, so the held and saved user stay as
                    // they were.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    //判断前台后台使用。。
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // Returns false when the system gives no process list. Otherwise it returns true only if a
        // process named after this package has foreground importance.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

}
