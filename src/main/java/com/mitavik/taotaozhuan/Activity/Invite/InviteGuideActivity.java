/*
 * Four-page swipe guide: init inflates four page layouts into a ViewPager and highlights the dot
 * for the selected page, and the income button appears only on the last page. Tapping that button
 * sets RESULT_OK with an empty Intent and closes the screen, while backOnClick closes it without
 * setting a result.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.app.Activity;
import android.content.Intent;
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

public class InviteGuideActivity extends Activity {
    private Activity mActivity;

    private ViewPagerAdapter vpAdapter;
    private List<View> views;
    private ViewPager vp;

    /**
     * One dot per guide page; the page listener greys the selected page's dot and makes the other
     * three white.
     */
    private ImageView dot1;// 底部小点图片
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;

    /**
     * The page listener hides this button on pages 0 to 2 and shows it only on page 3.
     */
    private Button incomeButton;// 引导按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_guide);

        mActivity = this;
        init();
    }


    public void backOnClick(View v){
        this.finish();
    }

    private void init() {
        dot1 = (ImageView) findViewById(R.id.guide_dot1);
        dot2 = (ImageView) findViewById(R.id.guide_dot2);
        dot3 = (ImageView) findViewById(R.id.guide_dot3);
        dot4 = (ImageView) findViewById(R.id.guide_dot4);

        incomeButton = (Button) findViewById(R.id.guide_income_button);
        incomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result reaches only a caller that started this screen for a result, and the
                // Intent carries no extras.
                setResult(RESULT_OK, intent);

                finish();
            }

        });

        LayoutInflater inflater = LayoutInflater.from(this);
        // 初始化引导页视图列表
        views = new ArrayList<View>();
        // The order of these adds fixes the positions the listener checks: index 0 is the first
        // layout and index 3 the fourth.
        views.add(inflater.inflate(R.layout.layout_invite_guide_one, null));
        views.add(inflater.inflate(R.layout.layout_invite_guide_two, null));
        views.add(inflater.inflate(R.layout.layout_invite_guide_three, null));
        views.add(inflater.inflate(R.layout.layout_invite_guide_four, null));

        // 初始化adapter
        vpAdapter = new ViewPagerAdapter(views);
        vp = (ViewPager) findViewById(R.id.guide_viewpager);
        vp.setAdapter(vpAdapter);
        // 绑定回调
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each branch greys the dot for the selected page, whites the other three and
                // shows the button only at position 3; any other position changes nothing, and
                // with four pages none occurs.
                if(position == 0){
                    dot1.setImageResource(R.drawable.lightgray_dot);
                    dot2.setImageResource(R.drawable.white_dot);
                    dot3.setImageResource(R.drawable.white_dot);
                    dot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                }else if(position == 1){
                    dot1.setImageResource(R.drawable.white_dot);
                    dot2.setImageResource(R.drawable.lightgray_dot);
                    dot3.setImageResource(R.drawable.white_dot);
                    dot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                }else if(position == 2){
                    dot1.setImageResource(R.drawable.white_dot);
                    dot2.setImageResource(R.drawable.white_dot);
                    dot3.setImageResource(R.drawable.lightgray_dot);
                    dot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                }else if(position == 3){
                    dot1.setImageResource(R.drawable.white_dot);
                    dot2.setImageResource(R.drawable.white_dot);
                    dot3.setImageResource(R.drawable.white_dot);
                    dot4.setImageResource(R.drawable.lightgray_dot);
                    incomeButton.setVisibility(View.VISIBLE);
                }
            }

            // Scroll progress and scroll state changes need no handling; only the settled page
            // matters.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }


}
