/*
 * Builds a shared, centred, non-cancelable progress dialog that closes itself after ten seconds.
 * createDialog starts a static 10,000 ms timer and keeps the dialog in a static field; the caller
 * must show it. Dismiss closes the dialog and cancels the timer.
 */
package com.mitavik.taotaozhuan.Common.HR;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;

import com.mitavik.taotaozhuan.R;

public class HRProgressDialog extends Dialog {

    private Context context = null;
    private static HRProgressDialog progressDialog;

    /**
     * The 1,000 ms ticks do nothing; only onFinish acts, dismissing the dialog that createDialog
     * built most recently.
     */
    static CountDownTimer verifyTimer = new CountDownTimer(10000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    public HRProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public HRProgressDialog(Context context, int theme) {
        super(context, theme);

    }

    public static HRProgressDialog createDialog(Context context) {

        verifyTimer.start();
        progressDialog = new HRProgressDialog(context, R.style.HRProgressDialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Not cancelable, so a back press does not close it; only Dismiss or the timer does.
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    public static void Dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            verifyTimer.cancel();
        }
    }
}
