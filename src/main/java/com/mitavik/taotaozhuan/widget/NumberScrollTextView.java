/*
 * Shows a number with three decimals and can animate it: setFromAndEndNumber stores the range and
 * shows the end value, then start runs a ValueAnimator between the two and rewrites the text on
 * every frame.
 */
package com.mitavik.taotaozhuan.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * TextView showing an amount with three decimals that can count up from one number to another.
 */
public class NumberScrollTextView extends TextView {

    private float mFromNumber;
    private float mEndNumber;
    /**
     * Count length in milliseconds; setDuration only affects the next start().
     */
    private long mDuration = 1000;
    private ValueAnimator mAnimator;

    public NumberScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the numbers to count between and shows the end number until start() is called.
     */
    public void setFromAndEndNumber(float fromNumber, float endNumber) {
        mFromNumber = fromNumber;
        mEndNumber = endNumber;
        // Stops a running count so its later frames cannot overwrite the new end number.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        showNumber(endNumber);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * Counts from the from-number up to the end number over the duration.
     */
    public void start() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mFromNumber, mEndNumber);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showNumber((Float) animation.getAnimatedValue());
            }
        });
        // Shows the start value at once so the end value set earlier is not visible before the
        // first frame.
        showNumber(mFromNumber);
        mAnimator.start();
    }

    private void showNumber(float number) {
        // Locale.US keeps a dot as separator, e.g. 1.5 shows as "1.500".
        setText(String.format(Locale.US, "%.3f", number));
    }
}
