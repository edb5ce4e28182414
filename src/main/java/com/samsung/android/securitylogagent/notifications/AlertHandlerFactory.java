/*
 * Maps an alert type to a new handler: 0 gives DenialView, 1 gives TimaAlertHandler, and any other
 * value returns null.
 */
package com.samsung.android.securitylogagent.notifications;

public class AlertHandlerFactory {

	public static AlertHandler create(int type) {
		AlertHandler handler = null;
		
		switch (type) {
		case 0:
			handler = new DenialView();
			break;
		case 1:
			handler = new TimaAlertHandler();
			break;
		}
		
		return handler;
	}
}
