/*
 * A plain ScrollView with only the constructor used when inflating from layout XML; it adds no
 * behaviour of its own.
 */
package com.mitavik.taotaozhuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView that holds the category tabs of QuanActivity and SaleActivity.
 */
public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
