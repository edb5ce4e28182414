/*
 * Applies a change of the send-security-reports setting. Turning it on opens EulaActivity for
 * consent; turning it off records the opt-out in KnoxConfiguration and drives StateMachine with an
 * event chosen by whether the configuration file already exists.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.notifications.EulaActivity;
import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.StateMachine;

public class SettingsChangeReceiver extends BroadcastReceiver {

    private StateMachine stateManager;
    @Override
    public void onReceive(Context context, Intent intent) {

        boolean sendReports = intent.getBooleanExtra("IS_SEND_SECURITY_REPORT", false) ;
        int txtColor = intent.getIntExtra("ACTIONBAR_TEXT_COLOR" , 0);
        Log.d("SecurityLogAgent", "SettingsChangeReceiver: intent received with value " + sendReports);
        if(sendReports)
        {
            Intent eulaIntent = new Intent(context, EulaActivity.class);
            eulaIntent.putExtra("intentFrom", "SettingsChangeReceiver");
            eulaIntent.putExtra("ActionbarTextColor" , txtColor);
            // NEW_TASK is needed because a receiver context is not an activity; CLEAR_TOP removes
            // any activities above an existing EulaActivity in that task.
            eulaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(eulaIntent);
        } else
        {
            KnoxConfiguration cfg = new KnoxConfiguration(context);
            // The opt-out value 0 is written into cfg before the state machine is built from that
            // same cfg.
            cfg.setSecurityReports(0);
            stateManager = new StateMachine(cfg, context);
            if(cfg.isFilePresent()) {
				stateManager.handleEvent(Event.FILE_EXISTS);
                Log.d("SecurityLogAgent", "SettingsChangeReceiver: Change state to file exists");
            }
            else {
                stateManager.handleEvent(Event.START);
                Log.d("SecurityLogAgent", "SettingsChangeReceiver: Change state to start");
            }
        }
    }
}
