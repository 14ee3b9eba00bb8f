/*
 * Two stateless helpers for placing views by hand: one sizes a view before layout, the other moves
 * it by rewriting its margins.
 */
package com.mitavik.taotaozhuan.Common.Util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Measures views and places them at pixel offsets inside their parent.
 */
public class WidgetUtil {

    /**
     * Width the view wants for its content, measured before it has been laid out.
     */
    public static int getWidth(View view) {
        // UNSPECIFIED puts no limit on the view, so a wrap-content view reports its full content
        // width, even one wider than the screen.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }

    /**
     * Puts the view at (x, y) from its parent's top left through its left and top margins.
     */
    public static void setLayout(View view, int x, int y) {
        // The view must already have MarginLayoutParams, as given by parents such as LinearLayout
        // or FrameLayout; other params fail the cast.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(x, y, params.rightMargin, params.bottomMargin);
        view.setLayoutParams(params);
    }
}
