/*
 * Drives the reporting state machine from Wi-Fi state broadcasts. It acts only while Wi-Fi is
 * enabling or enabled, none of the upload, GSLB or zipping services is running, and the security
 * reports status is 1. It then sends a NETWORK event when a file is present and Wi-Fi is
 * connected, and an EULA_ACCEPTED event otherwise. Disabling and disabled states do nothing, and
 * any other value is only logged.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.StateMachine;
import com.samsung.android.securitylogagent.util.DeviceInfo;

/**
 * Reacts to Wi-Fi state changes.
 * 
 */
public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("SecurityLogAgent", "NetworkReceiver : Network Change Receiver Is Called");

		// A missing extra gives -1, which matches no WifiManager state and so reaches the default
		// branch.
		int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
		Log.d("SecurityLogAgent", "NetworkReceiver : Wifi_state is "+wifi_state);
		
		switch(wifi_state){
		
		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_DISABLED:
        	break;
		
		case WifiManager.WIFI_STATE_ENABLING:
		// Enabling and enabled share this path; the connection check further down chooses between
		// the two events.
		case WifiManager.WIFI_STATE_ENABLED :{//wifi is enabling or enabled
        	
        	boolean upload_running = DeviceInfo.isServiceRunning(context,
					"com.samsung.android.securitylogagent.services.FileUploadService");

			boolean gslb_running = DeviceInfo.isServiceRunning(context,
					"com.samsung.android.securitylogagent.services.GslbService");
			
			boolean zipping_running = DeviceInfo.isServiceRunning(context,
					"com.samsung.android.securitylogagent.services.FileZippingService");

			// If any of the three services is running, the broadcast changes nothing, so the state
			// machine is not moved while that work is under way.
			if (!upload_running && !gslb_running && !zipping_running) {
			
				// load settings
				KnoxConfiguration conf = new KnoxConfiguration(context);
				
				StateMachine state_machine = new StateMachine(conf,context);
				
				// Any status other than 1 sends no event.
				if(conf.getSecurityReportsStatus()==1){
					
					// Checks the actual connection, because an enabled radio is not necessarily a
					// connected network.
					if(conf.isFilePresent() && DeviceInfo.isWifiConnected(context)){

						Log.d("SecurityLogAgent", "NetworkReceiver : Set State to NETWORK");
						state_machine.handleEvent(Event.NETWORK);
						
					}else{
						// Sent whenever the file or the connection is missing, as long as the
						// status is 1.
						Log.d("SecurityLogAgent", "NetworkReceiver : Set State to EULA_ACCEPTED");
						state_machine.handleEvent(Event.EULA_ACCEPTED);
					}
					
				}
			
			}else
				Log.d("SecurityLogAgent", "NetworkReceiver : Upload, Zipping or GSLB Service is running");
			
			}
        	break;
        
        // Covers -1 and any state value not listed above.
        default : 
        	Log.d("SecurityLogAgent", "NetworkReceiver : Wifi_state is unknown");
        	break;
        }
        
	}

}
