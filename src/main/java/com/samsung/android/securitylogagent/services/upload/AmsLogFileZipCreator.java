/*
 * Keeps the number of amsLog files in files/denialLogData, a folder shared with
 * DenialLogFileZipCreator, below settings.getMaxAmsFiles, then always passes logPath to
 * processFiles with denialLogData_dec as tmpDir. Unlike the other creators it checks neither the
 * log's size nor its content and has no try/catch, so exceptions reach the caller.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class AmsLogFileZipCreator extends FileZipCreator {

    public AmsLogFileZipCreator(Context context) {
        super(context);
    }

    @Override
    public void createZip(String logPath) {
        Log.d("SecurityLogAgent", "AmsLogFileZipCreator : createZip");
        File dir = new File(context.getFilesDir() + "/denialLogData/");

        // limit the number of log-files
        if (dir.exists() && dir.list() != null) {
            Log.d("SecurityLogAgent", "AmsLogFileZipCreator : Not empty ");
            File listFile[] = dir.listFiles(createNameFilter("amsLog"));
            int maxCount = settings.getMaxAmsFiles();
            if (listFile != null && listFile.length >= maxCount) {
                Log.d("SecurityLogAgent", "AmsLogFileZipCreator : Files exceeded the max limit ");
                deleteOldest(listFile);
            }
        }

        File tmpDir = new File(context.getFilesDir() + "/denialLogData_dec/");
        processFiles(logPath, dir, tmpDir, "amsLog");
    }
}
