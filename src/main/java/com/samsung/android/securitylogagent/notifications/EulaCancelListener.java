/*
 * Handles cancelling the explanatory dialog, for example with Back, in the same way as the
 * negative button: reports are set to 0, notification 7777 and any upload alarms are cancelled,
 * and the activity finishes without animation.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;
import android.util.Log;

class EulaCancelListener implements DialogInterface.OnCancelListener{
    final EulaActivity activity;
    EulaCancelListener(EulaActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("SecurityLogAgent","EulaActivity:EulaActivity cancelled");
        activity.logSettings.setSecurityReports(0);
        activity.notificationManager.cancel(7777);
        activity.cancelAlarms();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
