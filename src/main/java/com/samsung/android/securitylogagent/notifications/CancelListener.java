/*
 * Passes a dialog cancel, such as a back press on a cancelable dialog, to
 * TimaAlertHandler.onPopupClosed so the finish callback runs.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	
	final TimaAlertHandler popup;
	
	CancelListener(TimaAlertHandler popup) {
		this.popup = popup;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		popup.onPopupClosed();
	}
}
