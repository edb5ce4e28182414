package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;

/**
 * Factory for {@link ZipCreator} class - helps to create object
 * which name corresponds to action
 * written in a passed intent.
 */
public class ZipCreatorFactory {

    /**
     * Returns null for any action not listed. A null action throws NullPointerException from the
     * string switch.
     */
    public static ZipCreator create(Context context, String action) {
        FileZipCreator result = null;

        // Each knox notification action maps to its own creator.
        switch (action) {
            case "samsung.intent.action.knox.AASA_NOTIFICATION":
                result = new AasaLogFileZipCreator(context);
                break;
            case "samsung.intent.action.knox.TIMA_NOTIFICATION":
                result = new TimaLogFileZipCreator(context);
                break;
            case "samsung.intent.action.knox.AMS_NOTIFICATION":
                result = new AmsLogFileZipCreator(context);
                break;
            case "samsung.intent.action.knox.DENIAL_NOTIFICATION":
                result = new DenialLogFileZipCreator(context);
        }
        return result;
    }
}
