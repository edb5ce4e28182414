/*
 * Zips one log file on request. The intent supplies a type and a path; unless the type is missing
 * or isSKeyActivated is true, ZipCreatorFactory picks a creator for the type, which zips the path.
 * The wake lock is released afterwards in every case.
 */
package com.samsung.android.securitylogagent.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.services.upload.ZipCreatorFactory;

/**
 * FileZippingService class zips the log file of the type and path given in the intent.
 */
public class FileZippingService extends IntentService {

    /**
     * Instantiates a new file zipping service.
     */
    public FileZippingService() {
        super("FileZippingService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d("SecurityLogAgent", "FileZippingService : onHandleIntent ");
        String fileType = workIntent.getStringExtra("file_type");
        String filePath = workIntent.getStringExtra("file_path");
        Log.d("SecurityLogAgent", "FileZippingService : file path =  " + filePath);
        // Zipping needs a non-null file_type and isSKeyActivated to be false. A null file_path is
        // still passed on to createZip.
        if (fileType != null && !DeviceInfo.isSKeyActivated(getApplicationContext())) {
            Log.d("SecurityLogAgent", "FileZippingService : onPremise disabled. Zipping..  ");
            ZipCreatorFactory.create(getApplicationContext(), fileType).createZip(filePath);
        } else {
            Log.d("SecurityLogAgent", "FileZippingService : file type is not passed.");
            Log.d("SecurityLogAgent", "FileZippingService : onPremise enabled. Not zipping..  ");
        }
        // The wake lock is released on every path, including when no zip is made.
        if (WakefulBroadcastReceiver.completeWakefulIntent(workIntent))
            Log.d("SecurityLogAgent", "FileZippingService : completed task. Returning wakelock . ");
        else
            Log.d("SecurityLogAgent", "FileZippingService : completed task. Failed to return wakelock . ");
    }
}
