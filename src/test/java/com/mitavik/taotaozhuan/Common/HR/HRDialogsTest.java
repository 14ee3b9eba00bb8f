/*
 * Exercises the HR dialog classes over a BankRuleActivity built fresh before each test. Each
 * dialog is shown and found as ShadowDialog's latest, its text is checked and a button is clicked,
 * after which the dialog must be closed. Callbacks record their names in mCalls, so the order of
 * that list shows which button reached which callback. The progress test drives the main looper by
 * hand to time the automatic close.
 */
package com.mitavik.taotaozhuan.Common.HR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.mitavik.taotaozhuan.Activity.Bank.BankRuleActivity;
import com.mitavik.taotaozhuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The app's dialogs, shown over a real screen: their buttons reach the callbacks and close them. */
@RunWith(RobolectricTestRunner.class)
public class HRDialogsTest {

    private Activity mActivity;
    /**
     * JUnit creates a new instance for each test, so mCalls always starts empty.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(BankRuleActivity.class).setup().get();
    }

    @Test
    public void alertButtonsReachTheCallbackAndCloseTheDialog() {
        HRAlertCallback callback = new HRAlertCallback() {
            @Override
            public void alertConfirm() {
                mCalls.add("confirm");
            }

            @Override
            public void alertCancel() {
                mCalls.add("cancel");
            }
        };
        int[] buttons = {R.id.dailog_confirm_button, R.id.dailog_cancel_button};
        for (int button : buttons) {
            // A new dialog is made for every button, because each click must close the dialog it
            // belongs to.
            HRAlertDialog alertDialog = new HRAlertDialog();
            alertDialog.setAlertCallback(callback);
            alertDialog.show(mActivity, "提示", "确定退出吗？", "取消", "确定");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("确定退出吗？", ((TextView) dialog.findViewById(R.id.dailog_message_textview)).getText());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        // The list order matches the button order: confirm first, then cancel.
        assertEquals("[confirm, cancel]", mCalls.toString());
    }

    @Test
    public void sheetChoicesReachTheCallbackAndCloseTheSheet() {
        HRSheetCallback callback = new HRSheetCallback() {
            @Override
            public void Sheet1Confirm() {
                mCalls.add("sheet1");
            }

            @Override
            public void SheetCancel() {
                mCalls.add("cancel");
            }

            @Override
            public void Sheet2Confirm() {
                mCalls.add("sheet2");
            }
        };
        int[] buttons = {R.id.dailog_sheet2_button, R.id.dailog_sheet1_button, R.id.dailog_cancel_button};
        for (int button : buttons) {
            HRSheetDialog sheetDialog = new HRSheetDialog();
            sheetDialog.setSheetCallback(callback);
            sheetDialog.show(mActivity, "拍照", "从相册选择", "取消");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The second label passed to show must appear on the sheet2 button.
            assertEquals("从相册选择", ((TextView) dialog.findViewById(R.id.dailog_sheet2_button)).getText());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[sheet2, sheet1, cancel]", mCalls.toString());
    }

    @Test
    public void progressShowsUntilDismissedOrTenSecondsPass() {
        HRProgressDialog dialog = HRProgressDialog.createDialog(mActivity);
        dialog.show();
        assertTrue(dialog.isShowing());
        // Dismiss is called on the class, not the instance, yet it must close the dialog shown
        // above.
        HRProgressDialog.Dismiss();
        assertFalse(dialog.isShowing());

        // A request that never answers: the dialog closes by itself after 10 s.
        HRProgressDialog stuck = HRProgressDialog.createDialog(mActivity);
        stuck.show();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(stuck.isShowing());
        // Nine seconds leave the dialog open and two more close it, so the close falls after 9 s
        // and by 11 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(stuck.isShowing());
    }
}
