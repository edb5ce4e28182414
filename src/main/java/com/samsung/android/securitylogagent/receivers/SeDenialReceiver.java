/*
 * Reacts to the knox denial broadcast in two independent steps: it may post a denial notification,
 * and it may hand the reported denial log file to FileZippingService. The notification path runs
 * through showDenialNotification, which opens SecurityLogAgentActivity with the process info. The
 * zipping path uses startWakefulService, so the device stays awake until the service releases the
 * wake lock. Both steps read extras from the same incoming intent, and neither depends on the
 * other's outcome.
 */
package com.samsung.android.securitylogagent.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.notifications.SecurityLogAgentActivity;
import com.samsung.android.securitylogagent.services.FileZippingService;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class SeDenialReceiver extends WakefulBroadcastReceiver {
	/**
	 * Fixed id for every denial notification, so a new denial replaces the visible one instead of
	 * stacking.
	 */
	private static final int NOTIFICATION_ID = SeDenialReceiver.class.hashCode();

	private void showDenialNotification(Context context,String procInfo) {
	        String title = context.getString(R.string.denial_msg_title);
	        String text = context.getString(R.string.denial_noti_msg);
	        Intent intent = new Intent(context, SecurityLogAgentActivity.class);
			// Flag 0 marks a denial; TimaReceiver sends 1 to the same activity.
			intent.putExtra("DenialTimaflag", 0);
			intent.putExtra("PROC_INFO", procInfo);
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
	        // extras, so a tap always carries the latest procInfo.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Notification notification = new Notification.Builder(context)
		        .setContentTitle(title)
		        .setContentText(text)
		        .setSmallIcon(R.drawable.shield)
		        .setAutoCancel(true)
		        .setWhen(0L)
		        .setContentIntent(pendingIntent)
		        .setOnlyAlertOnce(true)
		        .setStyle(new Notification.BigTextStyle().bigText(text))
		        .build();
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.notify(null, NOTIFICATION_ID, notification);
	    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("SecurityLogAgent", " SeDenialReceiver : Intent received : "+action);

    	if("samsung.intent.action.knox.DENIAL_NOTIFICATION".equals(action)) {
    		boolean is_engg_bin = DeviceInfo.isEngBuild();
			boolean is_userdebug = DeviceInfo.isUserDebug();
			boolean is_factory_binary = DeviceInfo.isFactoryBinary();
    		boolean isNotification = intent.getBooleanExtra("isNotification", false);
    		String procInfo=intent.getStringExtra("PROC_INFO");
    		// The notification is shown only on user builds (not eng, userdebug or factory), only
    		// when the sender set isNotification and notifications are not blocked; the log file
    		// below is handled either way.
    		if(!is_factory_binary &&!is_engg_bin && !is_userdebug && isNotification && !DeviceInfo.isNotificationBlocked(context)) {
    			showDenialNotification(context,procInfo);
    		}
    		String fileName = intent.getStringExtra("DENIAL_LOG_FILE");
    		if(!TextUtils.isEmpty(fileName)){
    			// If either service is already running, the file path from this broadcast is not
    			// passed on.
    			if (!DeviceInfo.isServiceRunning(context, "com.samsung.android.securitylogagent.services.FileUploadService") &&
    					!DeviceInfo.isServiceRunning(context, "com.samsung.android.securitylogagent.services.FileZippingService")) {
    				Log.d("SecurityLogAgent", " SeDenialReceiver : Start file Zipping Service ");
    				Intent fileZippingServiceIntent = new Intent(context, FileZippingService.class);
    				fileZippingServiceIntent.putExtra("file_path", fileName);
    				fileZippingServiceIntent.putExtra("file_type", "samsung.intent.action.knox.DENIAL_NOTIFICATION");
    				startWakefulService(context, fileZippingServiceIntent);
    			}
    		}
    	}
	}
}
