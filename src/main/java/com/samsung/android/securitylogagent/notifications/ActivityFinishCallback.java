/*
 * Closes the owning activity when an alert reports it has finished, and passes 0, 0 to
 * overridePendingTransition so the close runs without animation.
 */
package com.samsung.android.securitylogagent.notifications;

class ActivityFinishCallback implements FinishCallback {

	final SecurityLogAgentActivity activity;

	ActivityFinishCallback(SecurityLogAgentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFinished() {
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

}
