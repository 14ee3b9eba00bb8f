package com.mitavik.taotaozhuan.Activity.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.mitavik.taotaozhuan.R;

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
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        View start = guide.findViewById(R.id.guide_income_button);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, start.getVisibility());
            pager.setCurrentItem(page);
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(guide.isFinishing());
    }
}
