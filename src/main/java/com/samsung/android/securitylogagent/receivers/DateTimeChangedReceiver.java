/*
 * Re-evaluates the reporting state after a date or time change. It acts only when Wi-Fi is
 * connected, a file is present and an activation time is recorded. In that case it shows the
 * denial notification once more than a day has passed with status still -1, and it sends a NETWORK
 * event when the status is 1. Afterwards, if the state machine is in UPLOAD, the upload alarm is
 * cancelled and scheduled anew.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.State;
import com.samsung.android.securitylogagent.statemachine.StateMachine;
import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.notifications.DenialNotifier;

/**
 * Listen to changes in Date/Time.
 * 
 */
public class DateTimeChangedReceiver extends BroadcastReceiver{

	/**
	 * Prefix for log messages only; every message is logged under the SecurityLogAgent tag.
	 */
	private static String TAG = "DateTimeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("SecurityLogAgent", TAG+" : Date/Time Change Received");

		// load settings
		KnoxConfiguration conf = new KnoxConfiguration(context);

		StateMachine state_machine = new StateMachine(conf,context);
		
		Log.d("SecurityLogAgent", TAG+" : network = "+DeviceInfo.isWifiConnected(context));
		Log.d("SecurityLogAgent", TAG+" : is file present = "+conf.isFilePresent());
		Log.d("SecurityLogAgent", TAG+" : current Time mills = "+System.currentTimeMillis());
		Log.d("SecurityLogAgent", TAG+" : get activation time = "+conf.getActivationTime());
		Log.d("SecurityLogAgent", TAG+" : security report = "+conf.getSecurityReportsStatus());

		// An activation time of 0 or less means none has been recorded, so both branches are
		// skipped.
		if(DeviceInfo.isWifiConnected(context) &&
				conf.isFilePresent() &&
				conf.getActivationTime() > 0){

			//Show denial notification if SecurityReportsStatus is -1 and a day has passed since activation.
			if(conf.getSecurityReportsStatus() == -1 &&
					System.currentTimeMillis() - conf.getActivationTime() > 86400000L){
				
				DenialNotifier.showDenialNotification(context);
			}
			
			// Only status 1 drives the state machine; -1 or 0 send no event.
			if(conf.getSecurityReportsStatus() == 1){

				// change state to Network
				state_machine.handleEvent(Event.NETWORK);

				Log.d("SecurityLogAgent", TAG+" IsKnoxServerAddress "+conf.isKnoxServerAddressFlag());
				Log.d("SecurityLogAgent", TAG+" CurrentState = "+state_machine.getState());
				
			}
			
		}

		// Read after any event handled above, so the check sees the state that event produced.
		if(state_machine.getState() == State.UPLOAD){
			//Cancel alarm, set new event
			UploadScheduler scheduler = new UploadScheduler(conf,context);
			scheduler.cancelAlarm();
			scheduler.scheduleNextEvent();
		}
		
	}
}
