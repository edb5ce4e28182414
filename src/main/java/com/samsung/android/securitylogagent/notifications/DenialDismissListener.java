/*
 * Dismiss handler for the denial dialog that passes every close of the dialog to the owning
 * DenialView's callback.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class DenialDismissListener implements DialogInterface.OnDismissListener {
    final DenialView denialView;
    DenialDismissListener(DenialView denialView) {
        this.denialView = denialView;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {

        dialog.dismiss();
        denialView.callback.onFinished();
    }
}
