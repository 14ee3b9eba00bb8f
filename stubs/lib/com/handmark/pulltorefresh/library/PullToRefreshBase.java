// Small working replacement for the pull-to-refresh library, written for this app.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small working replacement for the pull-to-refresh library, written for this app.
 * A vertical LinearLayout holding the refreshable view: dragging down while the view is at its
 * top (mode PULL_FROM_START or BOTH) or up while it is at its end (PULL_FROM_END or BOTH) far
 * enough starts a refresh and tells the OnRefreshListener2; the view stays refreshing until
 * onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls the view accepts. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    /** Told when the user pulls past the top (down) or past the end (up). */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told the vertical scroll of the wrapper; negative while pulled down. */
    public interface OnHeaderScrollListener<V extends View> {
        void OnHeaderScroll(int scrollY);
    }

    /** Finger travel is divided by this to get the pull distance. */
    private static final float FRICTION = 2.0f;
    /** Pull distance (dp) needed to start a refresh. */
    private static final int REFRESH_DISTANCE_DP = 50;

    private T mRefreshableView;
    private TextView mHeaderTextView;
    private TextView mFooterTextView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;
    private OnHeaderScrollListener<T> mOnHeaderScrollListener;
    private AbsListView.OnScrollListener mOnScrollListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullFromStart;
    private float mInitialY;
    private final int mTouchSlop;
    private final int mRefreshDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This is a fixed 50 dp threshold; the library instead starts a refresh once the pull
        // passes the height of its loading header.
        mRefreshDistance = (int) (REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density);

        // The refreshable view is built from the same attributes (columns, spacing, dividers);
        // the wrapper keeps the id, visibility and padding for itself.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(View.NO_ID);
        mRefreshableView.setVisibility(View.VISIBLE);
        mRefreshableView.setBackground(null);
        setPadding(0, 0, 0, 0);

        // Plain text tips replace the library's loading layouts, which show an image and change
        // their label between pull, release and refreshing.
        mHeaderTextView = createTipsView(context, "刷新中...");
        mFooterTextView = createTipsView(context, "加载中...");
        addView(mHeaderTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooterTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (mRefreshableView instanceof AbsListView) {
            ((AbsListView) mRefreshableView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(view, first, visibleCount, totalCount);
                    }
                }
            });
        }
    }

    /** Told as the list scrolls; unlike the list's own setter, it is not called at once. */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** Builds the view that scrolls inside the wrapper. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnHeaderScrollListener(OnHeaderScrollListener<T> listener) {
        mOnHeaderScrollListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Starts a refresh from code, as a pull down would. */
    public void setRefreshing() {
        if (!mRefreshing) {
            startRefreshing(true);
        }
    }

    /** Ends the refresh: hides the tips and lets the view be pulled again. */
    public void onRefreshComplete() {
        // Snaps back at once and runs even when no refresh is going on; the library acts only
        // while refreshing and scrolls back smoothly.
        mRefreshing = false;
        mBeingDragged = false;
        mHeaderTextView.setVisibility(View.GONE);
        mFooterTextView.setVisibility(View.GONE);
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialY = event.getY();
            mBeingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mBeingDragged) {
            checkDragStart(event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mBeingDragged = false;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    checkDragStart(event.getY());
                }
                if (mBeingDragged) {
                    int pull = Math.round((event.getY() - mInitialY) / FRICTION);
                    // Never pull the other way past the resting position.
                    pull = mPullFromStart ? Math.max(pull, 0) : Math.min(pull, 0);
                    scrollTo(0, -pull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(getScrollY()) >= mRefreshDistance) {
                        startRefreshing(mPullFromStart);
                    } else {
                        scrollTo(0, 0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnHeaderScrollListener != null) {
            mOnHeaderScrollListener.OnHeaderScroll(t);
        }
    }

    private boolean isPullEnabled() {
        // No pull starts during a refresh, but touches still reach the inner view so it keeps
        // scrolling; by default the library intercepts moves while refreshing, so the inner view
        // cannot scroll then.
        return mMode != Mode.DISABLED && !mRefreshing && isEnabled();
    }

    /** Starts a drag once the finger has moved past the slop toward an allowed, open edge. */
    private void checkDragStart(float y) {
        float dy = y - mInitialY;
        if (Math.abs(dy) <= mTouchSlop) {
            return;
        }
        if (dy > 0 && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && !canScroll(-1)) {
            mPullFromStart = true;
            mBeingDragged = true;
        } else if (dy < 0 && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH) && !canScroll(1)) {
            mPullFromStart = false;
            mBeingDragged = true;
        }
        if (mBeingDragged) {
            // Measure the pull from here so the slop does not count.
            mInitialY = y;
        }
    }

    private boolean canScroll(int direction) {
        if (mRefreshableView instanceof AbsListView) {
            return ((AbsListView) mRefreshableView).canScrollList(direction);
        }
        return mRefreshableView.canScrollVertically(direction);
    }

    private void startRefreshing(boolean fromStart) {
        mRefreshing = true;
        // The library keeps the wrapper scrolled to show its loading header while refreshing; here
        // the wrapper returns to rest and a tips view is shown instead.
        scrollTo(0, 0);
        (fromStart ? mHeaderTextView : mFooterTextView).setVisibility(View.VISIBLE);
        if (mOnRefreshListener != null) {
            if (fromStart) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    private static TextView createTipsView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(0, padding, 0, padding);
        textView.setVisibility(View.GONE);
        return textView;
    }
}
