/*
 * Starts GslbService under a wake lock, but only when it is not already running and the Knox
 * server address flag is not set in configuration.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.secutil.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.services.GslbService;

public class GslbReceiver extends WakefulBroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("SecurityLogAgent","GslbReceiver : Gslb Receiver Called ");
		
		// load settings
		KnoxConfiguration conf = new KnoxConfiguration(context);
		
		boolean gslb_running = DeviceInfo.isServiceRunning(context,
				"com.samsung.android.securitylogagent.services.GslbService");
		
		
		// Once the server address flag is set, this receiver never starts the service. An instance
		// that is already running also prevents a second start.
		if (!gslb_running && !conf.isKnoxServerAddressFlag()) {
			Log.d("SecurityLogAgent",
					"GslbReceiver : Gslb Service is not running ");
			
			Intent gslbIntent = new Intent(context, GslbService.class);
			startWakefulService(context, gslbIntent);
		}
		
	}
}
