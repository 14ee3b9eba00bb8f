/*
 * Hosts four order-list fragments in a ViewPager under a row of four tab labels and a sliding
 * cursor image. init wires each tab click to its page index and sizes the cursor to one quarter of
 * the screen width. It builds the fragments in tab order and attaches a pager adapter that returns
 * those prebuilt instances. Every page change, whether from a swipe or a tab click, reaches
 * OrderOnPageChangeListener. The listener resets the old tab's color, highlights the new tab and
 * slides the cursor by the difference in tab widths. When the slide ends it fixes the cursor's
 * left margin at the target tab. currIndex is the state carried between page changes, and it must
 * agree with the tab that starts highlighted, which is index 0.
 */
package com.mitavik.taotaozhuan.Activity.Order;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends FragmentActivity {
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView allTextView, waitTextView, fanliTextView, loseTextView;//选项卡
    private ImageView cursorImageView;//游标
    /**
     * Set in init to widthPixels / 4, so a 1080 px wide screen gives 270. It is both one tab's
     * width and the distance the cursor moves per tab step.
     */
    private int offset = 0;//每个选项卡的宽度
    /**
     * Holds the page that was selected before the latest change. onPageSelected reads it to pick
     * the slide distance and the tab to reset, then overwrites it with the new page.
     */
    private int currIndex = 0;//当前页卡编号

    private ViewPager viewPager;//将fragment装进去的一个容器
    private List<Fragment> fragmentList;//fragment 的list集合
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init runs, because init looks up every view with
        // findViewById.
        setContentView(R.layout.activity_order);
        mActivity = this;

        init();
    }

    /**
     * Has the public void name(View) shape that an XML onClick attribute needs. It just closes
     * this screen.
     */
    public void backOnClick(View view) {
        finish();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        //绑定选项卡
        allTextView = (TextView) findViewById(R.id.order_all_textview);
        // The tab order all, wait, fanli, lose matches page indices 0 to 3 in the click listeners
        // below and in fragmentList.
        waitTextView = (TextView) findViewById(R.id.order_wait_textview);
        fanliTextView = (TextView) findViewById(R.id.order_fanli_textview);
        loseTextView = (TextView) findViewById(R.id.order_lose_textview);

        //默认选中第1个选项卡
        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));

        //为选项卡加点击事件，切换到对应页面
        allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the page-change listener is registered at the end of init, setCurrentItem
                // fires onPageSelected. A tab click therefore drives the same recoloring and
                // cursor slide as a swipe.
                viewPager.setCurrentItem(0);
            }
        });
        waitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
        fanliTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
            }
        });
        loseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(3);
            }
        });

        //将游标imageView绑定
        cursorImageView = (ImageView) findViewById(R.id.order_cursor_imageview);

        //获取游标后的默认布局
        DisplayMetrics dm = getResources().getDisplayMetrics();//获取分辨率对象
        // The cast requires the cursor's parent to be a LinearLayout, otherwise getLayoutParams
        // returns another type and this throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cursorImageView.getLayoutParams();
        // The cursor is a tab width less 80 px, so it leaves 40 px on each side: on a 1080 px
        // screen that is 270 - 80 = 190 px.
        layoutParams.width = dm.widthPixels / 4 - 80;//游标宽度
        // A 40 px left margin centres the cursor under tab 0. onPageSelected adds the same 40 to
        // each target position, so the two values must change together.
        layoutParams.setMargins(40, 0, 0, 0);//游标左边距
        cursorImageView.setLayoutParams(layoutParams);

        // Uses the same quarter-width as the cursor sizing above, so cursor steps line up with the
        // tab columns.
        offset = dm.widthPixels / 4;//屏幕宽度/页卡数，即每个选项卡的宽度

        //将fragment放入集合
        fragmentList = new ArrayList<Fragment>();
        // Fragment positions must follow the tab order, because both the click listeners and
        // onPageSelected assume page i is tab i.
        fragmentList.add(new OrderAllFragment());
        fragmentList.add(new OrderWaitFragment());
        fragmentList.add(new OrderFanliFragment());
        fragmentList.add(new OrderLoseFragment());

        fragmentManager = getSupportFragmentManager();

        //获取viewPager
        viewPager = (ViewPager) findViewById(R.id.order_viewpager);
        //自定义FragmentPagerAdapter
        viewPager.setAdapter(new OrderFragmentPagerAdapter(fragmentManager, fragmentList));

        // A limit of 4 covers the farthest distance between any two of the four pages, so no
        // page's view is destroyed when swiping away. Each fragment keeps the list it has loaded.
        viewPager.setOffscreenPageLimit(4);//设置页面缓存数

        //给viewPager设置变化监听器（页面切换监听器）
        viewPager.setCurrentItem(0);//设置默认选中第一页
        // The listener is added after setCurrentItem(0), so the initial selection fires no
        // callback. That is why tab 0's color and the 40 px margin are set by hand earlier,
        // matching currIndex = 0.
        viewPager.addOnPageChangeListener(new OrderOnPageChangeListener());//自定义页面切换监听器
    }

    /*自定义FragmentPagerAdapter*/
    public class OrderFragmentPagerAdapter extends FragmentPagerAdapter {
        //定义一个List集合
        private List<Fragment> fragmentsList;

        /**
         * Keeps the activity's own fragmentList instance. getItem hands out those prebuilt
         * fragments instead of creating new ones.
         */
        public OrderFragmentPagerAdapter(FragmentManager fm, List<Fragment> fList) {
            super(fm);

            //初始化list集合
            this.fragmentsList = fList;
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position yet, which here is normally the first time each page is shown.
            return fragmentsList.get(i);    //返回对应位置的fragment
        }

        @Override
        public int getCount() {
            return fragmentsList.size();//返回fragment集合的长度
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Defers fully to FragmentPagerAdapter, which detaches the fragment rather than
            // removing it. With the offscreen limit of 4 this is rarely reached.
            super.destroyItem(container, position, object);
        }
    }

    /*自定义页面切换监听器*/
    public class OrderOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Each case picks the translation (i - currIndex) * offset and the resting margin i *
         * offset + 40. For example, going from page 3 to page 1 with offset 270 slides -540 px and
         * ends with a margin of 310.
         */
        @Override
        public void onPageSelected(int i) {
            //用变量记录
            Animation animation = null;//移动动画
            int moveOffset = 0;//游标左外边距

            switch (i) {
                case 0://当前是第0个选项卡
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(0, -offset, 0, 0);//第1个到第0个选项卡的移动动画

                        //第1个选项卡恢复默认颜色
                        waitTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第0个选项卡替换颜色
                        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 2) {
                        animation = new TranslateAnimation(0, -offset * 2, 0, 0);//第2个到第0个选项卡的移动动画

                        //第2个选项卡恢复默认颜色
                        fanliTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第0个选项卡替换颜色
                        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 3) {
                        animation = new TranslateAnimation(0, -offset * 3, 0, 0);//第3个到第0个选项卡的移动动画

                        //第3个选项卡恢复默认颜色
                        loseTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第0个选项卡替换颜色
                        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    }
                    // Tab 0 rests at the base 40 px margin, matching what init sets.
                    moveOffset = 40;//游标左边距
                    break;
                case 1://当前是第1个选项卡
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, offset, 0, 0);//第0个到第1个选项卡的移动动画

                        //第0个选项卡恢复默认颜色
                        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第1个选项卡替换颜色
                        waitTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 2) {
                        // Moving one tab left translates by -offset, for example -270 px on a 1080
                        // px screen.
                        animation = new TranslateAnimation(0, -offset, 0, 0);//第2个到第1个选项卡的移动动画

                        fanliTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
                        waitTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 3) {
                        animation = new TranslateAnimation(0, -offset * 2, 0, 0);//第3个到第1个选项卡的移动动画

                        loseTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
                        waitTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    }
                    // For example 270 + 40 = 310 px with a 270 px offset.
                    moveOffset = offset + 40;//游标左边距
                    break;
                case 2://当前是第2个选项卡
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, offset * 2, 0, 0);//第0个到第2个选项卡的移动动画

                        //第0个选项卡恢复默认颜色
                        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第2个选项卡替换颜色
                        fanliTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 1) {
                        animation = new TranslateAnimation(0, offset, 0, 0);//第1个到第2个选项卡的移动动画

                        //第1个选项卡恢复默认颜色
                        waitTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第2个选项卡替换颜色
                        fanliTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 3) {
                        animation = new TranslateAnimation(0, -offset, 0, 0);//第3个到第2个选项卡的移动动画

                        //第3个选项卡恢复默认颜色
                        loseTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
                        //第2个选项卡替换颜色
                        fanliTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    }
                    // For example 2 * 270 + 40 = 580 px.
                    moveOffset = offset * 2 + 40;//游标左边距
                    break;
                case 3://当前是第3个选项卡
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, offset * 3, 0, 0);//第0个到第3个选项卡的移动动画

                        //第0个选项卡恢复默认颜色
                        allTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第3个选项卡替换颜色
                        loseTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 1) {
                        // Two tabs to the right, for example +540 px.
                        animation = new TranslateAnimation(0, offset * 2, 0, 0);//第1个到第3个选项卡的移动动画

                        //第1个选项卡恢复默认颜色
                        waitTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第3个选项卡替换颜色
                        loseTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    } else if (currIndex == 2) {
                        animation = new TranslateAnimation(0, offset, 0, 0);//第2个到第3个选项卡的移动动画

                        //第2个选项卡恢复默认颜色
                        fanliTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

                        //第3个选项卡替换颜色
                        loseTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                    }
                    // For example 3 * 270 + 40 = 850 px, the last of four columns.
                    moveOffset = offset * 3 + 40;//游标左边距
                    break;
                default:
                    break;
            }
            // The anonymous AnimationListener below captures this, so it needs an effectively
            // final copy of moveOffset.
            final int MarginLeft = moveOffset;
            // Updated before the animation starts, so a later page change measures from this page
            // even while the slide is still playing.
            currIndex = i;//当前index更新为i

            //update the position of imageView
            animation.setFillAfter(false);//动画结束后恢复初始状态
            animation.setFillEnabled(true);
            // The slide lasts 300 ms.
            animation.setDuration(300);//移动动画的长度
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //获取视图的外边距
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cursorImageView.getLayoutParams();
                    // Turns the temporary translation into layout. Because the TranslateAnimation
                    // deltas are relative, the next slide starts from this margin.
                    layoutParams.setMargins(MarginLeft, 0, 0, 0);//重设左边
                    cursorImageView.setLayoutParams(layoutParams);//重置布局
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cursorImageView.startAnimation(animation);//播放相应的动画
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
}
