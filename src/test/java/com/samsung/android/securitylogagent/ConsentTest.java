/*
 * Tests how the app asks for and stores consent to send logs. Once denial logs are zipped and the
 * state machine sits at FILE_EXISTS, notification 7777 is posted, but only after the first day
 * since activation. Tapping it opens EulaActivity, which from the notification first shows an
 * explain dialog; from the settings receiver it goes straight to the EULA page.
 * KnoxConfiguration's security-reports value is -1 before an answer, 1 after agreeing and 0 after
 * any refusal. A refusal also deletes the local logs and resets the state, and dismissing the
 * notification stores 0 only under one sales code.
 */
package com.samsung.android.securitylogagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.notifications.EulaActivity;
import com.samsung.android.securitylogagent.receivers.SettingsChangeReceiver;
import com.samsung.android.securitylogagent.receivers.UploadReceiver;
import com.samsung.android.securitylogagent.receivers.UploadScheduler;
import com.samsung.android.securitylogagent.statemachine.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The consent notification, EulaActivity, the settings toggle and the dismissed notification. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Two days in milliseconds, which clears the first-day threshold: an activation one hour old
     * posts no notification, and one two days old does.
     */
    private static final long TWO_DAYS = 2 * 86400000L;

    private static Notification consentNotification() {
        return Jobs.notification(7777);
    }

    /** Denial logs arrive and are zipped: the state machine's FILE_EXISTS. */
    private static void denialLogsArrive() throws Exception {
        // The log file is written to the cache directory and its path is broadcast; runStarted
        // then runs the zipping service and any service it starts, leaving the state machine at
        // FILE_EXISTS.
        Jobs.broadcast(new Intent("samsung.intent.action.knox.DENIAL_NOTIFICATION").putExtra("DENIAL_LOG_FILE",
                Jobs.logFile("audit.old", "type=1400 avc:  denied  { read } for pid=7").getPath()));
        Jobs.runStarted();
    }

    private static EulaActivity openFromNotification() {
        // The notification's PendingIntent is not sent; its saved intent is used to build the
        // activity directly, as a tap would.
        Intent tap = shadowOf(consentNotification().contentIntent).getSavedIntent();
        return Robolectric.buildActivity(EulaActivity.class, tap).setup().get();
    }

    private static EulaActivity openWithLogs() throws Exception {
        // The activation time must be set before the logs arrive, because the notification is
        // decided when they are processed.
        Jobs.conf().setActivationTime(System.currentTimeMillis() - TWO_DAYS);
        denialLogsArrive();
        return openFromNotification();
    }

    @Test
    public void consentNotificationAfterTheFirstDayOpensTheEula() throws Exception {
        KnoxConfiguration conf = Jobs.conf();
        // One hour after activation is still within the first day, so no consent notification is
        // expected.
        conf.setActivationTime(System.currentTimeMillis() - 3600000L);
        denialLogsArrive();
        assertNull(consentNotification());

        conf.setActivationTime(System.currentTimeMillis() - TWO_DAYS);
        denialLogsArrive();
        Notification notification = consentNotification();
        assertEquals(Jobs.text(R.string.denial_reporting_service_vzw), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Jobs.text(R.string.select_denial_reporting_service_global), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EulaActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("SendSecurityNotification", tap.getStringExtra("intentFrom"));
        // The delete intent carries the action that dismissedNotificationStoresNoOnlyOnVerizon
        // broadcasts by hand.
        assertEquals("com.samsung.android.securitylogagent.SendSecurityNotification.NOTI_DISMISSED",
                shadowOf(notification.deleteIntent).getSavedIntent().getAction());
    }

    @Test
    public void explainDialogThenEulaPageAndAgree() throws Exception {
        EulaActivity activity = openWithLogs();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Jobs.text(R.string.denial_upload_explain_title), shadowOf(dialog).getTitle());
        assertEquals(Jobs.text(R.string.denial_upload_explain_content), shadowOf(dialog).getMessage());
        assertEquals(Jobs.text(R.string.denial_upload_explain_learnmore), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // -1 means not yet answered; opening the activity from the notification must leave it
        // unchanged.
        assertEquals(-1, Jobs.conf().getSecurityReports());

        // The positive (learn more) button leads to the EULA page inside the same activity, whose
        // views are looked up next.
        Jobs.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        CheckBox check = activity.findViewById(R.id.condition_item_check);
        Button agree = activity.findViewById(R.id.eula_bottom_confirm_agree);
        assertEquals(Jobs.text(R.string.denial_upload_check_content), check.getText());
        assertTrue(activity.<Button>findViewById(R.id.eula_bottom_confirm_disagree).isEnabled());
        // Agree stays disabled until the checkbox is ticked and follows each toggle, while
        // Disagree is enabled from the start.
        assertFalse(agree.isEnabled());
        check.performClick();
        assertTrue(agree.isEnabled());
        check.performClick();
        assertFalse(agree.isEnabled());
        // A third click leaves the box ticked, so Agree can be pressed.
        check.performClick();

        agree.performClick();
        // Agreeing stores 1, removes the consent notification and finishes the activity.
        assertEquals(1, Jobs.conf().getSecurityReports());
        assertNull(consentNotification());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeDeletesTheLocalLogsAndResetsTheState() throws Exception {
        // A TIMA archive is put in place beforehand to show that disagreeing removes timaLogData
        // as well as the denial logs; renameTo moves the cache file into that directory.
        Jobs.dir("timaLogData").mkdirs();
        Jobs.logFile("x", "tima").renameTo(new File(Jobs.dir("timaLogData"), "timaLog1.zip"));
        EulaActivity activity = openWithLogs();
        assertTrue(Jobs.files("denialLogData").length > 0);
        Jobs.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        activity.findViewById(R.id.eula_bottom_confirm_disagree).performClick();
        assertEquals(0, Jobs.conf().getSecurityReports());
        assertNull(consentNotification());
        // Both log directories are removed outright, not just emptied.
        assertFalse(Jobs.dir("denialLogData").exists());
        assertFalse(Jobs.dir("timaLogData").exists());
        assertFalse(Jobs.conf().isFilePresent());
        assertEquals(State.INIT, Jobs.conf().getCurrentState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelButtonCancelAndBackAllStoreNo() throws Exception {
        // An accepted state with a scheduled upload is set up so that the test can show that
        // declining also cancels the UploadReceiver alarm.
        KnoxConfiguration conf = Jobs.conf();
        conf.setSecurityReports(1);
        conf.setFilePresent(true);
        conf.setCurrentState(State.UPLOAD);
        conf.setLastLogUploadTime(System.currentTimeMillis());
        // With the last upload at now, scheduleNextEvent sets exactly one alarm, aimed at
        // UploadReceiver.
        new UploadScheduler(conf, Jobs.app()).scheduleNextEvent();
        assertEquals(UploadReceiver.class.getName(), Jobs.alarmTarget(Jobs.alarms().get(0)));
        Intent open = new Intent(Jobs.app(), EulaActivity.class).putExtra("intentFrom", "SendSecurityNotification");

        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class, open).setup().get();
        // The negative button stores 0 and removes the pending upload alarm.
        Jobs.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(0, conf.getSecurityReports());
        assertTrue(Jobs.alarms().isEmpty());
        assertTrue(activity.isFinishing());

        conf.setSecurityReports(1);
        activity = Robolectric.buildActivity(EulaActivity.class, open).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Jobs.idle();
        assertEquals(0, conf.getSecurityReports());
        assertTrue(activity.isFinishing());

        // On a diagnostic model, opening the activity alone already stores 0; back press then
        // stores 0 again after the value is reset to 1.
        conf.setDiagnosticModel(true);
        conf.setSecurityReports(1);
        activity = Robolectric.buildActivity(EulaActivity.class, open).setup().get();
        assertEquals(0, conf.getSecurityReports());
        conf.setSecurityReports(1);
        activity.onBackPressed();
        assertEquals(0, conf.getSecurityReports());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void explainTextsFollowTabletCountryAndCarrier() {
        // Each row holds build characteristics, country code, sales code and the resource names of
        // the expected explain text and learn-more button. For example, {"", "USA", "ATT"} gives
        // content_att with learnmore_us, while USA with TMB gives content_usa with the plain
        // learnmore.
        String[][] cases = {
                {"", "", "", "denial_upload_explain_content", "denial_upload_explain_learnmore"},
                {"", "USA", "TMB", "denial_upload_explain_content_usa", "denial_upload_explain_learnmore"},
                {"", "USA", "ATT", "denial_upload_explain_content_att", "denial_upload_explain_learnmore_us"},
                {"", "USA", "VZW", "denial_upload_explain_content_vzw", "denial_upload_explain_learnmore_us"},
                {"tablet", "USA", "VZW", "denial_upload_explain_content_vzw_tablet", "denial_upload_explain_learnmore_us"}};
        Intent open = new Intent(Jobs.app(), EulaActivity.class).putExtra("intentFrom", "SendSecurityNotification");
        for (String[] c : cases) {
            // Preferences are cleared per row so that a value stored by one row's activity cannot
            // steer the next.
            Jobs.app().getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE).edit().clear().commit();
            Jobs.prop("ro.build.characteristics", c[0]);
            Jobs.prop("ro.csc.country_code", c[1]);
            Jobs.prop("ro.csc.sales_code", c[2]);
            Robolectric.buildActivity(EulaActivity.class, open).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String[] names = {c[3], c[4]};
            String[] shown = {shadowOf(dialog).getMessage().toString(),
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()};
            for (int i = 0; i < 2; i++) {
                // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
                // misspelt row fails loudly; the joined row is the failure message.
                assertEquals(String.join(",", c), Jobs.text(Jobs.app().getResources()
                        .getIdentifier(names[i], "string", Jobs.app().getPackageName())), shown[i]);
            }
        }
    }

    @Test
    public void settingsToggleOffStoresNoOnOpensTheEulaPage() throws Exception {
        // An explicit intent to SettingsChangeReceiver is sent; a false IS_SEND_SECURITY_REPORT
        // stores 0.
        Intent off = new Intent(Jobs.app(), SettingsChangeReceiver.class).putExtra("IS_SEND_SECURITY_REPORT", false);
        KnoxConfiguration conf = Jobs.conf();
        conf.setSecurityReports(1);
        Jobs.broadcast(off);
        assertEquals(0, conf.getSecurityReports());
        // Switching off with no file leaves INIT. With a file present and the state at UPLOAD it
        // drops back to FILE_EXISTS, as asserted next.
        assertEquals(State.INIT, conf.getCurrentState());
        conf.setFilePresent(true);
        conf.setCurrentState(State.UPLOAD);
        Jobs.broadcast(off);
        assertEquals(State.FILE_EXISTS, conf.getCurrentState());

        // The color passed in ACTIONBAR_TEXT_COLOR must reach the action bar's custom title view,
        // as asserted below.
        int grace = Jobs.app().getColor(R.color.actionbar_text_color_grace);
        // Country USA selects the vzw variant of the checkbox text.
        Jobs.prop("ro.csc.country_code", "USA");
        Jobs.broadcast(new Intent(Jobs.app(), SettingsChangeReceiver.class)
                .putExtra("IS_SEND_SECURITY_REPORT", true).putExtra("ACTIONBAR_TEXT_COLOR", grace));
        Intent started = shadowOf(Jobs.app()).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("SettingsChangeReceiver", started.getStringExtra("intentFrom"));

        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class, started).setup().get();
        // Coming from the settings receiver skips the explain dialog entirely.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        CheckBox check = activity.findViewById(R.id.condition_item_check);
        assertEquals(Jobs.text(R.string.denial_upload_check_content_vzw), check.getText());
        ActionBar bar = activity.getActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(grace, ((TextView) bar.getCustomView()).getCurrentTextColor());
        Jobs.click(check);
        Jobs.click(activity.findViewById(R.id.eula_bottom_confirm_agree));
        assertEquals(1, conf.getSecurityReports());
        // Agreeing on this path also moves the state machine to EULA_ACCEPTED.
        assertEquals(State.EULA_ACCEPTED, conf.getCurrentState());
    }

    @Test
    public void dismissedNotificationStoresNoOnlyOnVerizon() {
        // The dismissal leaves the stored answer at 1 with no sales code and stores 0 once the
        // sales code is VZW.
        Intent dismissed = new Intent("com.samsung.android.securitylogagent.SendSecurityNotification.NOTI_DISMISSED");
        KnoxConfiguration conf = Jobs.conf();
        conf.setSecurityReports(1);
        Jobs.broadcast(dismissed);
        assertEquals(1, conf.getSecurityReports());
        Jobs.prop("ro.csc.sales_code", "VZW");
        Jobs.broadcast(dismissed);
        assertEquals(0, conf.getSecurityReports());
    }
}
