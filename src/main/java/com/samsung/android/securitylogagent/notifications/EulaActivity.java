/*
 * Shows the consent flow for sending security reports and records the user's answer in
 * KnoxConfiguration. onCreate resets the stored value, creates the StateMachine, and then either
 * opens the agreement screen, when the intentFrom extra names SettingsChangeReceiver, or first
 * shows an explanatory dialog whose positive button leads to that screen. The agree, disagree,
 * dialog and cancel listeners live in separate classes and reach back into this activity through
 * package-private fields and the final helper methods. popupState tracks how far the flow has
 * gone. Accepting advances the state machine from FILE_EXISTS, and declining may delete local log
 * data and cancel upload alarms.
 */
package com.samsung.android.securitylogagent.notifications;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.State;
import com.samsung.android.securitylogagent.statemachine.StateMachine;
import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.receivers.UploadScheduler;

import java.io.File;

public class EulaActivity extends Activity {

    /**
     * Set only in showEulaContent, from the application context.
     */
    private Context context;
    private AlertDialog eulaDialog;
    private StateMachine logStateManager;
    KnoxConfiguration logSettings;
    /**
     * The values of popupState, which the listeners read and set.
     */
    static final int stateInitial = 1;
    static final int stateDisplayed = 2;
    static final int stateAccepted = 3;
    static final int stateRejected = 4;
    /**
     * Assigned in onCreate. The listeners use it to cancel the notification with id 7777.
     */
    NotificationManager notificationManager = null;
    int popupState;
    /**
     * Reset to false in showEulaContent before the checkbox listener is attached.
     */
    boolean agreeChecked;

    private final DialogInterface.OnCancelListener cancelListener = new EulaCancelListener(this);

    private final DialogInterface.OnClickListener positiveListener = new EulaPopupListener(this);

    private final DialogInterface.OnClickListener negativeListener = new EulaNegativeListener(this);

    /**
     * Acts only while logSettings reports a file present. The four directories under the app's
     * files directory are emptied and removed. Then the state machine gets START and the flag is
     * cleared, so a second call does nothing.
     */
    final void deleteLocalData() {
        if (logSettings.isFilePresent()) {
            File denialLogData = new File(getApplicationContext().getFilesDir() + "/denialLogData/");
            File denialLogData_dec = new File(getApplicationContext().getFilesDir() + "/denialLogData_dec/");
            File timaLogData = new File(getApplicationContext().getFilesDir() + "/timaLogData/");
            File timaLogData_dec = new File(getApplicationContext().getFilesDir() + "/timaLogData_dec/");
            DeviceInfo.deleteDirectoryContents(denialLogData);
            DeviceInfo.deleteDirectoryContents(denialLogData_dec);
            DeviceInfo.deleteDirectoryContents(timaLogData);
            DeviceInfo.deleteDirectoryContents(timaLogData_dec);
            logStateManager.handleEvent(Event.START);
            logSettings.setFilePresent(false);
            Log.d("SecurityLogAgent","EulaActivity: deleteLocalFiles for decline from user.");
        }
    }

    /**
     * Cancels through UploadScheduler only when the state machine is in UPLOAD; in any other state
     * the alarms are left alone.
     */
    final void cancelAlarms() {
        if (logStateManager.getState() == State.UPLOAD) {
            Log.d("SecurityLogAgent","EulaActivity:Cancelling Existing Alarms");
            final UploadScheduler uploadScheduler = new UploadScheduler(logSettings, this);
            uploadScheduler.cancelAlarm();
        }
    }

    /**
     * Sends EULA_ACCEPTED only from FILE_EXISTS. Accepting in any other state still stores the
     * setting but leaves the state machine where it is.
     */
    final void markEulaAccepted() {
        if (logStateManager.getState() == State.FILE_EXISTS) {
            logStateManager.handleEvent(Event.EULA_ACCEPTED);
            Log.d("SecurityLogAgent","EulaActivity:State is changed to EULA_ACCEPTED");
        }
    }

    /**
     * Replaces the activity's content with the agreement screen. It is called from onCreate on the
     * settings path, or by the explanatory dialog's positive button.
     */
    final void showEulaContent() {
        if ((logSettings.isTablet() && !logSettings.isBlackThemed())|| logSettings.isLightTheme()
                    || DeviceInfo.isLollipopOrLater()) {
            setContentView(R.layout.denialloguserconfirmpopup_white);
        } else {
            setContentView(R.layout.denialloguserconfirmpopup);
        }

        final ActionBar actionBar = getActionBar();
        actionBar.show();
        final CheckBox agreeCheckBox = (CheckBox) findViewById(R.id.condition_item_check);

        // Only the country code USA gets the other checkbox wording; every other code, including
        // an unset property, gets the default text.
        if ("USA".equalsIgnoreCase(DeviceInfo.getCountryCode())) {

            agreeCheckBox.setText(getString(R.string.denial_upload_check_content_vzw));

        } else {

            agreeCheckBox.setText(getString(R.string.denial_upload_check_content));
        }

        final Button btnAgree = (Button) findViewById(R.id.eula_bottom_confirm_agree);

        // Agree starts disabled, and ButtonToggleListener on the checkbox is given this button.
        // Disagree can be used at once.
        btnAgree.setEnabled(false);
        btnAgree.setOnClickListener(new EulaAgreeListener(this));

        final Button btnDisagree = (Button) findViewById(R.id.eula_bottom_confirm_disagree);

        btnDisagree.setEnabled(true);
        btnDisagree.setOnClickListener(new EulaDisagreeListener(this));

        context = getApplicationContext();
        // A positive show_button_background system setting, which reads as 0 when unset, switches
        // both buttons to the shaped background.
        final int showButtonBackground = Settings.System.getInt(context.getContentResolver(),
                "show_button_background", 0);
        if (showButtonBackground > 0) {
            btnAgree.setBackgroundResource(R.drawable.tw_btn_with_shape);
            btnDisagree.setBackgroundResource(R.drawable.tw_btn_with_shape);
        }

        // The HTML text and its link handling are wrapped so that any failure is logged and the
        // rest of the screen still works.
        try {
            final TextView privacyTextView = (TextView) findViewById(R.id.textview_agree1);
            privacyTextView.setText(Html.fromHtml(getString(R.string.denial_eula_comment)));
            // LinkMovementMethod makes the links inside the HTML text clickable.
            privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SecurityLogAgent","EulaActivity: privacyPolicyText Exception");
            Log.d("EulaActivity", Log.getStackTraceString(e));
        }

        agreeChecked = false;
        agreeCheckBox
                .setOnClickListener(new ButtonToggleListener(this, btnAgree));
    }

    /**
     * The message is chosen as follows. A tablet checks only the sales code, where each of the two
     * listed codes picks its own text and any other code gets the default. A phone with country
     * USA checks the same two codes and otherwise gets the USA text. Every other phone gets the
     * default text. For example, a tablet in the USA with one of the listed codes shows that
     * code's text without any country check.
     */
    private AlertDialog buildEulaDialog() {
        final AlertDialog.Builder eulaPopupBuilder = new AlertDialog.Builder(this);

        eulaPopupBuilder.setCancelable(true);
        eulaPopupBuilder.setTitle(getString(R.string.denial_upload_explain_title));
        final String country = DeviceInfo.getCountryCode();
        final String salesCode = DeviceInfo.getSalesCode();

        if (logSettings.isTablet()) {
            if ("VZW".equalsIgnoreCase(salesCode)) {
                eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content_vzw_tablet));
            } else if ("ATT".equalsIgnoreCase(salesCode)) {
                eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content_att));
            } else {
                eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content));
            }
        } else if ("USA".equalsIgnoreCase(country)) {
            if ("ATT".equalsIgnoreCase(salesCode)) {
                eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content_att));

            } else if ("VZW".equalsIgnoreCase(salesCode)) {
                eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content_vzw));
            } else {

                eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content_usa));
            }
        } else {

            eulaPopupBuilder.setMessage(getString(R.string.denial_upload_explain_content));

        }

        // The positive button label depends on the sales code alone, for tablets and phones alike.
        if ("ATT".equalsIgnoreCase(salesCode) || "VZW".equalsIgnoreCase(salesCode)) {
            eulaPopupBuilder.setPositiveButton(R.string.denial_upload_explain_learnmore_us,
                    positiveListener);

        } else {
            eulaPopupBuilder
                    .setPositiveButton(R.string.denial_upload_explain_learnmore, positiveListener);

        }
        // Cancel and the negative button both clear the setting and cancel alarms. Only the
        // positive button in stateRejected also deletes local data.
        eulaPopupBuilder.setNegativeButton(R.string.denial_cancel, negativeListener);
        eulaPopupBuilder.setOnCancelListener(cancelListener);

        return eulaPopupBuilder.create();
    }

    /**
     * Back resets the security reports value to 0 rather than recording a decline, so no data is
     * deleted and no alarm is cancelled.
     */
    @Override
    public void onBackPressed() {
        logSettings.setSecurityReportsValue(0);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Passing zero for both resources turns off the opening animation.
        overridePendingTransition(0, 0);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);

        logSettings = new KnoxConfiguration(this);

        // Only the exact intentFrom value SettingsChangeReceiver turns on the up arrow, and
        // onOptionsItemSelected then finishes the activity when it is pressed.
        if ((getIntent().getStringExtra("intentFrom") != null)
                && ("SettingsChangeReceiver".equals(getIntent().getStringExtra("intentFrom")))) {
            Log.d("SecurityLogAgent","EulaActivity: intentFrom is "+ getIntent().getStringExtra("intentFrom"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 7 selects the grace action bar layout, the same value DeviceInfo.getGraceModelIndex
        // returns for a match. An ActionbarTextColor extra equal to the grace colour forces it,
        // and a missing extra reads as 0.
        int currentModel = logSettings.getModelType();
        if (getIntent().getIntExtra("ActionbarTextColor",0) ==
                            getResources().getColor(R.color.actionbar_text_color_grace)) {
            currentModel = 7;
        }

        final View customView;
        switch (currentModel) {

            case 7:
                customView = getLayoutInflater().inflate(R.layout.customactionbar_white_grace, null);
                break;

            default:
                customView = getLayoutInflater().inflate(R.layout.customactionbar_white, null);
                break;
        }

        actionBar.setCustomView(customView);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        popupState = stateInitial;

        // Diagnostic models start at 0 and others at -1 before any answer is recorded. This runs
        // on every creation of the activity.
        if (logSettings.isDiagnosticModel()) {
            logSettings.setSecurityReportsValue(0);

        } else {
            logSettings.setSecurityReportsValue(-1);

        }
        // Created after logSettings because the state machine is built from it. deleteLocalData,
        // cancelAlarms and markEulaAccepted all depend on it.
        logStateManager = new StateMachine(logSettings, this);

        // The settings path skips the explanatory dialog, so popupState starts at stateDisplayed, not
        // stateInitial.
        if ((getIntent().getStringExtra("intentFrom") != null)
                &&("SettingsChangeReceiver".equals(getIntent().getStringExtra("intentFrom")))) {
            popupState = stateDisplayed;
            Log.d("SecurityLogAgent","EulaActivity:Displaying EULA");
            showEulaContent();
        } else {

            eulaDialog = buildEulaDialog();
            eulaDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing here keeps its window from outliving the
        // activity.
        if (eulaDialog != null && eulaDialog.isShowing()) {
            eulaDialog.dismiss();
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME finishes the activity without an exit animation, and the key is still passed on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("SecurityLogAgent","EulaActivity: HOME KEY PRESSED ");
            finish();
            overridePendingTransition(0, 0);
        }

        /*
         * call super's one to allow the basic functionality requested by
         * default to work
         */

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any selected item, including the up arrow, finishes the activity and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("SecurityLogAgent","EulaActivity: Selected item is " + item);

        finish();

        return true;
    }
}
