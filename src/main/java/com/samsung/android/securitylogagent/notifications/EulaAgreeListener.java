/*
 * Click handler for the agree button on the agreement screen, which is disabled until the checkbox
 * listener acts on it.
 */
package com.samsung.android.securitylogagent.notifications;

import android.util.Log;
import android.view.View;

/**
 * Stores 1, lets the state machine move on from FILE_EXISTS and finishes.
 */
class EulaAgreeListener implements View.OnClickListener{
    final EulaActivity activity;
    EulaAgreeListener(EulaActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {

        //Agree Button is clicked
        activity.popupState = EulaActivity.stateAccepted;
        activity.logSettings.setSecurityReports(1);
        // Removes the notification with id 7777, the same id the other EULA listeners cancel.
        activity.notificationManager.cancel(7777);
        activity.markEulaAccepted();
        activity.finish();
        // Logged after the update, so the status read back reflects the stored value.
        Log.d("SecurityLogAgent", "EulaActivity: SendSecurityReport state: "+
                activity.logSettings.getSecurityReportsStatus());
    }

}
