/*
 * Walks the app from the launcher activity to the main screen, saving each step. The loop idles
 * the main looper in 100 ms steps until the current screen starts another, then builds that one. A
 * screen with a guide pager has every page saved and its start button tapped, and the loop waits
 * again. The first screen without a guide ends the walk; its goods and images are awaited and it
 * is saved last.
 */
package com.mitavik.taotaozhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the app under Robolectric, its host here, as a user starts it: the
 * launcher activity of the manifest through TtzApplication, against the backend replacement; the
 * splash, the guide on the first run swiped to its end, then the main screen with its data. Each
 * screen is written as a PNG to target/screens/. It does the host's part and no more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The backend starts first so the splash's calls reach the replacement.
        TestSupport.backend();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken as the launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        // Building with the launch intent gives the activity the same intent a launcher would
        // send.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(screen, "1-splash");
        // The walk ends only by the break below. While no screen has been started, it keeps
        // idling.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            ViewPager guide = screen.findViewById(R.id.guide_viewpager);
            // A screen without the guide pager ends the walk, and the main screen is taken to be
            // that screen.
            if (guide == null) {
                break;
            }
            for (int page = 0; page < guide.getAdapter().getCount(); page++) {
                guide.setCurrentItem(page);
                save(screen, "2-guide-" + (page + 1));
            }
            // The start button leads on, and the loop then waits for the screen it starts.
            screen.findViewById(R.id.guide_income_button).performClick();
        }
        GridView goods = ((PullToRefreshGridView) screen.findViewById(R.id.home_goods_gridview)).getRefreshableView();
        TestSupport.idleUntil("the home screen's goods", () -> goods.getAdapter() != null && goods.getAdapter().getCount() > 2);
        // The condition sleeps 100 ms once and returns true. That gives the image loader's threads
        // real time before the last idle.
        TestSupport.idleUntil("its images", () -> { try { Thread.sleep(100); } catch (InterruptedException e) { } return true; });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(screen, "3-main");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Every saved screen uses the same fixed 1080 by 1920 frame.
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measure and layout give the view tree its size before drawing. The NATIVE graphics mode
        // on the class lets draw produce real pixels.
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
