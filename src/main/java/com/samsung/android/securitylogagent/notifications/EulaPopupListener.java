/*
 * Acts on EulaActivity.popupState, and is the listener that moves it from stateInitial to
 * stateDisplayed.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Positive button of the explanatory dialog. Its effect depends on popupState, and stateDisplayed
 * does nothing.
 */
class EulaPopupListener implements DialogInterface.OnClickListener{
    final EulaActivity activity;
    EulaPopupListener(EulaActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The dialog is closed first in every state, including stateDisplayed, where nothing else
        // happens.
        dialog.dismiss();
        if (activity.popupState == EulaActivity.stateInitial) {
            // Stores 0 before the agreement screen appears, so reports stay off until agree is
            // pressed.
            activity.logSettings.setSecurityReports(0);
            activity.popupState = EulaActivity.stateDisplayed;
            Log.d("SecurityLogAgent","EulaActivity:Displaying EULA");
            activity.showEulaContent();
        } else if (activity.popupState == EulaActivity.stateAccepted) {
            activity.logSettings.setSecurityReports(1);
            activity.notificationManager.cancel(7777);
            Log.d("SecurityLogAgent","EulaActivity:EULA Accepted");
            // markEulaAccepted moves the state machine only when it is in FILE_EXISTS.
            activity.markEulaAccepted();
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else if (activity.popupState == EulaActivity.stateRejected) {

            //User selected Decline
            activity.logSettings.setSecurityReports(0);
            activity.notificationManager.cancel(7777);
            Log.d("SecurityLogAgent","EulaActivity:EULA Rejected");
            // Alarms are cancelled before local data is deleted. Deletion can send START to the
            // state machine and change the state that cancelAlarms checks.
            activity.cancelAlarms();
            activity.deleteLocalData();
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }

    }
}
