/*
 * Single-method hook that an alert handler calls when its alert closes.
 */
package com.samsung.android.securitylogagent.notifications;

public interface FinishCallback {
	void onFinished();
}
