/*
 * Runs the first-launch guide: four inflated pages in a ViewPager with four dot indicators, where
 * the page listener highlights the current dot and shows the entry button only on the last page.
 * The isAd extra from the launching intent is read on create and handed unchanged to MainActivity
 * when the button is pressed. The press also records that the guide has been seen. Back presses
 * are swallowed, so the entry button is the only way forward.
 */
package com.mitavik.taotaozhuan.Activity.Splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;

    private List<View> views;
    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;

    private ImageView dot1, dot2, dot3, dot4;
    private Button incomeButton;

    /**
     * Ad flag from the launching intent, 0 when absent; SplashActivity sends 1 after a tap on its
     * launch image.
     */
    private int isAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        mActivity = this;
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);

        isAd = getIntent().getIntExtra("isAd", 0);

        init();
    }

    private void init() {
        dot1 = (ImageView) findViewById(R.id.guide_dot1);
        dot2 = (ImageView) findViewById(R.id.guide_dot2);
        dot3 = (ImageView) findViewById(R.id.guide_dot3);
        dot4 = (ImageView) findViewById(R.id.guide_dot4);

        incomeButton = (Button) findViewById(R.id.guide_income_button);
        incomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the guide flag first means SplashActivity's getGuide() check sends later
                // launches straight to MainActivity.
                sharedPreferencesUtil.setGuide(true);
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.putExtra("isAd", isAd);
                startActivity(intent);
                // Finishing removes the guide from the back stack.
                finish();
            }
        });

        LayoutInflater mInflater = LayoutInflater.from(this);
        views = new ArrayList<View>();
        // The order pages are added in fixes the indices 0 to 3 that onPageSelected maps to dots.
        views.add(mInflater.inflate(R.layout.layout_guide_one, null));
        views.add(mInflater.inflate(R.layout.layout_guide_two, null));
        views.add(mInflater.inflate(R.layout.layout_guide_three, null));
        views.add(mInflater.inflate(R.layout.layout_guide_four, null));

        vpAdapter = new ViewPagerAdapter(views);

        vp = (ViewPager) findViewById(R.id.guide_viewpager);
        vp.setAdapter(vpAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Each branch lights one blue dot and whitens the other three. onPageSelected does
                // not fire for the page shown first, so the starting dots and button visibility
                // come from the layout.
                if (i == 0) {
                    dot1.setImageResource(R.drawable.blue_dot_normal);
                    dot2.setImageResource(R.drawable.white_dot_select);
                    dot3.setImageResource(R.drawable.white_dot_select);
                    dot4.setImageResource(R.drawable.white_dot_select);
                    incomeButton.setVisibility(View.GONE);
                } else if (i == 1) {
                    dot1.setImageResource(R.drawable.white_dot_select);
                    dot2.setImageResource(R.drawable.blue_dot_normal);
                    dot3.setImageResource(R.drawable.white_dot_select);
                    dot4.setImageResource(R.drawable.white_dot_select);
                    incomeButton.setVisibility(View.GONE);
                } else if (i == 2) {
                    dot1.setImageResource(R.drawable.white_dot_select);
                    dot2.setImageResource(R.drawable.white_dot_select);
                    dot3.setImageResource(R.drawable.blue_dot_normal);
                    dot4.setImageResource(R.drawable.white_dot_select);
                    incomeButton.setVisibility(View.GONE);
                } else if (i == 3) {
                    dot1.setImageResource(R.drawable.white_dot_select);
                    dot2.setImageResource(R.drawable.white_dot_select);
                    dot3.setImageResource(R.drawable.white_dot_select);
                    dot4.setImageResource(R.drawable.blue_dot_normal);
                    // Only the last page shows the entry button, so a user must swipe through
                    // every page to leave.
                    incomeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    // 禁止返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling, so the activity
        // stays open; all other keys go through normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
