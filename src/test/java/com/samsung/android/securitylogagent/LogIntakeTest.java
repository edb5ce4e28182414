/*
 * Drives the agent under Robolectric with denial, TIMA, AMS and AASA broadcasts and pending-file
 * requests, then checks the notifications posted, the services started and the archives left in
 * the app's folders. Each test stages its input through the Jobs helpers (log files, system
 * properties, settings) and sends a broadcast. Where archives are expected it calls
 * Jobs.runStarted before reading them, so archive checks only hold after that call. The last test
 * works on SecureStorage and FileCipher directly: it round-trips a file and checks that the
 * ciphertext varies.
 */
package com.samsung.android.securitylogagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.samsung.android.securitylogagent.notifications.SecurityLogAgentActivity;
import com.samsung.android.securitylogagent.receivers.FilesPendingRequestReceiver;
import com.samsung.android.securitylogagent.services.upload.FileCipher;
import com.samsung.android.securitylogagent.statemachine.State;
import com.sec.android.securestorage.SecureStorage;
import com.sec.android.securestorage.SecureStorageException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;

/** The device's security notices are zipped and encrypted, and alerts posted. */
@RunWith(RobolectricTestRunner.class)
public class LogIntakeTest {

    /**
     * Two avc denied lines surround a type=1107 policy line. The denial test expects all three
     * lines back from the archive, so the whole file is kept, not just the denied lines.
     */
    private static final String[] DENIAL_LOG = {
            "type=1400 audit(1.1:10): avc:  denied  { read } for pid=100 comm=\"app\" scontext=u:r:untrusted_app",
            "type=1107 audit(1.2:11): pid=1 msg='policy loaded'",
            "type=1400 audit(1.3:12): avc:  denied  { write } for pid=101 comm=\"app\""};

    /**
     * The feature property is set in the tap-routing test and read as a system property, which
     * outlives a single test. Clearing it here keeps it from reaching later tests in the same JVM.
     */
    @After
    public void clearFeatures() {
        System.clearProperty("SEC_FLOATING_FEATURE_SMARTMANAGER_CONFIG_PACKAGE_NAME");
    }

    /**
     * PROC_INFO is expected again, unchanged, on the notification's tap intent. DENIAL_LOG_FILE
     * names the log that ends up archived or handed on as file_path.
     */
    private static Intent denial(File log) {
        return new Intent("samsung.intent.action.knox.DENIAL_NOTIFICATION").putExtra("isNotification", true)
                .putExtra("PROC_INFO", "u:r:untrusted_app:s0").putExtra("DENIAL_LOG_FILE", log.getPath());
    }

    /**
     * The TIMA test uses statuses 2 and 3 for its two texts, and the tap-routing test uses 4.
     */
    private static Intent tima(int status) {
        return new Intent("samsung.intent.action.knox.TIMA_NOTIFICATION").putExtra("TIMA_STATUS=", status);
    }

    @Test
    public void denialPostsNotificationAndKeepsEncryptedArchive() throws Exception {
        // The reports setting is turned off before the broadcast, yet both the notification and
        // the archive are still expected.
        Settings.System.putInt(Jobs.app().getContentResolver(), "send_security_reports", 0);
        Jobs.broadcast(denial(Jobs.logFile("audit.old", DENIAL_LOG)));

        Notification notification = Jobs.notifications().get(0);
        assertEquals(Jobs.text(R.string.denial_msg_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the PendingIntent, so these checks see the
        // extras a tap would deliver. DenialTimaflag is 0 for denials and 1 for TIMA.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SecurityLogAgentActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(0, tap.getIntExtra("DenialTimaflag", -1));
        assertEquals("u:r:untrusted_app:s0", tap.getStringExtra("PROC_INFO"));

        // The archive folder is read only after this call runs the started work.
        Jobs.runStarted();
        File[] archives = Jobs.files("denialLogData");
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().matches("denialLog\\d+\\.zip"));
        assertEquals(Arrays.asList(DENIAL_LOG), Jobs.archiveLines(archives[0]));
        // Keeping an archive must also set the file-present flag and move the state to
        // FILE_EXISTS.
        assertTrue(Jobs.conf().isFilePresent());
        assertEquals(State.FILE_EXISTS, Jobs.conf().getCurrentState());
    }

    @Test
    public void denialLogWithoutDenialsIsNotZipped() throws Exception {
        // Neither line is an avc denial, so no archive is made and the file-present flag stays
        // false.
        Jobs.broadcast(denial(Jobs.logFile("audit.old", "type=1107 msg='policy loaded'", "nothing denied")));
        Jobs.runStarted();
        assertEquals(0, Jobs.files("denialLogData").length);
        assertFalse(Jobs.conf().isFilePresent());
    }

    @Test
    public void developmentBuildsAndBlockedNotificationsGetNoNotificationButStillZip() throws Exception {
        // Each case is one reason for no notification: an eng build, a userdebug build, a factory
        // binary, or blocked notifications ({null, null}). The first three keep notifications
        // enabled.
        String[][] cases = {{"ro.build.type", "eng"}, {"ro.build.type", "userdebug"},
                {"ro.factory.factory_binary", "factory"}, {null, null}};
        File log = Jobs.logFile("audit.old", DENIAL_LOG);
        NotificationManager manager = (NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] setting : cases) {
            // Each round resets to a user, non-factory build, so the property set by the previous
            // case does not carry over.
            Jobs.prop("ro.build.type", "user");
            Jobs.prop("ro.factory.factory_binary", "");
            shadowOf(manager).setNotificationsEnabled(setting[0] != null);
            if (setting[0] != null) {
                Jobs.prop(setting[0], setting[1]);
            }
            Jobs.broadcast(denial(log));
            assertEquals(Arrays.toString(setting), 0, Jobs.notifications().size());
            // Even without a notification, the log path must reach the next started service as
            // file_path, so zipping still goes ahead.
            assertEquals(log.getPath(), Jobs.nextService().getStringExtra("file_path"));
        }
    }

    @Test
    public void timaNotificationsOpenTheTimaAlertAndLogIsArchived() throws Exception {
        File log = Jobs.logFile("tima.log", "TIMA: kernel check failed");
        // i + 2 pairs status 2 with the SELinux-off text and status 3 with the kernel-modified
        // text.
        int[] texts = {R.string.tima_selinux_off, R.string.tima_kernel_modified};
        for (int i = 0; i < 2; i++) {
            Jobs.broadcast(tima(i + 2).putExtra("TIMA_LOG_FILE", log.getPath()));
            // Both statuses post under the same detect_noti title, so the notification is looked
            // up by its expected text.
            Notification notification = Jobs.notification(texts[i]);
            assertEquals(Jobs.text(R.string.detect_noti), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Jobs.text(texts[i]), notification.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SecurityLogAgentActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(1, tap.getIntExtra("DenialTimaflag", -1));
            assertEquals(i + 2, tap.getIntExtra("TIMA_STATUS", -1));
        }

        Jobs.runStarted();
        File[] archives = Jobs.files("timaLogData");
        // Both broadcasts carry the same log and each gives one archive, so there are two in all;
        // only the first is read back.
        assertEquals(2, archives.length);
        assertEquals(Arrays.asList("TIMA: kernel check failed"), Jobs.archiveLines(archives[0]));
    }

    @Test
    public void timaTapGoesToSmartManagerWhenKapIsOnAndItHandlesSecurity() {
        System.setProperty("SEC_FLOATING_FEATURE_SMARTMANAGER_CONFIG_PACKAGE_NAME", "com.example.smartmanager");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.smartmanager";
        handler.activityInfo.name = "SecurityActivity";
        // Registers the configured package as the handler of ACTION_SECURITY, so that a lookup of
        // that action finds it.
        shadowOf(Jobs.app().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.samsung.android.sm.ACTION_SECURITY"), handler);

        // Without persist.sys.kap.date, the tap still opens an activity, even though a handler
        // exists.
        Jobs.broadcast(tima(4));
        assertTrue(shadowOf(Jobs.notifications().get(0).contentIntent).isActivity());

        // With the date property set, the same status 4 broadcast's tap becomes a TIMA_APPLICATION
        // broadcast aimed at the configured package.
        Jobs.prop("persist.sys.kap.date", "20260101");
        Jobs.broadcast(tima(4));
        Intent tap = shadowOf(Jobs.notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("samsung.intent.action.knox.TIMA_APPLICATION", tap.getAction());
        assertEquals("com.example.smartmanager", tap.getPackage());
        assertTrue(shadowOf(Jobs.notifications().get(0).contentIntent).isBroadcast());
    }

    @Test
    public void amsLogIsArchivedAndTheOldestGoesPastTheLimit() throws Exception {
        File logData = Jobs.dir("denialLogData");
        logData.mkdirs();
        // Five old archives amsLog0 to amsLog4 are staged with times 1,000,000 ms apart. amsLog0
        // is the oldest at 1,000,000 and amsLog4 the newest at 5,000,000.
        for (int i = 0; i < 5; i++) {
            File old = new File(logData, "amsLog" + i + ".zip");
            // Each old archive is just a log file renamed into the folder, since only its name and
            // time matter here.
            Jobs.logFile("x", "old archive " + i).renameTo(old);
            old.setLastModified(1_000_000L * (i + 1));
        }
        Jobs.broadcast(new Intent("samsung.intent.action.knox.AMS_NOTIFICATION")
                .putExtra("AMS_LOG_FILE", Jobs.logFile("ams.log", "AMS: app start denied").getPath()));
        Jobs.runStarted();

        File[] archives = Jobs.files("denialLogData");
        // Adding the new archive would make six, so a count of five means one was dropped. The
        // next line pins the dropped one to amsLog0, which has the earliest time.
        assertEquals(5, archives.length);
        assertFalse(new File(logData, "amsLog0.zip").exists());
        // The new archive's number has three or more digits, which sets it apart from the
        // one-digit names left from the staging.
        File newest = Arrays.stream(archives).filter(f -> f.getName().matches("amsLog\\d{3,}\\.zip")).findFirst().get();
        assertEquals(Arrays.asList("AMS: app start denied"), Jobs.archiveLines(newest));
    }

    @Test
    public void aasaLogIsArchivedOnlyWithLogKeywords() throws Exception {
        // The logs are an empty one, one of plain lower-case words, and one with a Verify failed
        // line; only the third may give an archive.
        String[][] logs = {{}, {"plain words only", "all lower case"}, {"com.example.app: Verify failed"}};
        for (String[] lines : logs) {
            Jobs.broadcast(new Intent("samsung.intent.action.knox.AASA_NOTIFICATION")
                    .putExtra("AASA_LOG_FILE", Jobs.logFile("aasa.log", lines).getPath()));
            // The started work runs after each broadcast, so each log is handled before the next
            // one is staged.
            Jobs.runStarted();
        }
        File[] archives = Jobs.files("AASALogData");
        assertEquals(1, archives.length);
        assertEquals(Arrays.asList("com.example.app: Verify failed"), Jobs.archiveLines(archives[0]));
    }

    @Test
    public void pendingFileIsHandedToTheZippingServiceOnlyWithPathAndType() {
        Intent request = new Intent(Jobs.app(), FilesPendingRequestReceiver.class);
        // A request with only a path, then one with only a type: neither may start a service.
        Jobs.broadcast(new Intent(request).putExtra("file_path", "/data/log/tima.log"));
        Jobs.broadcast(new Intent(request).putExtra("file_type", "samsung.intent.action.knox.TIMA_NOTIFICATION"));
        assertNull(Jobs.nextService());

        Jobs.broadcast(new Intent(request).putExtra("file_path", "/data/log/tima.log")
                .putExtra("file_type", "samsung.intent.action.knox.TIMA_NOTIFICATION"));
        Intent started = Jobs.nextService();
        // With both extras present, the request goes to FileZippingService with the path and type
        // passed on unchanged.
        assertEquals(new ComponentName(Jobs.app(), "com.samsung.android.securitylogagent.services.FileZippingService"),
                started.getComponent());
        assertEquals("/data/log/tima.log", started.getStringExtra("file_path"));
        assertEquals("samsung.intent.action.knox.TIMA_NOTIFICATION", started.getStringExtra("file_type"));
    }

    @Test
    public void secureStorageKeepsTheCipherKey() throws Exception {
        SecureStorage storage = new SecureStorage();
        assertTrue(SecureStorage.isSupported());
        storage.save("test-blob", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, storage.load("test-blob"));
        // Loading a name that was never saved must throw SecureStorageException rather than return
        // a value, and saving null must throw too.
        try {
            storage.load("never-saved");
            fail("unknown name loaded");
        } catch (SecureStorageException expected) {
        }
        try {
            storage.save("test-blob", null);
            fail("null saved");
        } catch (SecureStorageException expected) {
        }

        File plain = Jobs.logFile("plain.txt", "secret line");
        File encrypted = new File(Jobs.app().getCacheDir(), "enc");
        File decrypted = new File(Jobs.app().getCacheDir(), "dec");
        // A fresh FileCipher decrypts what another instance encrypted, which shows the key is not
        // held per instance.
        new FileCipher(Jobs.app()).cipherFile(Cipher.ENCRYPT_MODE, plain, encrypted);
        new FileCipher(Jobs.app()).cipherFile(Cipher.DECRYPT_MODE, encrypted, decrypted);
        // Length and text must match the plain file. The trailing newline shows logFile ends each
        // line with \n.
        assertEquals(plain.length(), decrypted.length());
        assertEquals("secret line\n", new String(java.nio.file.Files.readAllBytes(decrypted.toPath())));

        // Repeated blocks, and the same file encrypted twice, come out different.
        String block = "0123456789abcde";
        // Four 15-character lines, each with its newline, make 64 bytes: the same 16 bytes four
        // times over.
        File repeated = Jobs.logFile("repeated.txt", block, block, block, block);
        File again = new File(Jobs.app().getCacheDir(), "again");
        new FileCipher(Jobs.app()).cipherFile(Cipher.ENCRYPT_MODE, repeated, encrypted);
        new FileCipher(Jobs.app()).cipherFile(Cipher.ENCRYPT_MODE, repeated, again);
        byte[] once = java.nio.file.Files.readAllBytes(encrypted.toPath());
        // Encrypting the same file twice must give different bytes.
        assertFalse(Arrays.equals(once, java.nio.file.Files.readAllBytes(again.toPath())));
        // Two adjacent 16-byte stretches of the output must differ, even though the plaintext
        // repeats every 16 bytes.
        assertFalse(Arrays.equals(Arrays.copyOfRange(once, 16, 32), Arrays.copyOfRange(once, 32, 48)));
    }
}
