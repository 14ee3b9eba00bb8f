/*
 * Holds the static helpers the tests share. backend starts the backend replacement with no failing
 * paths. signIn goes through verify and login over HTTP and stores the member where the app reads
 * it. idleUntil and idleUntilDialogClosed advance the main looper while giving real time to
 * threads that post back to it. A wait fails after fifteen seconds of wall time.
 */
package com.mitavik.taotaozhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.Api;
import backend.Backend;

/** What the tests share: the backend replacement, waiting for the app's responses, signing in. */
public final class TestSupport {

    /**
     * The private constructor keeps the class to static use only.
     */
    private TestSupport() {
    }

    /** Turns a guide's four pages, its start button showing on the last alone, then taps the button. */
    public static void turnGuideAndStart(Activity guide) {
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        View start = guide.findViewById(R.id.guide_income_button);
        // The guide must have exactly four pages.
        assertEquals(4, pager.getAdapter().getCount());
        // Page 0 is showing at the start, so turning begins at page 1. The button must still be
        // hidden before each turn.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, start.getVisibility());
            pager.setCurrentItem(page);
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
    }

    /** The running backend replacement, with no path failing (a test lists its own after this). */
    public static Api backend() throws Exception {
        Api api = Backend.start();
        // Paths listed by an earlier test would otherwise still fail.
        api.failing.clear();
        return api;
    }

    /**
     * Runs the main looper, its clock 50 ms on each turn, with short sleeps for loopj's and the
     * image loader's threads, until done.
     */
    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline counts wall time, while the looper's clock moves 50 ms per turn, so one
        // wait can cover far more app time than wall time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The 20 ms sleep gives loopj's and the image loader's threads real time to post their
            // answers.
            Thread.sleep(20);
        }
        // A final idle runs whatever the last turn left due, so everything posted with the answer
        // has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the progress dialog closes, which the answer does, not its 10 s timer. */
    public static void idleUntilDialogClosed(String what) throws InterruptedException {
        // uptimeMillis follows the looper's clock, which idleFor advances, so the difference
        // measures app time.
        long start = SystemClock.uptimeMillis();
        // A dialog must already have been shown before this is called.
        idleUntil(what, () -> !ShadowDialog.getLatestDialog().isShowing());
        // Less than 10000 ms of app time means the answer closed the dialog before its 10 s timer
        // could.
        assertTrue(what + ": only the dialog's timer closed it", SystemClock.uptimeMillis() - start < 10000);
    }

    /**
     * Signs a mobile in as LoginActivity leaves it: a code from /v3/common/verify, then
     * /v3/member/login, and the member stored in the preferences and the application.
     */
    public static UserInfo signIn(String mobile) throws Exception {
        Api api = backend();
        // The verify call makes the backend record a code for this mobile, which codeSentTo then
        // reads back for the login.
        call("GET", "https://api.example/v3/common/verify?type=register&mobile=" + mobile, null);
        JSONObject response = call("POST", "https://api.example/v3/member/login?mobile=" + mobile
                + "&verification=" + api.codeSentTo("register", mobile), null);
        // data is the member object. It is stored as text in the preferences and parsed into the
        // application's UserInfo, the two places the app reads the member from.
        JSONObject data = response.getJSONObject("result").getJSONObject("data");
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).setUser(data.toString());
        UserInfo user = new UserInfo();
        user.setParseResponse(data);
        ((TtzApplication) RuntimeEnvironment.getApplication()).setUserInfo(user);
        return user;
    }

    /** One call to the backend replacement, with the Authorization header when auth isn't null. */
    public static JSONObject call(String method, String url, String auth) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        // getInputStream throws on an error status, so a failing call fails the test.
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next return the whole body as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
