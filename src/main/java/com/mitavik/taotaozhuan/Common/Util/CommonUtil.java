/*
 * Stateless static helpers: each method works only on its arguments and the constant tables,
 * except randomString, which also reads the clock. The two star-sign tables are indexed together
 * by month, so both must keep the same order, starting with the sign that January begins in.
 */
package com.mitavik.taotaozhuan.Common.Util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the screens: logging, toasts, number and date text, the soft keyboard
 * and the camera check.
 */
public class CommonUtil {

    /**
     * Log tag for HRLog, so all its messages can be filtered together.
     */
    private static final String TAG = "TTZ";

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final String[] CONSTELLATIONS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座"};

    // First day of the next sign in each month: before it the month's own sign still applies.
    private static final int[] CONSTELLATION_EDGE_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    public static void HRLog(String message) {
        Log.d(TAG, message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sold amount as shown in lists: below 10000 as is, otherwise in 万 with one decimal.
     */
    public static String getAmount(int amount) {
        if (amount < 10000) {
            return String.valueOf(amount);
        }
        // Locale.US keeps the decimal point a dot; e.g. 12345 gives 1.2345, shown as "1.2万", and
        // 99999 rounds to "10.0万".
        return String.format(Locale.US, "%.1f万", amount / 10000.0f);
    }

    /**
     * Star sign of a birthday written as yyyy-M-d (leading zeros optional), "" if it can't be read.
     */
    public static String getConstellations(String birthday) {
        // birthday must not be null; only the second and third parts are read, so any further
        // parts are ignored.
        String[] parts = birthday.split("-");
        if (parts.length < 3) {
            return "";
        }
        try {
            int month = Integer.parseInt(parts[1].trim());
            int day = Integer.parseInt(parts[2].trim());
            if (month < 1 || month > 12) {
                return "";
            }
            // Before the edge day the sign is the one at month - 1, from it on the next one; e.g.
            // 3-25 has edge 21, so index 3, 白羊座, while 12-25 gives index 12, which wraps to 0,
            // 摩羯座.
            int index = day < CONSTELLATION_EDGE_DAYS[month - 1] ? month - 1 : month;
            return CONSTELLATIONS[index % 12];
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Hides the soft keyboard of the activity's focused view.
     */
    public static void hiddenEditViewInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's window token still lets the keyboard be
            // hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the edit text and opens the soft keyboard for it.
     */
    public static void showEditViewInput(Context context, EditText editText) {
        // Both focus flags are set first because requestFocus fails on a view that can't take
        // focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True when the camera can be opened (permission granted and not held elsewhere).
     */
    public static boolean isCameraCanUse() {
        Camera camera = null;
        try {
            camera = Camera.open();
            // Camera.open() returns null on a device without a back-facing camera, so null counts
            // as unusable.
            return camera != null;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (camera != null) {
                // Released in finally, so the check never keeps the camera from the caller's own
                // open.
                camera.release();
            }
        }
    }

    /**
     * Random name for an upload: the current time plus six random lowercase letters or digits.
     */
    public static String randomString() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i < 6; i++) {
            // Each draw picks one of the 36 characters uniformly, so the result is the millisecond
            // count followed by six such characters.
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }
}
