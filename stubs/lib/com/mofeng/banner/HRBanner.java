// Small working replacement for the banner library, written for this app.
package com.mofeng.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small working replacement for the banner library's paging banner, written for this app.
 * A ViewPager showing one picture per item of an HRBannerAdapter, with the current item's tips
 * text along the bottom. While attached it turns to the next page every few seconds (pausing
 * while touched) and reports page clicks to an OnBannerItemClickListener.
 */
public class HRBanner extends FrameLayout {

    /** Told the index of the page the user tapped. */
    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    private static final long TURN_INTERVAL = 3000;

    private final ViewPager mViewPager;
    private final TextView mTipsTextView;
    private final PageAdapter mPageAdapter = new PageAdapter();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HRBannerAdapter<?> mBannerAdapter;
    private OnBannerItemClickListener mOnBannerItemClickListener;
    /** Page count as of the last notify, so the pager never sees the list change unannounced. */
    private int mCount;

    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            if (mCount > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mCount, true);
                mHandler.postDelayed(this, TURN_INTERVAL);
            }
        }
    };

    public HRBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTips();
            }
        });
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTipsTextView = new TextView(context);
        mTipsTextView.setTextColor(Color.WHITE);
        mTipsTextView.setBackgroundColor(0x66000000);
        mTipsTextView.setSingleLine(true);
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        mTipsTextView.setPadding(padding * 2, padding, padding * 2, padding);
        mTipsTextView.setVisibility(View.GONE);
        addView(mTipsTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void setBannerAdapter(HRBannerAdapter<?> adapter) {
        mBannerAdapter = adapter;
        notifyDataHasChanged();
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        mOnBannerItemClickListener = listener;
    }

    /** Rebuilds the pages after the adapter's list changed. */
    public void notifyDataHasChanged() {
        mCount = mBannerAdapter == null ? 0 : mBannerAdapter.getCount();
        mPageAdapter.notifyDataSetChanged();
        updateTips();
        startTurning();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            stopTurning();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startTurning();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTurning();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTurning();
        super.onDetachedFromWindow();
    }

    private void startTurning() {
        mHandler.removeCallbacks(mTurnTask);
        if (mCount > 1) {
            mHandler.postDelayed(mTurnTask, TURN_INTERVAL);
        }
    }

    private void stopTurning() {
        mHandler.removeCallbacks(mTurnTask);
    }

    private void updateTips() {
        int position = mViewPager.getCurrentItem();
        if (position >= mCount) {
            mTipsTextView.setVisibility(View.GONE);
            return;
        }
        bindTips(mBannerAdapter, position);
        mTipsTextView.setVisibility(mTipsTextView.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private <T> void bindTips(HRBannerAdapter<T> adapter, int position) {
        adapter.bindTips(mTipsTextView, adapter.getItem(position));
    }

    private <T> void bindImage(HRBannerAdapter<T> adapter, ImageView imageView, int position) {
        adapter.bindImage(imageView, adapter.getItem(position));
    }

    /** One ImageView page per item; pages are rebuilt on every notify. */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bindImage(mBannerAdapter, imageView, position);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBannerItemClickListener != null) {
                        mOnBannerItemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
