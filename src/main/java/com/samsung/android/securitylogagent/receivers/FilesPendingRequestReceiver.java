/*
 * Forwards a pending file's path and type from the incoming intent to FileZippingService under the
 * same extra names, holding a wake lock during the hand-off.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.samsung.android.securitylogagent.services.FileZippingService;

/***
 * Starts the zipping service for a pending file.
 */
public class FilesPendingRequestReceiver extends WakefulBroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("SecurityLogAgent","FilesPendingRequestReceiver : Files Pending Request Receiver Called ");

		String fullPath = intent.getStringExtra("file_path");
		Log.d("SecurityLogAgent","FilesPendingRequestReceiver : File path = " + fullPath );

		String file_type = intent.getStringExtra("file_type");
		Log.d("SecurityLogAgent","FilesPendingRequestReceiver : File Type = " + file_type );

		// Built before the check, so it is simply discarded if the extras are missing.
		Intent zippingIntent  = new Intent(context, FileZippingService.class);
		
		// Both extras are required; if either is null, no service starts. Unlike the AASA and AMS
		// receivers, this one does not check whether the upload service is running.
		if( null != fullPath && null != file_type ) {
			zippingIntent.putExtra("file_path", fullPath);
			zippingIntent.putExtra("file_type", file_type);

			startWakefulService(context, zippingIntent);
		}
	}
}
