/*
 * Gives the tests shared static helpers around the Robolectric application. Each KnoxConfiguration
 * they hand out is made over that application, and system properties and Wi-Fi state are set
 * through Robolectric shadows. Broadcasts and clicks are followed by idling the main looper, so
 * that posted work runs before the test asserts. Services are run by hand, because Robolectric
 * only records that a service was started. The remaining helpers write and read log files and zip
 * archives and look up posted notifications and scheduled alarms.
 */
package com.samsung.android.securitylogagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.services.upload.FileCipher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

/** What the tests share: the app as Android starts it, and how a job is started and read back. */
public final class Jobs {

    /**
     * The class only holds static helpers, so it has no instances.
     */
    private Jobs() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static KnoxConfiguration conf() {
        // Each call builds a new KnoxConfiguration, and the tests rely on separate instances
        // seeing the same stored values.
        return new KnoxConfiguration(app());
    }

    public static void prop(String key, String value) {
        // A null value removes the property, as dialogOpensOnADeviceWithoutAReleaseProperty relies
        // on.
        ShadowSystemProperties.override(key, value);
    }

    public static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network is always reported as available, and only its connected state follows
        // the flag.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Sends a broadcast as the device would and lets every receiver it reaches run. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /** Lets what the main thread has been posted run, as the device's main looper would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view as the user would, and lets what the click posts run. */
    public static void click(android.view.View view) {
        view.performClick();
        idle();
    }

    public static Intent nextService() {
        // Robolectric removes the intent it returns, so each started service is returned once;
        // null means none is left.
        return shadowOf(app()).getNextStartedService();
    }

    /** Runs an IntentService that a receiver started, with the intent it was started with. */
    public static void run(Intent started) throws Exception {
        // create() runs onCreate but not onStartCommand, so onHandleIntent, which is protected, is
        // called through reflection with the start intent; idle then runs what it posted.
        Class<?> type = Class.forName(started.getComponent().getClassName());
        IntentService service = (IntentService) Robolectric
                .buildService(type.asSubclass(IntentService.class), started).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        idle();
    }

    /** Runs every service started so far, and those they start in turn. */
    public static void runStarted() throws Exception {
        // Services started by a running service join the queue and are taken up by later rounds;
        // the loop ends when the queue is empty.
        for (Intent next = nextService(); next != null; next = nextService()) {
            run(next);
        }
    }

    public static File logFile(String name, String... lines) throws IOException {
        // The file goes in the cache directory, replacing any earlier one of the same name, and
        // every line ends with a newline.
        File file = new File(app().getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        return file;
    }

    public static File dir(String name) {
        return new File(app().getFilesDir(), name);
    }

    public static File[] files(String dirName) {
        File[] files = dir(dirName).listFiles();
        // listFiles returns null for a missing directory; an empty array lets callers check length
        // 0 either way.
        return files == null ? new File[0] : files;
    }

    /** Lines of the one entry of a plain zip archive. */
    public static List<String> zipLines(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Only the first entry is read; an archive with no entries gives an empty list.
            if (in.getNextEntry() == null) {
                return new ArrayList<>();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // split drops trailing empty strings, so "a\n" yields just ["a"], matching the arrays
            // the tests compare against.
            return Arrays.asList(bytes.toString(StandardCharsets.UTF_8.name()).split("\n"));
        }
    }

    /** Lines of an encrypted archive, decrypted by the app's own cipher. */
    public static List<String> archiveLines(File archive) throws IOException {
        // The decrypted copy is written to a new temp file in the cache, so the archive itself is
        // left untouched.
        File plain = File.createTempFile("plain", ".zip", app().getCacheDir());
        new FileCipher(app()).cipherFile(Cipher.DECRYPT_MODE, archive, plain);
        return zipLines(plain);
    }

    public static String text(int id) {
        return app().getString(id);
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The notification posted under this id (and no tag), or null. */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The receiver class an alarm's broadcast goes to, or null. */
    public static String alarmTarget(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // An alarm whose broadcast names no component yields null, which never matches a receiver
        // class.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
