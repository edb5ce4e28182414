/*
 * Tests the server lookup and the log upload against a local SecurityLogServer. The server runs on
 * a free port, records the lookup paths and writes each received archive into a temp directory per
 * part name. Broadcasts for the lookup and upload actions, Wi-Fi, boot, setup wizard and date or
 * time changes are sent through Jobs, and the started services are run by hand. Through them the
 * checks follow KnoxConfiguration's state from FILE_EXISTS through GSLB and UPLOAD to INIT, or
 * back to EULA_ACCEPTED when Wi-Fi is missing. Alarms are checked by the receiver class they
 * target.
 */
package com.samsung.android.securitylogagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.receivers.GslbReceiver;
import com.samsung.android.securitylogagent.receivers.UploadReceiver;
import com.samsung.android.securitylogagent.services.GslbService;
import com.samsung.android.securitylogagent.services.upload.FileCipher;
import com.samsung.android.securitylogagent.services.upload.GslbRequestCreator;
import com.samsung.android.securitylogagent.statemachine.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stub.SecurityLogServer;

/** GSLB lookup, log upload and the receivers that drive them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GslbUploadTest {

    /**
     * This action starts GslbService when consent, a present file and Wi-Fi all hold; failed
     * lookups are retried through a GslbReceiver alarm.
     */
    private static final String GSLB = "com.samsung.android.securitylogagent.intent.gslb";
    /**
     * Each kind holds one line, and the archive the server receives for that kind must hold
     * exactly these lines.
     */
    private static final String[] DENIAL = {"type=1400 avc:  denied  { read } for pid=5 comm=\"app\""};
    private static final String[] TIMA = {"TIMA: kernel measurement changed"};
    private static final String[] AASA = {"com.example.app: AASA Verify failed"};

    /**
     * A new server, receive directory and configuration are made before each test, and the server
     * is stopped after it.
     */
    private SecurityLogServer server;
    private File received;
    private KnoxConfiguration conf;

    @Before
    public void startServer() throws Exception {
        received = Files.createTempDirectory("received").toFile();
        // Port 0 asks for any free port; getPort returns the one actually bound, which is written
        // into the stored server URLs below.
        server = new SecurityLogServer(0, received);
        conf = Jobs.conf();
        // knox.properties names the stand-in on this machine; the test's server runs on a free port
        Jobs.app().getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE).edit()
                .putString("global_server", conf.getGlobalServer().replace(":8443/", ":" + server.getPort() + "/"))
                .putString("china_server", conf.getChinaServer().replace(":8443/", ":" + server.getPort() + "/"))
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the first scheduled alarm whose broadcast targets this receiver class, or null when
     * none does.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : Jobs.alarms()) {
            if (receiver.getName().equals(Jobs.alarmTarget(alarm))) {
                return alarm;
            }
        }
        return null;
    }

    /** With consent and Wi-Fi, the intake jobs zip the logs and the state machine goes on to GSLB. */
    private void logsArrive() throws Exception {
        // Consent and Wi-Fi are set before the three broadcasts, so that after zipping the state
        // machine goes on through the lookup and reaches UPLOAD.
        conf.setSecurityReports(1);
        Jobs.wifi(true);
        Jobs.broadcast(new Intent("samsung.intent.action.knox.DENIAL_NOTIFICATION")
                .putExtra("DENIAL_LOG_FILE", Jobs.logFile("audit.old", DENIAL).getPath()));
        Jobs.broadcast(new Intent("samsung.intent.action.knox.TIMA_NOTIFICATION")
                .putExtra("TIMA_LOG_FILE", Jobs.logFile("tima.log", TIMA).getPath()));
        Jobs.broadcast(new Intent("samsung.intent.action.knox.AASA_NOTIFICATION")
                .putExtra("AASA_LOG_FILE", Jobs.logFile("aasa.log", AASA).getPath()));
        Jobs.runStarted();
    }

    /**
     * Exactly one file must arrive per part; it is read as a plain zip.
     */
    private List<String> receivedLines(String part) throws Exception {
        File[] files = new File(received, part).listFiles();
        assertEquals(part, 1, files.length);
        return Jobs.zipLines(files[0]);
    }

    @Test
    public void gslbLookupStoresTheEndpointAndSchedulesTheUpload() throws Exception {
        conf.setSecurityReports(1);
        conf.setFilePresent(true);
        Jobs.wifi(true);
        // After a successful lookup the stored address flag is set, so a second lookup broadcast
        // starts no service.
        Jobs.broadcast(new Intent(GSLB));
        Intent started = Jobs.nextService();
        assertEquals(GslbService.class.getName(), started.getComponent().getClassName());
        Jobs.run(started);

        assertEquals(Arrays.asList("/gslb/global"), server.lookups());
        // The address is stored as host and port only, without scheme or path.
        assertEquals("localhost:" + server.getPort(), conf.getKnoxServerAddress());
        assertTrue(conf.isKnoxServerAddressFlag());
        assertEquals(0, conf.getGslbRetryCount());
        assertEquals(State.UPLOAD, conf.getCurrentState());
        assertNotNull(alarmFor(UploadReceiver.class));

        Jobs.broadcast(new Intent(GSLB));
        assertNull(Jobs.nextService());
    }

    @Test
    public void gslbLookupInChinaUsesTheChinaServer() throws Exception {
        // Country code "China" must send the lookup to the china path instead of the global one.
        Jobs.prop("ro.csc.country_code", "China");
        Jobs.broadcast(new Intent(GSLB));
        Jobs.runStarted();
        assertEquals(Arrays.asList("/gslb/china"), server.lookups());
    }

    @Test
    public void gslbRequestCarriesTheDevicesCountryIsoAndMcc() throws Exception {
        // The mcc is the first three digits of gsm.sim.operator.numeric: "31026" gives "310".
        Jobs.prop("ro.csc.countryiso_code", "KR");
        Jobs.prop("gsm.sim.operator.numeric", "31026");
        JSONObject data = new GslbRequestCreator(new FileCipher(Jobs.app()), Jobs.app()).createRequest()
                .getJSONObject("data");
        assertEquals("KR", data.getString("country_iso"));
        assertEquals("310", data.getString("mcc"));
    }

    @Test
    public void failedGslbLookupRetriesWithBackOffOrFallsBackWithoutWifi() throws Exception {
        // The server is stopped first so that the lookup fails.
        server.stop();
        conf.setSecurityReports(1);
        conf.setFilePresent(true);
        // From retry count 2, a failure must raise the count to 3 and set the retry alarm about 4
        // minutes out.
        conf.setGslbRetryCount(2);
        Jobs.wifi(true);
        // The start time is taken before the broadcast, so the delay includes the test's own run
        // time; the 10 s slack covers that, giving an accepted range of 240000 to 249999 ms.
        long before = System.currentTimeMillis();
        Jobs.broadcast(new Intent(GSLB));
        Jobs.runStarted();
        ShadowAlarmManager.ScheduledAlarm retry = alarmFor(GslbReceiver.class);
        long delay = retry.getTriggerAtMs() - before;
        assertTrue(delay + " ms", delay >= 4 * 60000L && delay < 4 * 60000L + 10000L);
        assertEquals(3, conf.getGslbRetryCount());
        assertFalse(conf.isKnoxServerAddressFlag());

        // Without Wi-Fi the lookup is not retried: the state falls back to EULA_ACCEPTED and the
        // count stays 3.
        Jobs.wifi(false);
        Jobs.broadcast(new Intent(GSLB));
        Jobs.runStarted();
        assertEquals(State.EULA_ACCEPTED, conf.getCurrentState());
        assertEquals(3, conf.getGslbRetryCount());
    }

    @Test
    public void uploadPostsEveryKindAndCleansUp() throws Exception {
        // Calendar is lenient, so DATE + 1 on the last day of a month rolls into the next month.
        // The server answers with 00:01 GMT tomorrow plus 3 hours, and the agent is expected to
        // keep 3 hours as its upload duration.
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE) + 1, 0, 1, 0);
        server.setUploadTime(tomorrow.getTimeInMillis() + 3 * 3600000L);
        logsArrive();
        assertEquals(State.UPLOAD, conf.getCurrentState());

        long before = System.currentTimeMillis();
        Jobs.broadcast(new Intent("com.android.securitylogagent.intent.upload"));
        Jobs.runStarted();

        assertEquals(Arrays.asList(DENIAL), receivedLines("denialLog"));
        assertEquals(Arrays.asList(TIMA), receivedLines("logFile"));
        assertEquals(Arrays.asList(AASA), receivedLines("AASALog"));
        // After a successful upload the archive directories and their _dec working copies must all
        // be empty.
        for (String dir : new String[] {"denialLogData", "denialLogData_dec", "timaLogData", "timaLogData_dec",
                "AASALogData", "AASALogData_dec"}) {
            assertEquals(dir, 0, Jobs.files(dir).length);
        }
        assertFalse(conf.isFilePresent());
        assertEquals(State.INIT, conf.getCurrentState());
        assertTrue(conf.getLastLogUploadTime() >= before);
        assertEquals(3 * 3600000L, conf.getUploadDuration(), 1000);
    }

    @Test
    public void failedUploadKeepsTheArchivesAndTriesAgain() throws Exception {
        logsArrive();
        // The server is stopped only after logsArrive, so the lookup succeeds and only the upload
        // fails.
        server.stop();
        AlarmManager alarms = (AlarmManager) Jobs.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm upload = alarmFor(UploadReceiver.class);
        // The alarm is fired as AlarmManager would fire it; idle lets UploadReceiver run, and
        // runStarted runs the upload service it starts.
        shadowOf(alarms).fireAlarm(upload);
        Jobs.idle();
        Jobs.runStarted();

        // A failed upload keeps one archive per kind, empties the _dec copies and sets a new
        // upload alarm.
        assertEquals(1, Jobs.files("denialLogData").length);
        assertEquals(1, Jobs.files("timaLogData").length);
        assertEquals(1, Jobs.files("AASALogData").length);
        assertEquals(0, Jobs.files("denialLogData_dec").length);
        assertEquals(0, Jobs.files("timaLogData_dec").length);
        assertNotNull(alarmFor(UploadReceiver.class));

        // Without Wi-Fi an upload broadcast drops the state back to EULA_ACCEPTED.
        Jobs.wifi(false);
        Jobs.broadcast(new Intent("com.android.securitylogagent.intent.upload"));
        Jobs.runStarted();
        assertEquals(State.EULA_ACCEPTED, conf.getCurrentState());

        // Without consent the upload broadcast starts no service at all.
        conf.setSecurityReports(0);
        Jobs.broadcast(new Intent("com.android.securitylogagent.intent.upload"));
        assertNull(Jobs.nextService());
    }

    @Test
    public void wifiEnabledDrivesTheStateMachine() {
        Intent enabled = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        conf.setSecurityReports(1);
        conf.setFilePresent(true);
        conf.setCurrentState(State.EULA_ACCEPTED);

        // A disabled Wi-Fi state changes nothing and starts nothing.
        Jobs.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(State.EULA_ACCEPTED, conf.getCurrentState());
        assertNull(Jobs.nextService());

        // The receiver also reads the actual connectivity: the same enabled broadcast with Wi-Fi
        // down, as sent at the end of this test, drops the state to EULA_ACCEPTED.
        Jobs.wifi(true);
        Jobs.broadcast(enabled);
        assertEquals(State.GSLB, conf.getCurrentState());
        assertEquals(GslbService.class.getName(), Jobs.nextService().getComponent().getClassName());

        // With a stored address the lookup is skipped and the upload alarm is set directly.
        conf.setKnoxServerAddress("localhost:" + server.getPort());
        conf.setKnoxServerAddressFlag(true);
        Jobs.broadcast(enabled);
        assertEquals(State.UPLOAD, conf.getCurrentState());
        assertNotNull(alarmFor(UploadReceiver.class));

        Jobs.wifi(false);
        Jobs.broadcast(enabled);
        assertEquals(State.EULA_ACCEPTED, conf.getCurrentState());
    }

    @Test
    public void setupWizardStoresActivationAndBootReschedulesTheUpload() {
        long before = System.currentTimeMillis();
        // Setup wizard completion stores the activation time. With an answer of 0 the device is
        // marked as a diagnostic model, and with -1 it is not; both wizard actions are handled.
        conf.setSecurityReports(0);
        Jobs.broadcast(new Intent("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE"));
        assertTrue(conf.getActivationTime() >= before);
        assertTrue(conf.isDiagnosticModel());
        conf.setSecurityReports(-1);
        Jobs.broadcast(new Intent("com.sec.android.app.setupwizard.SETUPWIZARD_COMPLETE"));
        assertFalse(conf.isDiagnosticModel());

        conf.setFilePresent(true);
        conf.setCurrentState(State.UPLOAD);
        conf.setKnoxServerAddress("localhost:" + server.getPort());
        conf.setKnoxServerAddressFlag(true);
        // At boot, an UPLOAD state with a stored address gets its upload alarm set again.
        Jobs.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarmFor(UploadReceiver.class));
    }

    @Test
    public void uploadDueWithinHalfAnHourStillGetsItsAlarm() {
        conf.setFilePresent(true);
        conf.setCurrentState(State.UPLOAD);
        conf.setKnoxServerAddress("localhost:" + server.getPort());
        conf.setKnoxServerAddressFlag(true);
        // Setting the last upload to due minus the duration makes the next upload fall at due, 10
        // minutes from now, and the alarm must trigger within 5 s of it.
        long due = System.currentTimeMillis() + 10 * 60000L;
        conf.setLastLogUploadTime(due - conf.getUploadDuration());
        Jobs.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(due, alarmFor(UploadReceiver.class).getTriggerAtMs(), 5000);
    }

    @Test
    public void dateChangeAsksForConsentOrGoesOn() {
        Jobs.wifi(true);
        conf.setFilePresent(true);
        conf.setCurrentState(State.FILE_EXISTS);
        // At FILE_EXISTS with no consent and an activation two days old, a date change posts the
        // consent notification.
        conf.setActivationTime(System.currentTimeMillis() - 2 * 86400000L);
        Jobs.broadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        assertNotNull(Jobs.notification(7777));

        // With consent given, a time change starts the lookup; after the address is stored, a
        // timezone change moves straight to UPLOAD.
        conf.setSecurityReports(1);
        Jobs.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(State.GSLB, conf.getCurrentState());
        assertEquals(GslbService.class.getName(), Jobs.nextService().getComponent().getClassName());

        conf.setKnoxServerAddress("localhost:" + server.getPort());
        conf.setKnoxServerAddressFlag(true);
        Jobs.broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(State.UPLOAD, conf.getCurrentState());
        assertNotNull(alarmFor(UploadReceiver.class));
    }
}
