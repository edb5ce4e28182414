package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;

import com.samsung.android.securitylogagent.util.DeviceInfo;

/**
 * Archives AASA log data into files/AASALogData, but only when the file at logPath is non-empty
 * and DeviceInfo.containsLogKeywords accepts it.
 */
public class AasaLogFileZipCreator extends FileZipCreator {

    public AasaLogFileZipCreator(Context context) {
        super(context);
    }

    @Override
    public void createZip(String logPath) {
        try {
            Log.d("SecurityLogAgent","AASALogFileZipCreator : createZip" );
            File dir    = new File(context.getFilesDir()+"/AASALogData/");
            File logFile = new File(logPath);
            File tmpDir = new File(context.getFilesDir()+"/AASALogData_dec/");

            /* limit the number of zip files */
            if(dir.exists() && dir.list() != null) {
                Log.d("SecurityLogAgent","AASALogFileZipCreator : Not empty " );

                File listFile[] = dir.listFiles(createNameFilter("AASALog"));
                int maxCount = settings.getMaxAasaFiles();
                // The cap applies once the count reaches the limit, not only past it. With a max
                // of 5 and 5 matching files, deleteOldest runs before a sixth archive is made.
                if (listFile != null && listFile.length >= maxCount)
                {
                    Log.d("SecurityLogAgent","AASALogFileZipCreator : Files exceeded the max limit " );
                    deleteOldest(listFile);
                }
            }

            /* zip AASA log only if data contains AASA strings */
            Log.d("SecurityLogAgent", "AASALogFileZipCreator File existence : "+ logFile.exists() + " AASA.old file size " + logFile.length());
            // length() is 0 for both an empty and a missing file, so a missing logPath also ends
            // here without zipping.
            if (logFile.length() != 0) {
                if (DeviceInfo.containsLogKeywords(logFile)) {
                    Log.d("SecurityLogAgent", "AASALogFileZipCreator : AASA strings found . Starts zipping . ");
                    processFiles(logPath, dir, tmpDir, "AASALog");
                } else {
                    Log.d("SecurityLogAgent", "AASALogFileZipCreator : There is no denied message in AASA.old . Dismisses zipping . ");
                }
            }
            else {
                Log.d("SecurityLogAgent", "AASALogFileZipCreator AASAOldFile size is 0.");
            }
        } catch (Exception e) {
            Log.d("SecurityLogAgent", "AASALogFileZipCreator : Exceptions = " + e.getMessage());
            e.printStackTrace();
        }
    }
}
