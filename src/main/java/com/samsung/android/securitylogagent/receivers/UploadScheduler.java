/*
 * Decides when the next log upload should happen from the last upload time and the configured
 * interval in KnoxConfiguration. It either broadcasts an upload request right away or sets a
 * one-shot wake-up alarm aimed at UploadReceiver. createUploadIntent builds the same pending
 * intent each time, so scheduleAlarm replaces any earlier alarm and cancelAlarm removes it.
 */
package com.samsung.android.securitylogagent.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;

public class UploadScheduler {

	private final KnoxConfiguration prefs;
	private final Context context;
	/**
	 * Derived from the class name, so every instance uses the same request code, which is what
	 * lets cancelAlarm match the alarm set earlier.
	 */
	public static final int REQUEST_CODE = UploadScheduler.class.getName().hashCode();

	public UploadScheduler(final KnoxConfiguration prefs,
			final Context context) {
		this.context = context;
		this.prefs = prefs;
	}

	private void scheduleAlarm(long duration) {

		PendingIntent pendingIntent = createUploadIntent();

		// Schedule alarm, and force the device awake for this update:
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				(System.currentTimeMillis() + duration), pendingIntent);
	}

	private PendingIntent createUploadIntent() {
		Intent intent = new Intent(context, UploadReceiver.class);
		return PendingIntent.getBroadcast(context.getApplicationContext(), REQUEST_CODE, intent, 0);
	}

	public boolean scheduleNextEvent() {
		Log.d("SecurityLogAgent", "UploadScheduler : Schedule next event ");
		long lastLogUploadTime = prefs.getLastLogUploadTime();
		Log.d("SecurityLogAgent", "UploadScheduler : Last upload time = "
				+ lastLogUploadTime);

		long currentTime = System.currentTimeMillis();
		Log.d("SecurityLogAgent", "UploadScheduler : Current time = " + currentTime);

		long nextAlarm = prefs.getUploadDuration();
		Log.d("SecurityLogAgent", "UploadScheduler : Next upload time = " + nextAlarm);

		long diff = currentTime - lastLogUploadTime;
		Log.d("SecurityLogAgent", "UploadScheduler : Difference = " + diff);

		if (diff > nextAlarm) {
			Log.d("SecurityLogAgent", "UploadScheduler : Time exceeded so send broadcast for upload ");
			Intent uploadIntent = new Intent();
			uploadIntent.setAction("com.android.securitylogagent.intent.upload");
			context.sendBroadcast(uploadIntent);
		} else {
			// nextAlarm becomes a delay relative to now
			if (diff <= 0) {
				// A last upload time at or after now, such as after the clock moved back, waits
				// half the interval: 86,400,000 becomes 43,200,000.
				nextAlarm = nextAlarm / 2;
			} else {
				// Otherwise the wait is the remaining time: an interval of 86,400,000 with diff
				// 36,000,000 gives an alarm 50,400,000 ms from now; a diff equal to the interval
				// gives 0, so the alarm is due at once.
				nextAlarm = nextAlarm - diff;
			}
			// The threshold only picks the log message; the alarm is set either way.
			if(nextAlarm > 1800000) {
				Log.d("SecurityLogAgent", "UploadScheduler : Start alarm for duration " + nextAlarm);
			} else
				Log.d("SecurityLogAgent", "UploadScheduler : Alarm is scheduling" + nextAlarm);
			scheduleAlarm(nextAlarm);
		}
		return true;
	}

	public void cancelAlarm() {
		PendingIntent pendingIntent = createUploadIntent();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
