/*
 * Upload workflow states, each with a fixed integer code that is persisted and mapped back.
 */
package com.samsung.android.securitylogagent.statemachine;

public enum State {
    INIT(0),

    FILE_EXISTS(1),

    EULA_ACCEPTED(2),

    NETWORK(3),

    GSLB(4),

    UPLOAD(5);

    private final int code;

    State(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
