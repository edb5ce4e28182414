/*
 * Stores an incoming TIMA log as encrypted archives under the app's timaLogData directory through
 * processFiles, first deleting the oldest stored file when the directory holds at least the
 * configured maximum.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class TimaLogFileZipCreator extends FileZipCreator {

    public TimaLogFileZipCreator(Context context) {
        super(context);
    }

    @Override
    public void createZip(String path){
        Log.d("SecurityLogAgent","TimaLogFileZipCreator : createZip");
        File logDirectory = new File(context.getFilesDir() + "/timaLogData/");
        if (logDirectory.exists() && logDirectory.list() != null) {
            Log.d("SecurityLogAgent", "TimaLogFileZipCreator : Not empty ");
            File[] files = logDirectory.listFiles();
            int maxCount = settings.getMaxTimaFiles();
            // Only one file is removed per call: with a maximum of 5 and 7 stored files, the
            // oldest goes and 6 remain before processFiles adds more. Every entry counts, not only
            // archives.
            if (files != null && files.length >= maxCount) {
                Log.d("SecurityLogAgent","TimaLogFileZipCreator : Files exceeded the max limit ");
                deleteOldest(files);
            }
        }
        File destinationDirectory = new File(context.getFilesDir() + "/timaLogData_dec/");
        processFiles(path, logDirectory, destinationDirectory, "timaLog");
    }
}
