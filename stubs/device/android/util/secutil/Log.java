/*
 * Stand-in for the device framework's android.util.secutil.Log, which no registry serves.
 * It hands each message to android.util.Log.
 */
package android.util.secutil;

public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
