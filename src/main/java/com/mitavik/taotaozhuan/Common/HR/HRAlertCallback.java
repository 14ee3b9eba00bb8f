/*
 * Receives whether the user tapped confirm or cancel in an alert.
 */
package com.mitavik.taotaozhuan.Common.HR;

public interface HRAlertCallback {
    void alertConfirm();

    void alertCancel();
}
