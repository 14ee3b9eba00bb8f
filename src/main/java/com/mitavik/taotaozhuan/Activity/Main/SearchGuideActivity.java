/*
 * Shows four guide pages in a ViewPager and keeps a row of four dot images in step with the
 * selected page. init inflates the pages in order, hands them to the pager adapter, and registers
 * a page listener that marks one dot as selected and the rest as normal. backOnClick closes the
 * screen.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mitavik.taotaozhuan.Activity.Splash.ViewPagerAdapter;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class SearchGuideActivity extends Activity {
    private Activity mActivity;

    /**
     * The page order in this list fixes which dot each page highlights: index 0 maps to dot1 and
     * index 3 maps to dot4.
     */
    private List<View> views;
    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;

    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        mActivity = this;
        init();
    }

    private void init() {
        dot1 = (ImageView) findViewById(R.id.guide_dot1);
        dot2 = (ImageView) findViewById(R.id.guide_dot2);
        dot3 = (ImageView) findViewById(R.id.guide_dot3);
        dot4 = (ImageView) findViewById(R.id.guide_dot4);

        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<>();

        // The four layouts are added in display order; adding a page here also needs a matching
        // dot and a matching branch in onPageSelected.
        views.add(inflater.inflate(R.layout.layout_search_guide_one, null));
        views.add(inflater.inflate(R.layout.layout_search_guide_two, null));
        views.add(inflater.inflate(R.layout.layout_search_guide_three, null));
        views.add(inflater.inflate(R.layout.layout_search_guide_four, null));

        vpAdapter = new ViewPagerAdapter(views);

        vp = (ViewPager) findViewById(R.id.guide_viewpager);
        vp.setAdapter(vpAdapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each branch sets all four dots, so the previous selection is cleared; a position
                // beyond 3 matches no branch and leaves the dots as they were.
                if (position == 0) {
                    dot1.setImageResource(R.drawable.white_dot_select);
                    dot2.setImageResource(R.drawable.white_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_normal);
                } else if (position == 1) {
                    dot1.setImageResource(R.drawable.white_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_select);
                    dot3.setImageResource(R.drawable.white_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_normal);
                } else if (position == 2) {
                    dot1.setImageResource(R.drawable.white_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_select);
                    dot4.setImageResource(R.drawable.white_dot_normal);
                } else if (position == 3) {
                    dot1.setImageResource(R.drawable.white_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_select);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Takes a View so it can serve as a layout onClick handler; it simply finishes the activity.
     */
    public void backOnClick(View view) {
        finish();
    }
}
