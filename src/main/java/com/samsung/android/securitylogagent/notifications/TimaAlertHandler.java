/*
 * Builds and shows an alert dialog for a status code read from the launching intent. The dialog
 * offers a reboot button, which broadcasts a recovery wipe request, and a cancel button.
 * initialize must run before show, because it stores the context, reads TIMA_STATUS and builds the
 * dialog. setCallback must run before the dialog can close. Every close path (the cancel button, a
 * back press or a dismissal) goes through onPopupClosed, which notifies the callback and drops the
 * dialog.
 */
package com.samsung.android.securitylogagent.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class TimaAlertHandler implements AlertHandler {
	
	/**
	 * Holds the TIMA_STATUS extra. It is -1 until initialize runs, and stays -1 if the extra is
	 * absent.
	 */
	private int status = -1;
	private AlertDialog dialog;
	private FinishCallback callback;
	
	/**
	 * Package-private so that WipeConfirmListener can send its broadcast through this context.
	 */
	Context context;
	
	/**
	 * Each listener is created once per handler and keeps a reference back to it; all three close
	 * listeners end in onPopupClosed.
	 */
	private final DialogInterface.OnClickListener rebootClickListener = new WipeConfirmListener(this);
	private final DialogInterface.OnClickListener cancelClickListener = new CloseClickListener(this);
	private final DialogInterface.OnCancelListener cancelListener = new CancelListener(this);
	private final DialogInterface.OnDismissListener dismissListener = new DismissListener(this);
	
	/**
	 * Resolves the message text from a base string id. Id 0 yields an empty string. On US devices
	 * the kernel-modified and SELinux-off ids map to tablet or phone variants, and any other id
	 * yields an empty string. Outside the US the id is used directly.
	 */
	private String getAlertMessage(int alertMsgId) {
		String alertMessage = "";
		KnoxConfiguration conf = new KnoxConfiguration(context);

		if (alertMsgId == 0) {
			Log.d("SecurityLogAgent", "TimaView : alertMsgId = " + alertMsgId);
		} else {
			String cscCountry = DeviceInfo.getCountryCode();
			String cscCode = DeviceInfo.getSalesCode();
			Log.d("SecurityLogAgent", "TimaView : CSC_COUTRY_CODE : " + cscCountry);
			if (cscCountry.equalsIgnoreCase("USA")) {
				// if device is tablet
				if (conf.isTablet()) {
					if (alertMsgId == R.string.popup_reboot_kernel_modified) {
						alertMessage = context.getString(R.string.popup_reboot_kernel_modified_vzw_tablet);
					} else if (alertMsgId == R.string.popup_reboot_selinux_off) {
						// Exact, case-sensitive match with lowercase "att"; any other code,
						// including "ATT", gets the vzw text.
						if (cscCode.equals("att")) {
							alertMessage = context.getString(R.string.popup_reboot_selinux_off_att_tablet);
						} else {
							alertMessage = context.getString(R.string.popup_reboot_selinux_off_vzw_tablet);
						}
					}
				} else {
					if (alertMsgId == R.string.popup_reboot_kernel_modified) {
						alertMessage = context.getString(R.string.popup_reboot_kernel_modified_vzw);
					} else if (alertMsgId == R.string.popup_reboot_selinux_off) {
						if (cscCode.equals("att")) {
							alertMessage = context.getString(R.string.popup_reboot_selinux_off_att);
						} else {
							alertMessage = context.getString(R.string.popup_reboot_selinux_off_vzw);
						}
					}
				}
			} else {
				// Non-US path: the base id itself supplies the text, for example status 3 shows
				// the plain kernel-modified string.
				alertMessage = context.getString(alertMsgId);
			}
			Log.d("SecurityLogAgent", "TimaView : AlertMsg = " + alertMessage);
		}

		return alertMessage;
	}
	
	/**
	 * Creates a dialog from the current status and context, so it must only run after initialize
	 * has stored both.
	 */
	private AlertDialog buildDialog() {
		int messageId = 0;
		
		String title = context.getString(R.string.detect_noti);
		
		// Status 2 selects SELinux off, and 3 or 4 select kernel modified. Any other status,
		// including -1, keeps id 0, so the dialog is built with an empty message.
		switch (status) {
		case 2:
			messageId = R.string.popup_reboot_selinux_off;
			break;
		case 3:
		case 4:
			messageId = R.string.popup_reboot_kernel_modified;
			break;
		default:
			Log.d("SecurityLogAgent", "TimaView : Can't be Here : " + status);
			break;
		}

		String alertMessage = getAlertMessage(messageId);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// Cancelable, so a back press first reaches CancelListener and then DismissListener.
		builder.setCancelable(true);
		builder.setMessage(alertMessage);
		builder.setNegativeButton(context.getString(R.string.cancel_text),
				cancelClickListener);
		builder.setPositiveButton(context.getString(R.string.reboot_now),
				rebootClickListener);
		builder.setOnCancelListener(cancelListener);
		builder.setOnDismissListener(dismissListener);

		Log.d("SecurityLogAgent", "TimaViewcreating tima Pop-up...");

		return builder.create();
	}
	
	/**
	 * Calls the callback first, so setCallback must have been called before any close. Clearing
	 * the dialog afterwards means a later show only logs.
	 */
	final void onPopupClosed() {
		callback.onFinished();
		Log.d("SecurityLogAgent", "TimaView : pop-up finish");
		dialog = null;
	}
	
	@Override
	public void show() {
		// After a close the field is null, so showing again requires another initialize.
		if (dialog != null) {
			dialog.show();
		} else {
			Log.d("SecurityLogAgent", "TimaView : mainTimaDialog is null");
		}
	}
	
	@Override
	public void initialize(Context context, Intent intent) {
		this.context = context;
		Log.d("SecurityLogAgent", "TimaView : onCreate ");
		// A missing extra gives -1, which buildDialog handles in its default branch.
		status = intent.getIntExtra("TIMA_STATUS", -1);
		dialog = buildDialog();
	}
	
	@Override
	public void setCallback(FinishCallback callback) {
		this.callback = callback;
	}	

}
