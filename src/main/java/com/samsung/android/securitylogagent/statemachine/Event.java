package com.samsung.android.securitylogagent.statemachine;

public enum Event {
    /**
     * Resets the machine to INIT. DONE has the same effect.
     */
    START,

    /**
     * Event occurs when log file or files are present.
     */
    FILE_EXISTS,

    /**
     * Event occurs when security reports are accepted by user.
     */
    EULA_ACCEPTED,

    /**
     * Event occurs when internet is connected.
     */
    NETWORK,

    /**
     * Event occurs when GSLB is executed.
     */
    GSLB,

    /**
     * Event occurs when log upload is started.
     */
    UPLOAD,

    /**
     * Event occurs when log upload is finished.
     */
    DONE
}
