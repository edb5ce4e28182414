/*
 * Handles the dialog's reboot button by broadcasting android.intent.action.MASTER_CLEAR through
 * the handler's stored context, with CustomWipe set to 1 and an args line for recovery. It does
 * not call onPopupClosed itself; that is left to the dismissal that follows a button press.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

class WipeConfirmListener implements DialogInterface.OnClickListener {
	
	final TimaAlertHandler popup;
	
	WipeConfirmListener(TimaAlertHandler popup) {
		this.popup = popup;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent factoryReset = new Intent("android.intent.action.MASTER_CLEAR");
		factoryReset.putExtra("CustomWipe", 1);
		factoryReset.putExtra("args", "--tima_kernel_recovery\n");
		Log.d("SecurityLogAgent", "TimaView : MASTER_CLEAR!");
		popup.context.sendBroadcast(factoryReset);
	}

}
