/*
 * Builds and shows the alert telling the user that an access was denied, as one AlertHandler
 * implementation. initialize must run first: it stores the context, applies a theme, reads the
 * APP_NAME and PROC_INFO intent extras and builds the dialog, which show then displays. The
 * content layout and its text are chosen from the theme settings and the release version. Each way
 * the dialog closes goes through one of three listeners, and each listener calls the callback
 * given by setCallback.
 */
package com.samsung.android.securitylogagent.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class DenialView implements AlertHandler{

    /**
     * Null until initialize builds it, so initialize has to run before show.
     */
    AlertDialog dialog;
    Context context;
    FinishCallback callback;
    /**
     * Stays null when the intent has no APP_NAME extra, which selects the generic message.
     */
    String appName;
    /**
     * Defaults to a single space, so the developer text still has a value when no PROC_INFO extra
     * arrives.
     */
    String procInfo = " ";

    private AlertDialog buildDialog(KnoxConfiguration logSettings) {

        final AlertDialog.Builder denialBuilder = new AlertDialog.Builder(context);

        denialBuilder.setCancelable(true);
        denialBuilder.setTitle(context.getString(R.string.denial_msg_title));
        denialBuilder.setPositiveButton(R.string.denial_upload_explain_ok, okListener);
        denialBuilder.setOnCancelListener(cancelListener);
        // Android also dismisses a cancelled dialog, and the positive button closes the dialog
        // too, so the dismiss listener can call onFinished after the cancel or OK listener already
        // has.
        denialBuilder.setOnDismissListener(dismissListener);

        denialBuilder.setView(buildContentView(logSettings));
        return denialBuilder.create();
    }

    /**
     * Formats the known-app string with appName, or uses the generic string when no name arrived,
     * and logs whichever text is returned.
     */
    private String buildMessage(boolean isTablet) {

        String msg;
        if (appName != null) {
            msg = context.getString(R.string.denial_msg_known_eng, appName);

        } else {
            msg = context.getString(R.string.denial_msg_unknown_eng);
        }
        Log.d("SecurityLogAgent", "DenialView: Message shown is -" + msg);
        return msg;

    }
    private View buildContentView(KnoxConfiguration logSettings) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView;

        boolean isTablet = logSettings.isTablet();

        // This is the same test initialize uses to pick the light theme, so the white layout pairs
        // with it. Any Lollipop or later device takes this branch whatever the other settings say.
        if (logSettings.isLightTheme() || (isTablet && !logSettings.isBlackThemed())
                || DeviceInfo.isLollipopOrLater()) {
            contentView = inflater.inflate(R.layout.dialogcontent_white, null);
        } else {
            contentView = inflater.inflate(R.layout.dialogcontent, null);
        }

        TextView messageView = ((TextView) contentView.findViewById(R.id.dialog_main_content));

        String showMessage;
        // Release strings starting with "6." get the developer text with process details, and
        // every other release gets the user message from buildMessage.
        final String version = SystemProperties.get("ro.build.version.release", null);
        if (version.startsWith("6.")) {
            // Replaces a null procInfo so the joined text never shows the word null.
            if (procInfo == null) { procInfo = "Can't get information. please attach dump"; }
            showMessage = "This Pop-up is only for Develop Phase(noship).\n"
                + "Please do the followings to fix the permission denial.\n\n"
                + "(QA) Please attach Log(*#9900#) and Screenshot(Module Info)\n"
                + "(PL) Please assign PLM to the module TG.\n\n"
                + "* Module Info: "+ procInfo + "\n";
            Log.d("SecurityLogAgent", "DenialView: Denied access from: "+ procInfo);

        } else { showMessage = buildMessage(isTablet); }
        messageView.setText(showMessage);
        return contentView;
    }

    public DenialView() {
    }

    @Override
    public void show() {
        dialog.show();
        Log.d("SecurityLogAgent","DenialView:Showing Denial Dialog");
    }

    @Override
    public void initialize(Context context, Intent intent) {

        this.context = context;
        // Built from the application context. The theme test below matches the layout test in
        // buildContentView.
        final KnoxConfiguration logSettings  = new KnoxConfiguration(this.context.getApplicationContext());

        // setTheme changes the context passed in, so the dialog built later from this context uses
        // the chosen theme.
        if ((logSettings.isTablet() && !logSettings.isBlackThemed())
                    || logSettings.isLightTheme() || DeviceInfo.isLollipopOrLater()) {
            this.context.setTheme(android.R.style.Theme_DeviceDefault_Light);
        } else {
            this.context.setTheme(android.R.style.Theme_DeviceDefault);
        }
        Bundle extras = intent.getExtras();
        // Each extra is copied only when present, so a missing extra leaves its field at the
        // default.
        if((extras != null) && (extras.getString("APP_NAME") != null)) {
            appName = extras.getString("APP_NAME");
        }
        if((extras != null) && (extras.getString("PROC_INFO") != null)) {
            procInfo = extras.getString("PROC_INFO");
        }
        // Built last, because buildDialog needs context, appName and procInfo to be set already.
        dialog = buildDialog(logSettings);

    }

    /**
     * Field initializers run before the constructor body, so these three listeners exist before
     * initialize calls buildDialog.
     */
    DialogInterface.OnClickListener okListener = new DenialOkListener(this);

    DialogInterface.OnCancelListener cancelListener = new DenialCancelListener(this);

    DialogInterface.OnDismissListener dismissListener = new DenialDismissListener(this);

    /**
     * Must be called before the dialog can close, because all three listeners call onFinished on
     * this value.
     */
    @Override
    public void setCallback(FinishCallback callback) {

        this.callback = callback;
    }
}
