/*
 * Tests how the application keeps its signed-in user. TestSupport.signIn stores a user, and the
 * test then clears the in-memory copy with setUserInfo(null). A launch or a return to the
 * foreground must restore the user from preferences or refresh it from /v3/member/info. The
 * background is simulated by giving the shadow ActivityManager a single cached-importance process
 * before the splash is stopped and restarted.
 */
package com.mitavik.taotaozhuan.Application;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Activity.Splash.SplashActivity;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.TestSupport;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** The stored user is refreshed from /v3/member/info at launch and back in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class TtzApplicationTest {

    @Test
    public void theStoredUserIsRefreshedAtLaunchAndClearedOnceItsSessionIsGone() throws Exception {
        TtzApplication app = (TtzApplication) RuntimeEnvironment.getApplication();
        UserInfo user = TestSupport.signIn("13800000201");
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(app);
        // What an earlier run stored, before the name was changed on the server side.
        preferences.setUser(new JSONObject(preferences.getUser()).put("nickname", "旧昵称").toString());
        app.setUserInfo(null);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Both the in-memory user and the stored JSON must end up with the server's nickname,
        // replacing the old one written above.
        idleUntil("the refreshed user", () -> "淘友0201".equals(app.getUserInfo().getNickname()));
        assertEquals("淘友0201", new JSONObject(preferences.getUser()).getString("nickname"));

        // The session ends on the server; the app goes to the background and comes back.
        assertEquals(0, TestSupport.call("POST", "https://api.example/v3/member/logout", user.getToken()).getInt("errno"));
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // With the app's only process marked IMPORTANCE_CACHED, the app counts as in the
        // background.
        shadowOf(manager).setProcesses(Collections.singletonList(background));
        splash.pause().stop();
        splash.restart();
        // Restarting the splash brings the app back; with the session logged out, the refresh must
        // reset uid to 0 and leave an empty stored string.
        idleUntil("the user cleared", () -> app.getUserInfo().getUid() == 0);
        assertEquals("", preferences.getUser());
    }

    @Test
    public void aColdStartFromAnOpenedNotificationRestoresTheStoredUser() throws Exception {
        TtzApplication app = (TtzApplication) RuntimeEnvironment.getApplication();
        UserInfo user = TestSupport.signIn("13800000202");
        app.setUserInfo(null);

        // An opened notification with type 8 is broadcast while no screen is running; idling the
        // main looper delivers it.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"type\":8}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity the broadcast started is built as the cold start, and it must see the
        // stored uid and token again.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(user.getUid(), app.getUserInfo().getUid());
        assertEquals(user.getToken(), app.getUserInfo().getToken());
    }
}
