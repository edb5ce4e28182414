/*
 * Receives the AMS notification broadcast and starts FileZippingService for the file named in the
 * AMS_LOG_FILE extra, under a wake lock. The path is passed on as file_path, and the action string
 * is passed on as file_type.
 */
package com.samsung.android.securitylogagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.services.FileZippingService;

/**
 * Class stepping in when file for AMS needs to be zipped
 */
public class AmsReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d("SecurityLogAgent"," AmsReceiver : Intent Received : " + action );

        // Only this exact action is handled; anything else is logged and skipped.
        if ("samsung.intent.action.knox.AMS_NOTIFICATION".equals(action)) {

            String fullPath = intent.getStringExtra("AMS_LOG_FILE");
            Log.d("SecurityLogAgent"," AmsReceiver : File path = " + fullPath );

            // A missing or empty extra leaves nothing to zip, so no service is started.
            if(!TextUtils.isEmpty(fullPath)) {

                boolean upload_running = DeviceInfo.isServiceRunning(context,
                        "com.samsung.android.securitylogagent.services.FileUploadService");

                // A running upload service causes this request to be dropped, with no retry from
                // this receiver.
                if (!upload_running) {
                    Log.d("SecurityLogAgent", " AmsReceiver : Start file Zipping Service ");
                    Intent zippingIntent = new Intent(context, FileZippingService.class);
                    zippingIntent.putExtra("file_path", fullPath);
                    zippingIntent.putExtra("file_type", "samsung.intent.action.knox.AMS_NOTIFICATION");
                    // The wake lock taken here is held until the service completes the wakeful
                    // intent.
                    startWakefulService(context, zippingIntent);
                }
            }
        }

    }
}
