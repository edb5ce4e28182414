/*
 * Positive-button handler for the denial dialog: it closes the dialog and tells the owning
 * DenialView's callback that the alert is finished.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class DenialOkListener implements DialogInterface.OnClickListener{
    final DenialView denialView;
    DenialOkListener(DenialView denialView) {
        this.denialView = denialView;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        denialView.callback.onFinished();
    }
}
