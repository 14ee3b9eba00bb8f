// Small working replacement for the banner library, written for this app.
package com.mofeng.banner;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Small working replacement for the banner library's adapter, written for this app.
 * Holds the caller's list (read live, so the caller may change it and then call
 * HRBanner.notifyDataHasChanged()) and binds one item to a page image and to the tips text.
 */
public abstract class HRBannerAdapter<T> {

    private final List<T> mDataList;

    public HRBannerAdapter(List<T> dataList) {
        mDataList = dataList;
    }

    /** Shows the item's text in the banner's tips line. */
    protected abstract void bindTips(TextView tv, T t);

    /** Loads the item's picture into a page. */
    public abstract void bindImage(ImageView imageView, T t);

    int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    T getItem(int position) {
        return mDataList.get(position);
    }
}
