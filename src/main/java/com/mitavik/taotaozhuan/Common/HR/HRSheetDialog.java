/*
 * Shows a bottom sheet with two action buttons and a cancel button, and reports the tapped one
 * through HRSheetCallback. setSheetCallback must be called before show, because each button
 * dismisses the sheet and then calls its callback method.
 */
package com.mitavik.taotaozhuan.Common.HR;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.mitavik.taotaozhuan.R;

public class HRSheetDialog {

    private HRSheetCallback callback;
    private BottomSheetDialog adialog = null;

    public void setSheetCallback(HRSheetCallback callback) {
        this.callback = callback;
    }

    public void show(Context con, String SheetButton1Str, String SheetButton2Str, String CancelBtnStr) {

        LayoutInflater factory = LayoutInflater.from(con);
        View dialogView = factory.inflate(R.layout.dialog_sheet, null);

        Button dailog_sheet1_button = (Button) dialogView.findViewById(R.id.dailog_sheet1_button);
        Button dailog_sheet2_button = (Button) dialogView.findViewById(R.id.dailog_sheet2_button);
        Button dailog_cancel_button = (Button) dialogView.findViewById(R.id.dailog_cancel_button);

        dailog_sheet1_button.setText(SheetButton1Str);
        dailog_sheet1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback means that a sheet opened from the callback
                // through this object, which reassigns adialog, is not the one closed.
                adialog.dismiss();

                callback.Sheet1Confirm();
            }
        });

        dailog_sheet2_button.setText(SheetButton2Str);
        dailog_sheet2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adialog.dismiss();

                callback.Sheet2Confirm();
            }
        });

        dailog_cancel_button.setText(CancelBtnStr);
        dailog_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adialog.dismiss();

                callback.SheetCancel();
            }
        });

        adialog = new BottomSheetDialog(con);
        adialog.setContentView(dialogView);
        // Unlike HRAlertDialog, this sheet is cancelable: a back press or an outside tap closes it
        // without calling any callback method.
        adialog.setCancelable(true);
        adialog.show();

        // After show, the sheet container is found in the dialog window and made transparent, so
        // only the inflated layout's own background is visible.
        View v = adialog.getWindow().findViewById(R.id.design_bottom_sheet);
        v.setBackgroundResource(android.R.color.transparent);

    }
}
