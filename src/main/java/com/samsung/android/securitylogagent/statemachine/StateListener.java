/*
 * Callback that StateMachine invokes with the resulting state after each event.
 */
package com.samsung.android.securitylogagent.statemachine;

public interface StateListener {
    void onStateChanged(State newState);
}
