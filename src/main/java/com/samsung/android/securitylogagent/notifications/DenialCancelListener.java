/*
 * Cancel handler for the denial dialog: it closes the dialog and reports completion through the
 * owning DenialView's callback, which must already be set.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class DenialCancelListener implements DialogInterface.OnCancelListener{
    final DenialView denialView;
    DenialCancelListener(DenialView denialView) {
        this.denialView = denialView;
    }
    @Override
    public void onCancel(DialogInterface dialog) {

        dialog.dismiss();
        denialView.callback.onFinished();
    }
}
