/*
 * Receives which bottom sheet action, or cancel, the user tapped.
 */
package com.mitavik.taotaozhuan.Common.HR;

public interface HRSheetCallback {
    void Sheet1Confirm();

    void SheetCancel();

    void Sheet2Confirm();
}
