/*
 * Static helpers that read device facts from system properties, system services, settings and
 * files. Most are one-line property reads. The rest query PackageManager, ConnectivityManager,
 * ActivityManager or TelephonyManager, scan a text file line by line, or empty and remove
 * directories. No state is kept between calls, so each result reflects the device at the moment of
 * the call.
 */
package com.samsung.android.securitylogagent.util;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.securitylogagent.R;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Scanner;

public final class DeviceInfo {

    public static String getProductName() {
        // Lower-cased before it is returned. getGraceModelIndex and isBlackThemed compare this
        // value against resource arrays.
        return SystemProperties.get("ro.build.product").toLowerCase();
    }

    public static boolean isSpecialCarrier() {
        String salesCode = DeviceInfo.getSalesCode();
        // An exact, case-sensitive match against four sales codes.
        return "SPR".equals(salesCode) || "BST".equals(salesCode) || "VMU".equals(salesCode)
                || "XAS".equals(salesCode);
    }

    public static boolean isWifiConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo can return null when the device has no Wi-Fi network type, and that case
        // is reported as not connected.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isWifiConnected = false;

        if (networkInfo != null) {
            isWifiConnected = networkInfo.isConnected();
        }

        return isWifiConnected;
    }

    /**
     * @return true if package is available, false if otherwise.
     */
    public static boolean isPackageInstalled(Context context, String name) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;

        try {
            // Only whether this call throws matters: a normal return means installed, and
            // NameNotFoundException means not installed.
            packageManager.getPackageInfo(name, PackageManager.GET_META_DATA);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    public static boolean hasActivityForAction(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the results to activities that accept implicit intents with
        // the default category.
        List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(action),
                         PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Returns true at the first line that holds the AVC denial text, with two spaces after the
     * colon, or type=1400. A missing or unreadable file lands in the catch block and returns
     * false.
     */
    public static boolean containsSelinuxDenial(final File inputFile) {
        Scanner inputScan = null;
        try {
            inputScan = new Scanner(inputFile, "UTF-8");
            while (inputScan.hasNextLine()) {
                final String currentLine = inputScan.nextLine();
                if (currentLine.contains("avc:  denied ") || currentLine.contains("type=1400")) {
                    inputScan.close();
                    return true;
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (inputScan != null) {
            inputScan.close();
        }
        return false;
    }

    public static boolean containsLogKeywords(final File inputFile) {
        Scanner inputScan = null;
        try {
            inputScan = new Scanner(inputFile, "UTF-8");
            while (inputScan.hasNextLine()) {
                final String currentLine = inputScan.nextLine();
                // Any line containing "com." or an upper-case G, N or T counts as a match. For
                // example, "Time" matches through T but "ok" does not. The result is false only
                // when no line has any of these or the file cannot be opened.
                if (currentLine.contains("com.") || currentLine.contains("G") || currentLine.contains("N")
                        || currentLine.contains("T")) {
                    inputScan.close();
                    return true;
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (inputScan != null) {
            inputScan.close();
        }
        return false;
    }

    /**
     * False for null, for anything that is not a directory, for an empty directory, and when the
     * listing returns null.
     */
    public static boolean isNonEmptyDirectory(final File dirPath) {
        boolean result = false;
        if (dirPath != null && dirPath.isDirectory()) {
            File[] files = dirPath.listFiles();
            result = files != null && files.length > 0;
        }
        return result;
    }

    /**
     * Deletes only direct children. File.delete fails quietly on a subdirectory that is not empty,
     * and the final delete of dirPath succeeds only if every child was removed. An already empty
     * directory is left in place because isNonEmptyDirectory rejects it.
     */
    public static void deleteDirectoryContents(final File dirPath) {
        if (isNonEmptyDirectory(dirPath)) {
            final File[] files = dirPath.listFiles();
            if (files != null) {
                for (final File file : files) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            dirPath.delete();
        }
    }

    public static String getSalesCode() {
        return SystemProperties.get("ro.csc.sales_code");
    }

    public static String getCountryCode() {
        return SystemProperties.get("ro.csc.country_code");
    }

    /**
     * Returns 7 when the product name contains any entry of grace_model_type, and -1 otherwise.
     * Containment is enough, so a product "abc_x" matches an entry "abc".
     */
    public static int getGraceModelIndex(final Context context) {
        int modelIndex = -1;

        final String[] model = context.getResources().getStringArray(R.array.grace_model_type);

        final String productName = DeviceInfo.getProductName();
        for (final String modelName : model) {
            if (productName.contains(modelName)) {
                modelIndex = 7;
                break;
            }
        }

        return modelIndex;
    }

    public static boolean isBlackThemed(final Context context) {
        boolean result = false;

        // Unlike getGraceModelIndex, this needs an exact match with a black_themed entry.
        final String[] blackThemed = context.getResources().getStringArray(R.array.black_themed);

        final String productName = DeviceInfo.getProductName();
        for (final String modelName : blackThemed) {
            if (productName.equals(modelName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean isServiceRunning(final Context context, final String service) {
        boolean isRunning = false;
        final ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo serviceRunning : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.equals(serviceRunning.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    public static String getCountryIso() {
        // Passes null as the default, so an unset property can give null instead of the
        // one-argument default.
        return SystemProperties.get("ro.csc.countryiso_code", null);
    }

    public static String getMobileCountryCode() {

        // The numeric operator value begins with the three-digit mobile country code, so "310260"
        // gives "310". An empty or unset property gives null.
        String mcc = SystemProperties.get("gsm.sim.operator.numeric");

        if (!TextUtils.isEmpty(mcc)) {
            mcc = mcc.substring(0, 3);

        } else {
            mcc = null;
        }

        return mcc;
    }

    public static String getBuildCharacteristics() {
        return SystemProperties.get("ro.build.characteristics");
    }

    public static byte getDeviceIdFlag(final Context context) {
        byte flag = 3;
        final TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Returns 2 when TelephonyManager reports a device ID, and 3 otherwise.
        if (tMgr.getDeviceId() != null) {
            flag = 2;
        }

        return flag;
    }

    public static String getScafeCream() {
        return SystemProperties.get("ro.build.scafe.cream");
    }

    public static String getAndroidRelease() {
        return SystemProperties.get("ro.build.version.release", null);
    }

    public static boolean isEngBuild() {
        // Both build-type checks return false when the property is unset, because
        // equalsIgnoreCase(null) is false.
        return "eng".equalsIgnoreCase(SystemProperties.get("ro.build.type", null));
    }

    public static boolean isUserDebug() {
        return "userdebug".equalsIgnoreCase(SystemProperties.get("ro.build.type", null));
    }

    public static boolean isNotificationBlocked(Context context) {
        // True when notifications are turned off for this app.
        return !((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled();
    }

    public static boolean isKapBlocked() {
        // Reads as false when the property is unset.
        return SystemProperties.getBoolean("persist.sys.kap.blocked", false);
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isSKeyActivated(Context context) {
        // Counts as activated only when the setting is exactly 1. A missing setting reads as 2 and
        // so is not activated.
        return 1 == Settings.System.getInt(context.getContentResolver(),
                    "elm_skey_activation_state",
                    2) ;
    }

    public static String getSmartManagerPackage(Context context) {
        String packageName;
        final String smartManager = "com.samsung.android.sm";

        // Prefers the fixed package name when that package is installed. Otherwise it uses the
        // floating-feature value, which may be null.
        if (!DeviceInfo.isPackageInstalled(context, smartManager)) {
            packageName = FloatingFeature.getInstance().
                          getString("SEC_FLOATING_FEATURE_SMARTMANAGER_CONFIG_PACKAGE_NAME", null);
        } else {
            packageName = smartManager;
        }
       return packageName;
    }

    public static String generateRandomHex() {
        SecureRandom random = new SecureRandom();
        // Long.toHexString treats the value as unsigned, so the result is 1 to 16 lower-case hex
        // digits with no sign and no zero padding; for example, 255 gives "ff".
        long randomLong = random.nextLong();

        return Long.toHexString(randomLong);
    }

    public static boolean isFactoryBinary() {
        // A missing property reads as Unknown and so does not count as a factory binary.
        return "factory".equalsIgnoreCase(SystemProperties.get("ro.factory.factory_binary",
        "Unknown"));
    }

    public static boolean isDebugLevelEnabled() {
        // An exact, case-sensitive comparison of the property against this string.
        return "0x4f4c".equals(SystemProperties.get("ro.boot.debug_level"));
    }

    public static boolean isProductShip() {
        // Reads as false when the property is unset.
        return SystemProperties.getBoolean("ro.product_ship", false);
    }
}
