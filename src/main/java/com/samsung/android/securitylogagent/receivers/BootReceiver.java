/*
 * Records activation state and restores the upload alarm when its broadcasts arrive. On
 * setup-wizard completion it stores the current time as the activation time. It also marks the
 * model as diagnostic when the security reports status is not -1. Whenever the state machine is in
 * UPLOAD and the server address flag is set, it replaces the upload alarm. It ends by releasing
 * any wake lock the intent carries.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.statemachine.State;
import com.samsung.android.securitylogagent.statemachine.StateMachine;

/**
 * Android Device Booting Receiver
 * 
 */
public class BootReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		//Load settings
		KnoxConfiguration conf = new KnoxConfiguration(context);

		String action = intent.getAction();
		// Read before any setter below runs, so the diagnostic decision uses the status stored
		// before this broadcast.
		int securityReports = conf.getSecurityReportsStatus();

		Log.d("SecurityLogAgent", "BootReceiver : intent received =  " + action);
		Log.d("SecurityLogAgent", "BootReceiver : Get currentTimeMillis() :  " + System.currentTimeMillis());
		Log.d("SecurityLogAgent", "BootReceiver : getActivationTime = " + conf.getActivationTime());
		Log.d("SecurityLogAgent", "BootReceiver : get SEND_SECURITY_REPORTS = " + conf.getSecurityReportsStatus());

		// Built from the same configuration object, so its state check below sees the values set
		// just above.
		StateMachine state_machine = new StateMachine(conf,context);

		//This is intent sent after setup wizard is complete
		if (action.equals("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE")
				|| action.equals("com.sec.android.app.setupwizard.SETUPWIZARD_COMPLETE")) {

			//save activation time
			conf.setActivationTime(System.currentTimeMillis());
			// A status of -1 counts as not diagnostic; any other value, such as 0 or 1, counts as
			// diagnostic.
			conf.setDiagnosticModel((securityReports != -1));
			
			Log.d("SecurityLogAgent", "BootReceiver : model with diagnostic ?  " + conf.isDiagnosticModel());
			Log.d("SecurityLogAgent", "BootReceiver : Set Activation Time  " + conf.getActivationTime());
		}
		
		//Reschedule the upload when in upload state
		if(state_machine.getState() == State.UPLOAD && conf.isKnoxServerAddressFlag()){
			
			Log.d("SecurityLogAgent", "BootReceiver : Upload state schedule event "+ conf.getKnoxServerAddress());
		
			UploadScheduler scheduler = new UploadScheduler(conf,context);
			// Cancelling first means rescheduling leaves one pending alarm rather than adding a
			// second.
			scheduler.cancelAlarm();
			scheduler.scheduleNextEvent();
		
		}
		
		// completeWakefulIntent returns false when the intent carries no wake lock from
		// startWakefulService; the only effect here is which message is logged.
		if (WakefulBroadcastReceiver.completeWakefulIntent(intent)) {
			Log.d("SecurityLogAgent", "BootReceiver : completed task. Returning wakelock . ");
		} else {
			Log.d("SecurityLogAgent", "BootReceiver : completed task. Failed to return wakelock . ");
		}
	}

}
