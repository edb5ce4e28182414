/*
 * Declares a package-private class with no fields or methods.
 */
package com.samsung.android.securitylogagent.notifications;

class EmptyHolder {

}
