/*
 * Negative button of the explanatory dialog: it stores 0 for security reports, cancels
 * notification 7777 and any upload alarms, and finishes the activity without animation, leaving
 * local log data in place.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.DialogInterface;

class EulaNegativeListener implements DialogInterface.OnClickListener{
    final EulaActivity activity;
    EulaNegativeListener(EulaActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        activity.logSettings.setSecurityReports(0);
        activity.notificationManager.cancel(7777);
        activity.cancelAlarms();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

}
