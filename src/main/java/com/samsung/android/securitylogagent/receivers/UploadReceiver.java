/*
 * Receives the broadcast that UploadScheduler's alarm targets and starts FileUploadService under a
 * wake lock. It does so only when that service is not already running and the security report
 * setting equals 1, so an opted-out device or a duplicate trigger starts nothing.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.services.FileUploadService;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class UploadReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		KnoxConfiguration cfg = new KnoxConfiguration(context);
		Log.d("SecurityLogAgent", "UploadReceiver : Upload Receiver Called ");
		if (!DeviceInfo.isServiceRunning(context, "com.samsung.android.securitylogagent.services.FileUploadService")) {
			if (cfg.getSecurityReportsStatus()==1) {
				Log.d("SecurityLogAgent", "UploadReceiver : Upload Service is not running ");
				Intent uploadServiceIntent = new Intent(context, FileUploadService.class);
				startWakefulService(context, uploadServiceIntent);
			}
		}
	}

}
