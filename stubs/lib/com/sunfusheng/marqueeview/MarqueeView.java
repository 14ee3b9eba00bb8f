// Small working replacement for the marquee library, written for this app.
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small working replacement for the marquee library's view, written for this app.
 * Shows one line of a list of texts at a time and moves to the next one every few seconds;
 * a tap reports the index and TextView of the line shown.
 */
public class MarqueeView extends FrameLayout {

    /** Told which line the user tapped. */
    public interface OnItemClickListener {
        void onItemClick(int position, TextView textView);
    }

    /**
     * Fixed at three seconds, whereas the library reads its roll interval from the mvInterval
     * layout attribute, which this stub ignores.
     */
    private static final long ROLL_INTERVAL = 3000;

    private final TextView mTextView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CharSequence> mNotices = new ArrayList<CharSequence>();
    private int mPosition;
    private OnItemClickListener mOnItemClickListener;

    private final Runnable mRollTask = new Runnable() {
        @Override
        public void run() {
            if (mNotices.size() > 1) {
                // The text swaps at once, with none of the library's flip animation.
                showNotice((mPosition + 1) % mNotices.size());
                mHandler.postDelayed(this, ROLL_INTERVAL);
            }
        }
    };

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextView = new TextView(context);
        mTextView.setSingleLine(true);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null && mPosition < mNotices.size()) {
                    mOnItemClickListener.onItemClick(mPosition, mTextView);
                }
            }
        });
    }

    /** Starts rolling through the given lines from the first one. */
    public void startWithList(List<? extends CharSequence> notices) {
        mNotices.clear();
        mNotices.addAll(notices);
        showNotice(0);
        startRolling();
    }

    /** Shows a single line. */
    public void startWithText(String notice) {
        // Shows the whole string as one ellipsized line, whereas the library splits long text into
        // several lines that roll.
        startWithList(Collections.singletonList(notice));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRolling();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mRollTask);
        super.onDetachedFromWindow();
    }

    private void showNotice(int position) {
        mPosition = position;
        mTextView.setText(position < mNotices.size() ? mNotices.get(position) : "");
    }

    private void startRolling() {
        mHandler.removeCallbacks(mRollTask);
        if (mNotices.size() > 1) {
            mHandler.postDelayed(mRollTask, ROLL_INTERVAL);
        }
    }
}
