/*
 * Handles the knox TIMA broadcast: for statuses 2, 3 and 4 it posts an integrity warning, and for
 * any reported log file it starts FileZippingService under a wake lock. showTimaNotification picks
 * the message from the status and the tap target from the device. When KAP looks supported and the
 * package handles the security action, a tap sends a broadcast to the package from
 * DeviceInfo.getSmartManagerPackage; otherwise it opens SecurityLogAgentActivity with the status.
 * The notification id is the message's string resource id, so each kind of warning occupies its
 * own slot.
 */
package com.samsung.android.securitylogagent.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.notifications.SecurityLogAgentActivity;
import com.samsung.android.securitylogagent.services.FileZippingService;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class TimaReceiver extends WakefulBroadcastReceiver {

	public void showTimaNotification(int timaStatus,Context context)
	{
		// Stays 0 only for a status outside 2 to 4, which onReceive never passes.
		int tima_id=0;
		String message = "";
		String title = context.getString(R.string.detect_noti);
		String salesCode = DeviceInfo.getSalesCode();

		switch(timaStatus)
		{
		case 2:
			// Status 2 gets a sales-code-specific wording, but both wordings share one
			// notification id and so replace each other.
			if (salesCode.equals("att")) {
				message = context.getString(R.string.tima_selinux_off_att);
			} else {
				message = context.getString(R.string.tima_selinux_off);
			}
			tima_id = R.string.tima_selinux_off;

			break;
		case 3 :
		// Statuses 3 and 4 share one message and one notification id.
		case 4 :
			message = context.getString(R.string.tima_kernel_modified);
			tima_id = R.string.tima_kernel_modified;
			break;
		}

		PendingIntent pendingIntent;

		String packageName = DeviceInfo.getSmartManagerPackage(context);
		Log.d("SecurityLogAgent", "TimaReceiver Get SmartManagerPkg: " + packageName);

		// KAP is supported unless both the knox config and the KAP date are at their defaults
		if (packageName != null && (!"v00".equals(SystemProperties.get("ro.config.knox", "v00"))
				|| !"0".equals(SystemProperties.get("persist.sys.kap.date", "0")))) {
			// The security action must resolve to an activity and KAP must not be blocked;
			// otherwise the fallback below is used even when KAP is supported.
			if (DeviceInfo.hasActivityForAction(context, "com.samsung.android.sm.ACTION_SECURITY")
					&& !DeviceInfo.isKapBlocked()) {
				Log.d("SecurityLogAgent", "TimaReceiver CASE 1 : KAP supported and SM package exists. Showing SmartManager " +salesCode);
				Intent playInfoIntent = new Intent("samsung.intent.action.knox.TIMA_APPLICATION");
				playInfoIntent.setPackage(packageName);
				pendingIntent = PendingIntent.getBroadcast(context, 0, playInfoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else {
				// The two branches differ only in the log line; both open
				// SecurityLogAgentActivity.
				if("ATT".equals(salesCode) || "XAS".equals(salesCode)){
					Log.d("SecurityLogAgent", "TimaReceiver CASE 3 : KAP supported  but SM package doesn't exist . Showing KAP in settings " +salesCode);
				}
				else{
					Log.d("SecurityLogAgent", "TimaReceiver CASE 2 : KAP is supported . but  Showing old TIMA dialog . ");
				}
				Intent i = new Intent(context, SecurityLogAgentActivity.class);
				i.putExtra("TIMA_STATUS", timaStatus);
				// Flag 1 tells this apart from the denial notification, which sends 0.
				i.putExtra("DenialTimaflag", 1);
				pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		else{
			 Log.d("SecurityLogAgent", "TimaReceiver CASE 4 : KAP is not supported . Showing old TIMA dialog . ");
			 Intent i = new Intent(context, SecurityLogAgentActivity.class);
			 i.putExtra("TIMA_STATUS", timaStatus);
			 i.putExtra("DenialTimaflag", 1);
			 pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(
						context);
		builder.setSmallIcon(R.drawable.ic_dialog_alert);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setAutoCancel(true);
		builder.setWhen(0L);
		builder.setOnlyAlertOnce(true);
		builder.setTicker(message, null);
		builder.setContentIntent(pendingIntent);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		builder.setStyle(bigTextStyle);
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With tima_id as the id, a repeat of the same status replaces the earlier notification,
		// while a status 2 and a status 3 notification can be shown side by side.
		notificationManager.notify(null, tima_id, notification);

	}
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.d("SecurityLogAgent", "TimaReceiver : Intent recieved = " + action);

		if ("samsung.intent.action.knox.TIMA_NOTIFICATION".equals(action)) {

			// A missing extra yields -1, which shows no notification but still lets the file step
			// run.
			int timaStatus = intent.getIntExtra("TIMA_STATUS=", -1);
            Log.d("SecurityLogAgent", "TimaReceiver : TIMA_STATUS=: " + timaStatus);

			if(2 == timaStatus || 3 == timaStatus || 4 == timaStatus) {
				if (!DeviceInfo.isNotificationBlocked(context)) {
					showTimaNotification(timaStatus, context);
				}
			}

			String fileName = intent.getStringExtra("TIMA_LOG_FILE");
			Log.d("SecurityLogAgent", "TimaReceiver : File path = " + fileName);
			if(!TextUtils.isEmpty(fileName)){
				// Only a running upload service suppresses zipping here.
				if (!DeviceInfo.isServiceRunning(context, "com.samsung.android.securitylogagent.services.FileUploadService")){
					Log.d("SecurityLogAgent", "TimaReceiver : Start file Zipping Service ");
					Intent fileZippingServiceIntent = new Intent(context, FileZippingService.class);
					fileZippingServiceIntent.putExtra("file_path", fileName);
					fileZippingServiceIntent.putExtra("file_type", "samsung.intent.action.knox.TIMA_NOTIFICATION");
					startWakefulService(context, fileZippingServiceIntent);
				}
			}
		}

	}
}
