/*
 * Contract for an alert: initialize it from the launching intent, set a finish callback, then call
 * show.
 */
package com.samsung.android.securitylogagent.notifications;

import android.content.Context;
import android.content.Intent;

public interface AlertHandler {
	
	void initialize(Context context, Intent intent);
	void setCallback(FinishCallback callback);
	void show();
}
