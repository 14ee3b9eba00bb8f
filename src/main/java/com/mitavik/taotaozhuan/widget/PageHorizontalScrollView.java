/*
 * Pages a horizontal scroller by whole widths: dispatchTouchEvent records where each touch starts,
 * onTouchEvent lets the scroller follow the finger until release and then picks a page from the
 * drag length, and scrollToPage clamps it, scrolls there and reports a change. mCurrentPage is the
 * state they share.
 */
package com.mitavik.taotaozhuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that moves by whole pages of its own width. A drag longer than the moving
 * distance turns to the next or previous page, a shorter one springs back; the listener hears
 * the new page index.
 */
public class PageHorizontalScrollView extends HorizontalScrollView {

    public interface OnClickMove {
        void OnClickmoveItem(int position);
    }

    private OnClickMove mMoveListener;
    private int mMovingDistance = 100;
    private int mCurrentPage = 0;
    private float mDownX;

    public PageHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drag length in pixels needed to turn the page.
     */
    public void setHorizontalMovingDistance(int distance) {
        mMovingDistance = distance;
    }

    public void setMoveListener(OnClickMove moveListener) {
        mMoveListener = moveListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children take the down event of a tap, so it is recorded here, before anyone sees it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(ev);
        }
        // End the drag without a fling, then snap to the page.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();

        // Positive dx means the finger moved left, a turn to the next page: with threshold 100 a
        // drag from x 400 to 250 gives dx 150 and page + 1; a cancelled gesture never turns.
        float dx = mDownX - ev.getX();
        int page = mCurrentPage;
        if (action == MotionEvent.ACTION_UP && dx > mMovingDistance) {
            page++;
        } else if (action == MotionEvent.ACTION_UP && dx < -mMovingDistance) {
            page--;
        }
        scrollToPage(page);
        return true;
    }

    private void scrollToPage(int page) {
        int pageWidth = getWidth();
        // Before layout or without a child there is nothing to page, and mCurrentPage and the
        // listener stay untouched.
        if (pageWidth == 0 || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        // Rounds up: a 300-pixel view over a 1000-pixel child gives (1000 + 299) / 300 = 4 pages,
        // so page is clamped to 0..3, and never fewer than one page.
        int pageCount = Math.max(1, (child.getWidth() + pageWidth - 1) / pageWidth);
        page = Math.max(0, Math.min(page, pageCount - 1));
        int maxScroll = Math.max(0, child.getWidth() - pageWidth);
        // The last page stops at the child's end: page 3 would scroll to 900 but is capped at 1000
        // - 300 = 700.
        smoothScrollTo(Math.min(page * pageWidth, maxScroll), 0);

        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mMoveListener != null) {
                mMoveListener.OnClickmoveItem(page);
            }
        }
    }
}
