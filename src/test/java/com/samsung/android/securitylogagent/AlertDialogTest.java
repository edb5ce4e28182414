/*
 * Tests SecurityLogAgentActivity by starting it through Robolectric with the extras a caller would
 * send, then reading back the dialog it shows through ShadowAlertDialog. The DenialTimaflag extra
 * picks the dialog. A value of 0 gives the denial dialog, built from PROC_INFO and an optional
 * APP_NAME. A value of 1 gives the reboot dialog, chosen by TIMA_STATUS and the ro.csc and
 * ro.build system properties. A missing flag or -1 shows nothing. Each case checks the texts and
 * that every way out of a dialog finishes the activity, and the reboot button is judged by the
 * MASTER_CLEAR broadcast it sends.
 */
package com.samsung.android.securitylogagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.samsung.android.securitylogagent.notifications.SecurityLogAgentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** SecurityLogAgentActivity with the denial dialog and the TIMA dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    /**
     * setup() runs create, start and resume, so the dialog is already showing when this returns;
     * the given extras are copied onto an explicit intent for the activity.
     */
    private static SecurityLogAgentActivity open(Intent extras) {
        Intent intent = new Intent(Jobs.app(), SecurityLogAgentActivity.class).putExtras(extras);
        return Robolectric.buildActivity(SecurityLogAgentActivity.class, intent).setup().get();
    }

    private static Intent denial() {
        // Flag 0 selects the denial dialog; the PROC_INFO value is what the body quotes after "*
        // Module Info: " on the 6.0.1 release checked further down.
        return new Intent().putExtra("DenialTimaflag", 0).putExtra("PROC_INFO", "u:r:untrusted_app:s0");
    }

    private static Intent tima(int status) {
        return new Intent().putExtra("DenialTimaflag", 1).putExtra("TIMA_STATUS", status);
    }

    /**
     * The denial dialog's body sits in the custom TextView dialog_main_content rather than in the
     * dialog message, so it is read from that view; a dialog without that view fails here with a
     * NullPointerException.
     */
    private static String content(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_main_content)).getText().toString();
    }

    @Test
    public void denialDialogNamesTheAppAndOkFinishes() {
        SecurityLogAgentActivity activity = open(denial().putExtra("APP_NAME", "Gallery"));
        // Robolectric resets its shadows between tests, so the latest dialog is always one this
        // test opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Jobs.text(R.string.denial_msg_title), shadowOf(dialog).getTitle());
        // The known-app text is a format string that takes the APP_NAME extra as its argument, so
        // the expectation formats it with "Gallery".
        assertEquals(Jobs.app().getString(R.string.denial_msg_known_eng, "Gallery"), content(dialog));
        // Jobs.click idles the main looper after the click, so the button's listener has run
        // before isFinishing is checked.
        Jobs.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialDialogTextsAndWaysToClose() {
        SecurityLogAgentActivity activity = open(denial());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Jobs.text(R.string.denial_msg_unknown_eng), content(dialog));
        // Cancel and dismiss listeners are delivered through a message posted to the main looper,
        // so Jobs.idle must run before the activity can be seen finishing.
        dialog.cancel();
        Jobs.idle();
        assertTrue(activity.isFinishing());

        // A fresh activity is opened for the dismiss path because the first one is already
        // finishing.
        activity = open(denial());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Jobs.idle();
        assertTrue(activity.isFinishing());

        // With the release property at 6.0.1 the body adds the PROC_INFO line. Under the default
        // property it is exactly the unknown-app text checked above.
        Jobs.prop("ro.build.version.release", "6.0.1");
        open(denial());
        assertTrue(content(ShadowAlertDialog.getLatestAlertDialog()).contains("* Module Info: u:r:untrusted_app:s0"));
    }

    @Test
    public void dialogOpensOnADeviceWithoutAReleaseProperty() {
        // A null override removes the property, so the activity must still show its dialog when
        // ro.build.version.release is absent.
        Jobs.prop("ro.build.version.release", null);
        open(denial());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void timaDialogRebootNowAsksForRecovery() {
        // Status 2 gives the selinux_off message under the detect_noti title, with reboot_now on
        // the positive button.
        open(tima(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Jobs.text(R.string.detect_noti), shadowOf(dialog).getTitle());
        assertEquals(Jobs.text(R.string.popup_reboot_selinux_off), shadowOf(dialog).getMessage());
        assertEquals(Jobs.text(R.string.reboot_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        Jobs.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Only the last broadcast is read, because earlier ones may precede it; the reboot button
        // must send MASTER_CLEAR with CustomWipe 1 and the args line shown.
        List<Intent> sent = shadowOf(Jobs.app()).getBroadcastIntents();
        Intent clear = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.MASTER_CLEAR", clear.getAction());
        assertEquals(1, clear.getIntExtra("CustomWipe", 0));
        assertEquals("--tima_kernel_recovery\n", clear.getStringExtra("args"));
    }

    @Test
    public void timaDialogTextsFollowStatusCountryCarrierAndTablet() {
        // Each row holds status, country code, sales code, build characteristics and the expected
        // message. For example, {2, "USA", "att", "tablet"} is expected to give
        // popup_reboot_selinux_off_att_tablet. Across the rows, status 3 selects kernel_modified
        // and status 2 selects selinux_off. USA adds a carrier variant, att when the sales code is
        // att and vzw otherwise. tablet appends the tablet variant.
        Object[][] cases = {
                {3, "", "", "", R.string.popup_reboot_kernel_modified},
                {2, "USA", "", "", R.string.popup_reboot_selinux_off_vzw},
                {2, "USA", "att", "", R.string.popup_reboot_selinux_off_att},
                {3, "USA", "", "", R.string.popup_reboot_kernel_modified_vzw},
                {2, "USA", "att", "tablet", R.string.popup_reboot_selinux_off_att_tablet},
                {2, "USA", "", "tablet", R.string.popup_reboot_selinux_off_vzw_tablet},
                {3, "USA", "", "tablet", R.string.popup_reboot_kernel_modified_vzw_tablet}};
        for (Object[] c : cases) {
            // The AndroidMail.Main preferences, which hold KnoxConfiguration's values, are emptied
            // so that nothing stored by one row carries into the next.
            Jobs.app().getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE).edit().clear().commit();
            Jobs.prop("ro.csc.country_code", (String) c[1]);
            Jobs.prop("ro.csc.sales_code", (String) c[2]);
            Jobs.prop("ro.build.characteristics", (String) c[3]);
            open(tima((Integer) c[0]));
            // Arrays.toString(c) names the failing row in the assertion message.
            assertEquals(java.util.Arrays.toString(c), Jobs.text((Integer) c[4]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void timaDialogCancelBackAndDismissFinish() {
        // Status 3 is used for all three exits: the negative button, cancel and dismiss must each
        // finish the activity.
        SecurityLogAgentActivity activity = open(tima(3));
        Jobs.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());

        activity = open(tima(3));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Jobs.idle();
        assertTrue(activity.isFinishing());

        activity = open(tima(3));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Jobs.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheFlagNoDialogShows() {
        // Both a missing flag and -1 must open no dialog, so the latest dialog stays null.
        open(new Intent());
        open(new Intent().putExtra("DenialTimaflag", -1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
