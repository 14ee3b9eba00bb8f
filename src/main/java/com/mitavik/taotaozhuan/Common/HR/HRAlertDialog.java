/*
 * Shows a custom, non-cancelable alert with a title, a message, and cancel and confirm buttons,
 * and reports which button was tapped through HRAlertCallback. setAlertCallback must be called
 * before show, because each button calls the callback right after dismissing.
 */
package com.mitavik.taotaozhuan.Common.HR;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitavik.taotaozhuan.R;

public class HRAlertDialog {

    private AlertDialog adialog = null;
    private HRAlertCallback callback;

    public void setAlertCallback(HRAlertCallback callback) {
        this.callback = callback;
    }

    public void show(Context con, String titleStr, String messageStr, String CancelBtnStr, String ConfirmBtnStr) {

        View dialogView = LayoutInflater.from(con).inflate(R.layout.dialog_alert, null);

        TextView dailog_title_textview = (TextView) dialogView.findViewById(R.id.dailog_title_textview);
        TextView dailog_message_textview = (TextView) dialogView.findViewById(R.id.dailog_message_textview);

        Button dailog_cancel_button = (Button) dialogView.findViewById(R.id.dailog_cancel_button);
        Button dailog_confirm_button = (Button) dialogView.findViewById(R.id.dailog_confirm_button);

        dailog_title_textview.setText(titleStr);
        dailog_message_textview.setText(messageStr);

        dailog_cancel_button.setText(CancelBtnStr);
        dailog_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // adialog is assigned below before show, so it is set by the time a button can be
                // tapped. Dismissing before the callback means that a dialog opened from the
                // callback through this object, which reassigns adialog, is not the one closed.
                adialog.dismiss();
                callback.alertCancel();
            }
        });

        dailog_confirm_button.setText(ConfirmBtnStr);
        dailog_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adialog.dismiss();
                callback.alertConfirm();
            }
        });


        adialog = new AlertDialog.Builder(con).create();
        adialog.setView(dialogView);
        // Back presses and outside taps are ignored, so the dialog closes only through a button,
        // which then calls its callback method.
        adialog.setCancelable(false);
        adialog.show();
    }
}
