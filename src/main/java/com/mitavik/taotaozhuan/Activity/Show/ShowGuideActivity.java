/*
 * Shows a four-page swipeable guide on a ViewPager, with four dot indicators and a button that
 * closes the screen. init inflates one layout per page into a list handed to ViewPagerAdapter. A
 * page-change listener then highlights the dot for the selected page and shows the button only on
 * the last page. Until the first page change, the dots and the button keep whatever state the
 * layout gives them.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.mitavik.taotaozhuan.Activity.Splash.ViewPagerAdapter;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class ShowGuideActivity extends Activity{
    
    private Activity mActivity;
    private ViewPagerAdapter vpAdapter;
    private ViewPager vp;
    private ImageView dot1, dot2, dot3, dot4;
    /**
     * Holds the page views in display order, so an index matches the position passed to
     * onPageSelected.
     */
    private List<View> views;
    private Button incomeButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_guide);
        mActivity = this;
        init();
    }
    
    private void init() {
        dot1 = (ImageView)findViewById(R.id.guide_dot1);
        dot2 = (ImageView)findViewById(R.id.guide_dot2);
        dot3 = (ImageView)findViewById(R.id.guide_dot3);
        dot4 = (ImageView)findViewById(R.id.guide_dot4);
        
        incomeButton = (Button)findViewById(R.id.guide_income_button);
        
        incomeButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ShowGuideActivity.this.finish();
            }
        });
        
        LayoutInflater mLi = LayoutInflater.from(this);
        // Each page is inflated with a null parent, unattached; the adapter receives the pages
        // only through the views list.
        View view1 = mLi.inflate(R.layout.layout_show_guide_one, null);
        View view2 = mLi.inflate(R.layout.layout_show_guide_two, null);
        View view3 = mLi.inflate(R.layout.layout_show_guide_three, null);
        View view4 = mLi.inflate(R.layout.layout_show_guide_four, null);
        
        views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);
        
        vpAdapter = new ViewPagerAdapter(views);
        vp = (ViewPager)findViewById(R.id.guide_viewpager);
        vp.setAdapter(vpAdapter);
        vp.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each position sets exactly one dot to the selected drawable; for example,
                // position 2 selects dot3 and resets the other three. Positions above 3 change
                // nothing, which holds only while the list has four pages.
                if (position == 0) {
                    dot1.setImageResource(R.drawable.white_dot_select);
                    dot2.setImageResource(R.drawable.white_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_normal);
                    
                    incomeButton.setVisibility(View.GONE);
                } else if(position == 1) {
                    dot1.setImageResource(R.drawable.white_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_select);
                    dot3.setImageResource(R.drawable.white_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_normal);
                    
                    incomeButton.setVisibility(View.GONE);
                } else if(position == 2) {
                    dot1.setImageResource(R.drawable.white_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_select);
                    dot4.setImageResource(R.drawable.white_dot_normal);
                    
                    incomeButton.setVisibility(View.GONE);
                } else if(position == 3) {
                    dot1.setImageResource(R.drawable.white_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_select);
                    
                    // Only the last page shows the button, and every earlier position hides it
                    // again, so swiping back from page four removes it.
                    incomeButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * Finishes the guide, the same as the income button does.
     */
    public void backOnClick(View view){
        finish();
    }
}
