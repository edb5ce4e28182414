/*
 * Turns security reports off on any broadcast when the sales code is VZW. It writes 0 both to the
 * system setting send_security_reports and to the app configuration, and leaves both untouched for
 * other sales codes.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class NotificationReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// load settings
		KnoxConfiguration conf = new KnoxConfiguration(context);
		
		// Case-sensitive match with uppercase "VZW"; for example, "vzw" changes nothing.
		if (DeviceInfo.getSalesCode().equals("VZW")) {
			Settings.System.putInt(context.getContentResolver(), 
					"send_security_reports", 0);
				
			// updating flag
			conf.setSecurityReports(0);
		}
		
		
	}
}
