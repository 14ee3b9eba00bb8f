/*
 * Shows a four-page swipeable guide in a ViewPager, with four dot images as a page indicator and a
 * button that closes the screen. init must run after setContentView, because every view it uses is
 * looked up in that layout. It inflates the four page layouts into a list for ViewPagerAdapter,
 * then a page-change listener keeps the dots and the button in step with the selected page.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mitavik.taotaozhuan.Activity.Splash.ViewPagerAdapter;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class QuanGuideActivity extends Activity {

    private Activity mActivity;

    private ViewPager vp;
    private List<View> views;
    private ViewPagerAdapter vpAdapter;
    private ImageView dot1,dot2,dot3,dot4;

    private Button incomeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan_guide);

        mActivity = this;

        init();
    }

    private void init(){

        dot1 = (ImageView) findViewById(R.id.guide_dot1);
        dot2 = (ImageView) findViewById(R.id.guide_dot2);
        dot3 = (ImageView) findViewById(R.id.guide_dot3);
        dot4 = (ImageView) findViewById(R.id.guide_dot4);
        incomeButton = (Button) findViewById(R.id.guide_income_button);
        // The button finishes the guide, the same result as backOnClick; it is hidden on pages 0
        // to 2 and shown on the last page.
        incomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);

        views = new ArrayList<View>();
        // Each page is inflated with no parent, and list order sets page order, so index 0 here is
        // position 0 in onPageSelected.
        views.add(inflater.inflate(R.layout.layout_quan_guide_one, null));
        views.add(inflater.inflate(R.layout.layout_quan_guide_two, null));
        views.add(inflater.inflate(R.layout.layout_quan_guide_three, null));
        views.add(inflater.inflate(R.layout.layout_quan_guide_four, null));

        // 初始化Adapter
        vpAdapter = new ViewPagerAdapter(views);

        vp = (ViewPager) findViewById(R.id.guide_viewpager);
        vp.setAdapter(vpAdapter);

        // ViewPager does not call onPageSelected for the page shown first, so the starting dots
        // and button visibility come from the layout XML until the user swipes.
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot gets the light-gray image, the one matching the selected
                // position. For example, swiping to position 3 lights dot4 and shows the button,
                // and swiping back to 2 hides it again. Any position above 3 matches no branch and
                // changes nothing.
                if (position == 0) {
                    dot1.setImageResource(R.drawable.lightgray_dot);
                    dot2.setImageResource(R.drawable.white_dot);
                    dot3.setImageResource(R.drawable.white_dot);
                    dot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                }else
                if (position == 1){
                    dot1.setImageResource(R.drawable.white_dot);
                    dot2.setImageResource(R.drawable.lightgray_dot);
                    dot3.setImageResource(R.drawable.white_dot);
                    dot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                }else
                if (position == 2){
                    dot1.setImageResource(R.drawable.white_dot);
                    dot2.setImageResource(R.drawable.white_dot);
                    dot3.setImageResource(R.drawable.lightgray_dot);
                    dot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                }else
                if (position == 3){
                    dot1.setImageResource(R.drawable.white_dot);
                    dot2.setImageResource(R.drawable.white_dot);
                    dot3.setImageResource(R.drawable.white_dot);
                    dot4.setImageResource(R.drawable.lightgray_dot);
                    incomeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Public with a single View parameter, the signature Android needs for an android:onClick
     * binding in XML.
     */
    public void backOnClick(View view){
        this.finish();
    }
}
