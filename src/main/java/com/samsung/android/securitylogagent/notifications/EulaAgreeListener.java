package com.samsung.android.securitylogagent.notifications;

import android.util.Log;
import android.view.View;

/**
 * Stores 1 and finishes. markEulaAccepted() is not called here, so the state machine does not
 * advance on this path.
 */
class EulaAgreeListener implements View.OnClickListener{
    final EulaActivity activity;
    EulaAgreeListener(EulaActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View arg0) {

        //Agree Button is clicked
        activity.popupState = 3;
        activity.logSettings.setSecurityReports(1);
        activity.notificationManager.cancel(7777);
        activity.finish();
        Log.d("SecurityLogAgent", "EulaActivity: SendSecurityReport state: "+
                activity.logSettings.getSecurityReportsStatus());
    }

}
