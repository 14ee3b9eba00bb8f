/*
 * A lazily built singleton that acts only after init; before that the default handler is
 * untouched. Once installed it receives every uncaught exception of every thread in the process,
 * uses the stored context only for the package name in the log line, then defers to the handler
 * that was in place at init.
 */
package com.mitavik.taotaozhuan.Common.Util;

import android.content.Context;
import android.util.Log;

/**
 * Uncaught-exception handler for the app: logs the crash, then hands it on to the handler that
 * was installed before it (normally the system one, which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static CrashHandler instance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Installing twice must not make the handler hand on to itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in " + thread.getName() + " (" + mContext.getPackageName() + ")", throwable);
        // With no earlier handler, the crash is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
