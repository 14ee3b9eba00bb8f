/*
 * One stateless dp-to-pixel conversion.
 */
package com.mitavik.taotaozhuan.Common.Util;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels for the screen's density.
 */
public class DisplayUtil {

    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 15dp at density 1.5 is 22.5,
        // giving 23.
        return (int) (dpValue * density + 0.5f);
    }
}
