/*
 * Checks the launch path under Robolectric. After its delay the splash hands off to the guide on a
 * first run, and to the main screen once the guide flag is stored. A tap on the launch image opens
 * the main screen, which in turn opens its web page. Before each test, startBackend runs
 * TestSupport.backend. The tests move time with the main looper and follow each screen by building
 * an activity from the intent the previous one started.
 */
package com.mitavik.taotaozhuan.Activity.Splash;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start: splash, the guide on the first run, the main screen filled from the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startBackend() throws Exception {
        TestSupport.backend();
    }

    @Test
    public void firstRunGoesThroughTheGuideToTheHomeScreenAndLaterRunsSkipIt() throws Exception {
        // Nothing starts before the splash's 4 s have passed. The clock is read, not assumed: a
        // request left by an earlier test that retries sleeps with SystemClock, which moves it on.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 3.9 s of looper time, either no intent has started yet, or the clock must already
        // read at least 4 s since start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(next == null || SystemClock.uptimeMillis() - start >= 4000);
        // Another 200 ms passes the 4 s mark, so an intent that was missing before must have
        // started by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        if (next == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        TestSupport.turnGuideAndStart(guide);
        // Finishing the guide stores the guide flag that later splash runs read.
        assertTrue(SharedPreferencesUtil.getInstance(guide).getGuide());
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView goods = ((PullToRefreshGridView) main.findViewById(R.id.home_goods_gridview)).getRefreshableView();
        idleUntil("home goods", () -> goods.getAdapter() != null && goods.getAdapter().getCount() > 2);

        // A second splash, with the flag now stored, skips the guide and opens the main screen
        // within 4 s.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheLaunchImageOpensTheMainScreenThenItsPage() throws Exception {
        // The home screen stores the launch image and its URL from the system config.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        // The launch URL is stored once the main screen's config request answers; setGuide(true)
        // then sends the splash down the main-screen path.
        idleUntil("system config", () -> preferences.getLaunchUrl().length() > 0);
        preferences.setGuide(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View image = splash.findViewById(R.id.splash_imageview);
        idleUntil("launch image", () -> image.getVisibility() == View.VISIBLE);
        image.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The started intent carries isAd=1, and the splash finishes itself after the tap.
        assertEquals(1, next.getIntExtra("isAd", 0));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent web = shadowOf(main).getNextStartedActivity();
        // Intents without a component are skipped until the one naming WebActivity, whose url
        // extra must be the stored launch URL.
        while (web.getComponent() == null) {
            web = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(preferences.getLaunchUrl(), web.getStringExtra("url"));
        assertFalse(preferences.getLaunchUrl().isEmpty());
    }
}
