/*
 * Drives the settings screen under Robolectric against the test backend. Each test signs a member
 * in through TestSupport, builds SetActivity, clicks its buttons and confirm dialogs, then waits
 * with idleUntil for the asynchronous result before it checks views, the application's UserInfo
 * and the stored preferences. The push test flips the member's isPush between 2 (on) and 1 (off)
 * and reads the switch image by resource id. The logout tests require the session to end on the
 * device both when the server answers normally and when the backend marks the logout path as
 * failing.
 */
package com.mitavik.taotaozhuan.Activity.My;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavik.taotaozhuan.Activity.Login.AboutActivity;
import com.mitavik.taotaozhuan.Activity.Login.AgreementActivity;
import com.mitavik.taotaozhuan.Activity.Login.FeedbackActivity;
import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Settings: push switch, cache, version and update, the web pages, and logout. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    /**
     * The application whose current UserInfo the tests read after each action; it is the same
     * instance the built activities run in.
     */
    private final TtzApplication app = (TtzApplication) RuntimeEnvironment.getApplication();

    /**
     * Reads which drawable resource the image view was created from, so the switch state is
     * compared by resource id; this only works when the image was set from a resource id.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePushSwitchIsSavedTheCacheClearedAndTheVersionChecked() throws Exception {
        TestSupport.signIn("13800000401");
        // A 3000-byte file in the image loader's disk cache makes the cache size shown non-zero
        // before the clean button is pressed.
        File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cached-image");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        TextView cache = set.findViewById(R.id.set_clean_textview);
        // The size text must differ from 0.0K at start, which holds only because of the file
        // written above; after the click it must read exactly 0.0K.
        assertTrue(!"0.0K".equals(cache.getText().toString()));
        set.findViewById(R.id.set_clean_button).performClick();
        assertEquals("0.0K", cache.getText().toString());
        assertEquals("1.0", ((TextView) set.findViewById(R.id.set_version_textview)).getText().toString());
        // The update check runs asynchronously, so the toast is polled for rather than read
        // straight after the click.
        set.findViewById(R.id.set_update_button).performClick();
        idleUntil("the update check", () -> "当前版本已经是最新！".equals(ShadowToast.getTextOfLatestToast()));

        // On (2) turns off (1) after a confirmation, and back on at once.
        assertEquals(R.drawable.switch_open, imageOf(set, R.id.set_swith_imageview));
        set.findViewById(R.id.set_push_button).performClick();
        // Turning push off needs the dialog's confirm button; the switch image is checked only
        // once the member shows isPush 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.dailog_confirm_button).performClick();
        idleUntil("push off", () -> app.getUserInfo().getIsPush() == 1);
        assertEquals(R.drawable.switch_off, imageOf(set, R.id.set_swith_imageview));
        // Turning push back on opens no dialog, so the click alone sends the change.
        set.findViewById(R.id.set_push_button).performClick();
        idleUntil("push on", () -> app.getUserInfo().getIsPush() == 2);
        assertEquals(R.drawable.switch_open, imageOf(set, R.id.set_swith_imageview));
    }

    @Test
    public void logoutStillEndsTheSessionOnTheDeviceWhenTheServerAnswersAnErrorPage() throws Exception {
        TestSupport.signIn("13800000403");
        // From here the backend answers the logout path with an error page, yet the button text,
        // the uid and the stored user must all be reset anyway.
        TestSupport.backend().failing.add("/v3/member/logout");
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        Button login = set.findViewById(R.id.set_login_button);
        login.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dailog_confirm_button).performClick();
        // Waits for the progress dialog to close, since the failing call must still end the wait.
        TestSupport.idleUntilDialogClosed("the logout");
        assertEquals("登录", login.getText().toString());
        assertEquals(0, app.getUserInfo().getUid());
        assertEquals("", SharedPreferencesUtil.getInstance(app).getUser());
    }

    @Test
    public void theAboutFeedbackAndAgreementPagesOpenTheServedUrlsAndLogoutEndsTheSession() throws Exception {
        // The home screen stores the pages' URLs from the system config.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(app);
        // The config arrives asynchronously; waiting for a non-empty about URL keeps empty strings
        // out of the urls array below.
        idleUntil("the system config", () -> preferences.getAboutUrl().length() > 0);
        UserInfo user = TestSupport.signIn("13800000402");
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();

        // The four arrays are parallel: index i pairs a button with the activity it must start,
        // that activity's web view and the URL the view must load.
        int[] buttons = {R.id.set_about_button, R.id.set_feedback_button, R.id.set_agreement_button};
        Class<?>[] screens = {AboutActivity.class, FeedbackActivity.class, AgreementActivity.class};
        int[] webViews = {R.id.about_webview, R.id.feedback_webview, R.id.agreement_webview};
        String[] urls = {preferences.getAboutUrl(), preferences.getFeedbackUrl(), preferences.getAgreementUrl()};
        for (int i = 0; i < buttons.length; i++) {
            set.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(set).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Robolectric only records the started intent, so it is replayed into a freshly built
            // activity of the expected class.
            Activity page = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(webViews[i])).getLastLoadedUrl());
            // Fetching the URL directly checks that the backend serves an HTML page with a heading
            // there, not only that the web view was pointed at it.
            HttpURLConnection served = (HttpURLConnection) new URL(urls[i]).openConnection();
            assertTrue(served.getContentType().startsWith("text/html"));
            assertTrue(new Scanner(served.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>"));
        }

        Button login = set.findViewById(R.id.set_login_button);
        assertEquals("退出登录", login.getText().toString());
        login.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dailog_confirm_button).performClick();
        idleUntil("logged out", () -> "登录".equals(login.getText().toString()));
        assertEquals(0, app.getUserInfo().getUid());
        assertEquals("", preferences.getUser());
        // After logout the old token must be refused by the server: a member info call made with
        // it answers errno 401, so the session ended on the backend too.
        assertEquals(401, TestSupport.call("GET", "https://api.example/v3/member/info?uuid=" + user.getUuid(),
                user.getToken()).getInt("errno"));
    }
}
