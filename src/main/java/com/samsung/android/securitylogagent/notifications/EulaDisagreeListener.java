package com.samsung.android.securitylogagent.notifications;

import android.util.Log;
import android.view.View;

/**
 * Stores 0 and deletes local data. Unlike the popup listener's stateRejected branch, it does not
 * call cancelAlarms().
 */
class EulaDisagreeListener implements View.OnClickListener{
    final EulaActivity activity;
    EulaDisagreeListener(EulaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        activity.popupState = EulaActivity.stateRejected;

        //User selected Decline
        activity.logSettings.setSecurityReports(0);
        activity.notificationManager.cancel(7777);
        activity.deleteLocalData();
        activity.finish();
        Log.d("SecurityLogAgent", "EulaActivity: SendSecurityReport state: "+
                        activity.logSettings.getSecurityReportsStatus());
    }

}
