/*
 * Drives the log upload workflow by turning each Event passed to handleEvent into a State. The
 * choice depends on the security report setting, the Wi-Fi status and the stored server-address
 * flag, all read through KnoxConfiguration. After every event the resulting state is persisted and
 * pushed to listeners. When that state is UPLOAD, an upload is scheduled; when it is GSLB, a
 * broadcast starts the GSLB service. The constructor reads the stored state back, so it survives
 * restarts.
 */
package com.samsung.android.securitylogagent.statemachine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.notifications.DenialNotifier;
import com.samsung.android.securitylogagent.receivers.UploadScheduler;
import com.samsung.android.securitylogagent.util.DeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StateMachine {
    /**
     * Copy-on-write, so notification iterates over a snapshot, and a listener added or removed
     * during a callback does not disturb the loop.
     */
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private final KnoxConfiguration config;
    private State state = null;
    private final Context context;

    public StateMachine(KnoxConfiguration prefs,Context context) {
        this.config = prefs;
        this.context = context;
        this.state = config.getCurrentState();
        // Resets to INIT when no state was stored or no log file is flagged as present. The START
        // pass also persists INIT, and no listeners are notified because the list is still empty
        // here.
        if (state == null || !config.isFilePresent()) {
            Log.d("SecurityLogAgent", "StateMachine : Initialized");
            handleEvent(Event.START);
        }
        // state is non-null at this point because either it was stored or START set it to INIT.
        Log.d("SecurityLogAgent", "StateMachine : Current State = "+ state.getCode());
    }

    private void setState(State newState) {
        this.state = newState;
    }

    private void startGslb(State currentState) {
        // Broadcasts only when the state is GSLB and the GSLB service is not already running, so
        // repeated GSLB events do not start a second run.
        if (currentState == State.GSLB && !DeviceInfo.isServiceRunning(context, "com.samsung.android.securitylogagent.services.GslbService")) {
            Intent intent = new Intent();
            intent.setAction("com.samsung.android.securitylogagent.intent.gslb");
            context.sendBroadcast(intent);
        } else {
            Log.d("SecurityLogAgent", "StateMachine: startGslb: startGslb currentState: "+ currentState.getCode() + ". if GSLB, gslb_service_is running");
        }
    }

    private void startUpload(State currentState) {
        if (currentState == State.UPLOAD) {
            // Builds a fresh configuration over the same preferences before scheduling. Because
            // this runs after every event, each event that leaves the state at UPLOAD schedules
            // again.
            new UploadScheduler(new KnoxConfiguration(context), context).scheduleNextEvent();
        }
    }

    private void notifyListeners(State newState) {
        if (listeners != null && !listeners.isEmpty()) {
            for (StateListener listener : listeners) {
                listener.onStateChanged(newState);
            }
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Each case only chooses the next state. The steps after the switch always persist, notify and
     * possibly upload, even when the case left the state unchanged.
     */
    public void handleEvent(Event event) {
        switch (event) {
            case START:
                setState(State.INIT);
                break;
            case FILE_EXISTS:
                Log.d("SecurityLogAgent", "StateMachine : send security report status =  " + config.getSecurityReports());
                // A setting value of 1 means reports are accepted. With Wi-Fi the machine moves to
                // UPLOAD if a server address is known and to GSLB otherwise; without Wi-Fi it
                // waits in EULA_ACCEPTED.
                if (config.getSecurityReports() == 1) {
                    if (DeviceInfo.isWifiConnected(context)) {
                        if (config.isKnoxServerAddressFlag()) {
                            setState(State.UPLOAD);
                        } else {
                            setState(State.GSLB);
                            startGslb(state);
                        }
                    } else {
                        setState(State.EULA_ACCEPTED);
                    }
                } else if (config.getSecurityReportsStatus() == -1) {
                    // -1 means the setting was never written, and the state is left as it was. A
                    // denial notification appears only when the activation time is positive and
                    // more than 86,400,000 ms (24 h) old; for example, activation 10 h ago gives
                    // 36,000,000 ms and no notification.
                    if (config.getActivationTime() > 0)
                        if ((System.currentTimeMillis() - config.getActivationTime()) > (24 * 60 * 60 * 1000)) {
                            Log.d("SecurityLogAgent", "StateMachine getActivationTime : " + config.getActivationTime());
                            Log.d("SecurityLogAgent", "StateMachine System. : " + config.getActivationTime());
                            DenialNotifier.showDenialNotification(context);
                        }
                } else {
                    // Any other setting value, such as 0, parks the machine in FILE_EXISTS.
                    setState(State.FILE_EXISTS);
                }
                break;
            case DONE:
                // A finished upload returns the machine to INIT.
                setState(State.INIT);
                break;
            case UPLOAD:
                setState(State.UPLOAD);
                break;
            case GSLB:
                // A stored server address makes the GSLB step unnecessary.
                if (config.isKnoxServerAddressFlag()) {
                    setState(State.UPLOAD);
                } else {
                    setState(State.GSLB);
                    startGslb(state);
                }
                break;
            case NETWORK:
                // With Wi-Fi, the accepted and unset cases behave as they do for FILE_EXISTS, and
                // any other value leaves the state unchanged. Without Wi-Fi, the state falls back
                // to EULA_ACCEPTED or FILE_EXISTS depending on acceptance.
                if (DeviceInfo.isWifiConnected(context)) {
                    if (config.getSecurityReports() == 1) {
                        if (config.isKnoxServerAddressFlag()) {
                            setState(State.UPLOAD);
                        } else {
                            setState(State.GSLB);
                            startGslb(state);
                        }
                    } else if (config.getSecurityReportsStatus() == -1) {
                        if (config.getActivationTime() > 0)
                            if ((System.currentTimeMillis() - config.getActivationTime()) > (24 * 60 * 60 * 1000)) {
                                DenialNotifier.showDenialNotification(context);
                            }
                    }
                } else {
                    if (config.getSecurityReports() == 1) {
                        setState(State.EULA_ACCEPTED);
                    } else {
                        setState(State.FILE_EXISTS);
                    }
                }
                break;
            case EULA_ACCEPTED:
                if (config.getSecurityReports() == 1) {
                    if (DeviceInfo.isWifiConnected(context)) {
                        if (config.isKnoxServerAddressFlag()) {
                            setState(State.UPLOAD);
                        } else {
                            setState(State.GSLB);
                            startGslb(state);
                        }
                    } else {
                        setState(State.EULA_ACCEPTED);
                    }
                } else {
                    // Without acceptance (any value but 1, including -1), the machine waits in
                    // FILE_EXISTS.
                    setState(State.FILE_EXISTS);
                }
                break;
            default:
                break;
        }

        Log.d("SecurityLogAgent", "StateMachine : Changed Current State = "+ state.getCode());
        // Persisted before listeners run, so a listener that calls getCurrentState on the
        // configuration already sees the new state.
        config.setCurrentState(state);
        notifyListeners(state);
        startUpload(state);
    }
}
