/*
 * Handles the dialog's cancel button by calling TimaAlertHandler.onPopupClosed, whatever the
 * button index.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
	
	final TimaAlertHandler popup;

	CloseClickListener(TimaAlertHandler popup) {
		this.popup = popup;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		popup.onPopupClosed();
	}
	
}
