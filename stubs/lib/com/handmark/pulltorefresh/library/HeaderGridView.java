// Small working replacement for the pull-to-refresh library, written for this app.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the pull-to-refresh library's header grid, written for this app.
 * A GridView that shows header views above its items. Each header takes one whole row: the first
 * cell holds the header stretched to the grid's width, the other cells of that row are empty, so
 * item positions start at (headers x columns).
 */
public class HeaderGridView extends GridView {

    private final List<FullWidthLayout> mHeaders = new ArrayList<FullWidthLayout>();
    private HeaderAdapter mHeaderAdapter;
    /** Column count asked for by XML or setNumColumns; used until the grid has measured. */
    private int mRequestedColumns;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a view shown in a full row above the items. */
    public void addHeaderView(View view) {
        FullWidthLayout layout = new FullWidthLayout(getContext());
        layout.addView(view);
        mHeaders.add(layout);
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mHeaderAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mRequestedColumns = numColumns;
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the column count is only known now; re-lay the header rows if it moved.
        if (mHeaderAdapter != null && mHeaderAdapter.mColumns != columns()) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        int columns = getNumColumns();
        if (columns > 0) {
            return columns;
        }
        return mRequestedColumns > 0 ? mRequestedColumns : 1;
    }

    /** Measures itself as wide as the grid's content area, whatever cell width it is given. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Empty cell next to a header, as tall as the header so the next row starts below it. */
    private static class FillerView extends View {

        private final View mHeader;

        FillerView(Context context, View header) {
            super(context);
            mHeader = header;
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    /** Puts the header rows ahead of the wrapped adapter's items. */
    private class HeaderAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;
        private int mColumns;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mColumns = columns();
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            mColumns = columns();
            super.notifyDataSetChanged();
        }

        private int headerCells() {
            return mHeaders.size() * mColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never handed back as convert views.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE
                    : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return mAdapter.getView(position - headerCells(), convertView, parent);
            }
            FullWidthLayout header = mHeaders.get(position / mColumns);
            if (position % mColumns == 0) {
                return header;
            }
            return new FillerView(parent.getContext(), header);
        }
    }
}
