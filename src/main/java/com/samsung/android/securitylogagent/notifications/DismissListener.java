/*
 * Passes every dialog dismissal to TimaAlertHandler.onPopupClosed. A button press or a cancel also
 * dismisses the dialog, so the close handler can run more than once for one dialog.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

	final TimaAlertHandler popup;
	
	DismissListener(TimaAlertHandler popup) {
		this.popup = popup;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		popup.onPopupClosed();
	}

}
