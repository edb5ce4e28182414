/*
 * Posts a single notification under id 7777 that asks the user to pick the denial reporting
 * service. Tapping it opens EulaActivity, marked as coming from SendSecurityNotification. Swiping
 * it away broadcasts the NOTI_DISMISSED action. The body text depends on the device: tablets get
 * one string, phones with sales code VZW another, and all other phones a global string.
 */
package com.samsung.android.securitylogagent.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class DenialNotifier {
	@SuppressWarnings("deprecation")
	public static void showDenialNotification(Context context) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Removes any earlier copy with this id before it is posted again below.
		notificationManager.cancel(7777);

		Notification notification = null;

		KnoxConfiguration conf = new KnoxConfiguration(context);

		if (notification == null) {

			// make a dismiss intent
			Intent intentNotiDismissed = new Intent(
					"com.samsung.android.securitylogagent.SendSecurityNotification.NOTI_DISMISSED");
			// Request code 1 with FLAG_UPDATE_CURRENT keeps one dismiss PendingIntent and
			// refreshes it on each call.
			PendingIntent notiDismissedIntent = PendingIntent.getBroadcast(
					context,
					1,
					intentNotiDismissed, PendingIntent.FLAG_UPDATE_CURRENT);
			
			int descriptionId;
			
			// create tapped intent
			Intent intentNotiTapped = new Intent(context, EulaActivity.class);
			intentNotiTapped.putExtra("intentFrom",
					"SendSecurityNotification");
			// NEW_TASK is required when starting an activity from a non-activity context such as a
			// receiver. CLEAR_TOP brings an existing EulaActivity forward instead of stacking
			// another.
			intentNotiTapped.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent notiTappedIntent = PendingIntent.getActivity(context,
					0 /* Request code */, intentNotiTapped, 0);
			// Tablets always get the tablet text, whatever their sales code. Phones compare the
			// sales code case-sensitively with "VZW".
			if (conf.isTablet()) {
				descriptionId = R.string.select_denial_reporting_service_vzw_tablet;
			} else {
				if (DeviceInfo.getSalesCode().equals("VZW")) {
					descriptionId = R.string.select_denial_reporting_service_vzw;
				} else {
					descriptionId = R.string.select_denial_reporting_service_global;
				}
			}
			
			// The same string is used as the collapsed text and as the expanded big text.
			// setWhen(0) gives the notification a fixed zero timestamp.
			Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.myfiles_thumb_etc)
					.setContentTitle(context.getString(R.string.denial_reporting_service_vzw))
					.setContentText(context.getString(descriptionId))
					.setStyle(new Notification.BigTextStyle().bigText(context.getString(descriptionId)))
					.setContentIntent(notiTappedIntent)
					.setDeleteIntent(notiDismissedIntent)
					.setWhen(0);
			notification = builder.build();

		}

		// Because the same id was cancelled first, at most one of these notifications is shown at
		// a time.
		notificationManager.notify(7777, notification);
	}

}
