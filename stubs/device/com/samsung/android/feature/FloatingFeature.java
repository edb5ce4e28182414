/*
 * Stand-in for the device framework's com.samsung.android.feature.FloatingFeature, which no
 * registry serves. On a device it reads the feature table; here a feature is a value set for the
 * run as a Java system property of the same name, else the caller's default.
 */
package com.samsung.android.feature;

public final class FloatingFeature {

    private static final FloatingFeature INSTANCE = new FloatingFeature();

    private FloatingFeature() {
    }

    public static FloatingFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
