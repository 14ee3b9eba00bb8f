/*
 * Shows the launch screen for four seconds, optionally with a stored launch image, then moves to
 * MainActivity, or to GuideActivity if the guide has not been seen. Before that it restores the
 * saved user into the application object. A countdown timer drives the normal exit and sets
 * isPush. The image callback checks isPush so that a late image is not shown after navigation.
 * Tapping a shown image with a usable launch URL cancels the timer and leaves early with isAd set
 * to 1.
 */
package com.mitavik.taotaozhuan.Activity.Splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    private Activity mActivity;

    private ImageView splashImageView;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * Total splash duration in milliseconds; the timer ticks every second but onTick does nothing,
     * so only onFinish matters.
     */
    private static final int SHOW_TIME_MIN = 4000;
    /**
     * Set once the timer fires, telling the image callback that navigation has already happened.
     */
    private boolean isPush = false;

    CountDownTimer splashTimer = new CountDownTimer(SHOW_TIME_MIN, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Timer exits pass no isAd extra, so GuideActivity falls back to 0.
            isPush = true;
            if (sharedPreferencesUtil.getGuide()) {
                Intent intent = new Intent(mActivity, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(mActivity, GuideActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mActivity = this;
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        // Runs first so that TtzApplication holds the user before the next screen starts.
        getUserFromLocal();

        splashImageView = (ImageView) findViewById(R.id.splash_imageview);
        // Hidden until an image actually loads, so a failed or empty launch image leaves only the
        // layout behind.
        splashImageView.setVisibility(View.GONE);

        ImageLoader.getInstance().displayImage(sharedPreferencesUtil.getLaunchImage(), splashImageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (isPush) {
                    return;
                }
                splashImageView.setImageBitmap(loadedImage);
                splashImageView.setVisibility(View.VISIBLE);
                splashImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty launch URL or a lone "#" makes the image ignore taps, and the
                        // timer then runs out normally.
                        if (sharedPreferencesUtil.getLaunchUrl().length() == 0 || sharedPreferencesUtil.getLaunchUrl().equals("#")) {
                            return;
                        }
                        // Cancelling first stops onFinish from starting a second activity.
                        splashTimer.cancel();
                        if (sharedPreferencesUtil.getGuide()) {
                            Intent intent = new Intent(mActivity, MainActivity.class);
                            intent.putExtra("isAd", 1);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(mActivity, GuideActivity.class);
                            intent.putExtra("isAd", 1);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        // Started after the image request is issued; whichever comes first, the timer or a tap,
        // decides the exit.
        splashTimer.start();

        try {
            // Status bar colouring needs API 21, and any failure is only logged so it cannot stop
            // the splash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = mActivity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(mActivity.getResources().getColor(R.color.colorWhite));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending onFinish from launching a screen after this activity is destroyed.
        splashTimer.cancel();
        super.onDestroy();
    }

    // 全局获取用户信息
    private void getUserFromLocal() {
        // No stored user yields an empty UserInfo. A stored string is parsed as JSON, and on a
        // parse error the exception is only printed and the application's user is left as it was.
        if (sharedPreferencesUtil.getUser().length() == 0) {
            ttzApplication.setUserInfo(new UserInfo());
        } else {
            try {
                JSONObject jsonObject = new JSONObject(sharedPreferencesUtil.getUser());
                if (jsonObject instanceof JSONObject) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setParseResponse(jsonObject);
                    ttzApplication.setUserInfo(userInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 禁止返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
