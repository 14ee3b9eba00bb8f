/*
 * Builds the coupon guide with no intent extras through create, start and resume, hands it to
 * TestSupport.turnGuideAndStart, then requires only that the activity is finishing.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import static org.junit.Assert.assertTrue;

import com.mitavik.taotaozhuan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The coupon guide, opened (without extras) from the help screen's row. */
@RunWith(RobolectricTestRunner.class)
public class QuanGuideActivityTest {

    @Test
    public void theGuideTurnsToItsLastPageWhoseButtonClosesIt() {
        QuanGuideActivity guide = Robolectric.buildActivity(QuanGuideActivity.class).setup().get();
        TestSupport.turnGuideAndStart(guide);
        assertTrue(guide.isFinishing());
    }
}
