package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;

import com.samsung.android.securitylogagent.util.DeviceInfo;

/**
 * Archives audit data into files/denialLogData, but only when the file at logPath is non-empty and
 * DeviceInfo.containsSelinuxDenial accepts it.
 */
public class DenialLogFileZipCreator extends FileZipCreator {

    public DenialLogFileZipCreator(Context context) {
        super(context);
    }

    @Override
    public void createZip(String logPath) {
        try {
            Log.d("SecurityLogAgent","DenialLogFileZipCreator : createZip" );
            File dir    = new File(context.getFilesDir()+"/denialLogData/");
            File logFile = new File(logPath);
            File tmpDir = new File(context.getFilesDir()+"/denialLogData_dec/");

        /* limit the number of zip files */
            if(dir.exists() && dir.list() != null) {
                Log.d("SecurityLogAgent","DenialLogFileZipCreator : Not empty " );

                File listFile[] = dir.listFiles(createNameFilter("denialLog"));
                int maxCount = settings.getMaxDenialFiles();
                // The cap applies once the count reaches the limit. With a max of 5 and 5 matching
                // files, deleteOldest runs before a sixth archive is made.
                if (listFile != null && listFile.length >= maxCount)
                {
                    Log.d("SecurityLogAgent","DenialLogFileZipCreator : Files exceeded the max limit " );
                    deleteOldest(listFile);
                }
            }

        /* zip audit log only if data contains denied string */
            Log.d("SecurityLogAgent", "DenialLogFileZipCreator File existence : "+ logFile.exists() + " audit.old file size " + logFile.length());
            // length() is 0 for both an empty and a missing file, so a missing logPath also ends
            // here without zipping.
            if (logFile.length() != 0) {
                if (DeviceInfo.containsSelinuxDenial(logFile)) {
                    Log.d("SecurityLogAgent", "DenialLogFileZipCreator : denied strings found . Starts zipping . ");
                    processFiles(logPath, dir, tmpDir, "denialLog");
                } else {
                    Log.d("SecurityLogAgent", "DenialLogFileZipCreator : There is no denied message in audit.old . Dismisses zipping . ");
                }
            }
            else {
                Log.d("SecurityLogAgent","DenialLogFileZipCreator auditOldFile size is 0.");
            }
        } catch (Exception e) {
            Log.d("SecurityLogAgent", "DenialLogFileZipCreator : Exceptions = " +e.getMessage());
            e.printStackTrace();
        }
    }
}
