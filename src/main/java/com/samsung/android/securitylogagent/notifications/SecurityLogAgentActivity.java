/*
 * Hosts an alert chosen by the DenialTimaflag intent extra. It applies a theme, shows a base
 * layout, asks AlertHandlerFactory for a handler, initializes and shows that handler, and then
 * gives it a callback built from this activity.
 */
package com.samsung.android.securitylogagent.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.securitylogagent.R;
import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;

public class SecurityLogAgentActivity extends Activity{

    private AlertHandler alertHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);
        final KnoxConfiguration logSettings  = new KnoxConfiguration(getApplicationContext());

        // setTheme comes before setContentView so that the layout is inflated with the chosen
        // theme.
        if ((logSettings.isTablet() && !logSettings.isBlackThemed())|| logSettings.isLightTheme()
                || DeviceInfo.isLollipopOrLater()) {
            setTheme(android.R.style.Theme_DeviceDefault_Light);

        } else {

            setTheme(android.R.style.Theme_DeviceDefault);
        }
        setContentView(R.layout.base_dialog);

        Intent intent = getIntent();
        if (intent != null) {
            int flag = intent.getIntExtra("DenialTimaflag",-1);
            // When the extra is missing, the default of -1 skips the alert and only the base
            // layout is shown.
            if (flag != -1) {
                alertHandler = AlertHandlerFactory.create(flag);
                alertHandler.initialize(this, intent);
                alertHandler.show();
                // The callback is set after show. The dialog's listeners call it only on later
                // user actions.
                final ActivityFinishCallback callback = new ActivityFinishCallback(this);
                alertHandler.setCallback(callback);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
