package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;

import com.samsung.android.securitylogagent.util.DeviceInfo;

/**
 * Archives audit data into files/denialLogData, but only when the file at zipPath is non-empty and
 * DeviceInfo.containsSelinuxDenial accepts it.
 */
public class DenialLogFileZipCreator extends FileZipCreator {

    public DenialLogFileZipCreator(Context context) {
        super(context);
    }

    @Override
    public void createZip(String zipPath) {
        try {
            Log.d("SecurityLogAgent","DenialLogFileZipCreator : createZip" );
            File dir    = new File(context.getFilesDir()+"/denialLogData/");
            File zip    = new File(zipPath);
            File tmpDir = new File(context.getFilesDir()+"/denialLogData_dec/");

        /* limit the number of zip files */
            if(dir.exists() && dir.list() != null) {
                Log.d("SecurityLogAgent","DenialLogFileZipCreator : Not empty " );

                File listFile[] = dir.listFiles(createNameFilter("denialLog"));
                int logFiles = settings.getMaxDenialFiles();
                // The cap applies once the count reaches the limit. With a max of 5 and 5 matching
                // files, deleteOldest runs before a sixth archive is made.
                if (listFile != null && listFile.length >= logFiles)
                {
                    Log.d("SecurityLogAgent","DenialLogFileZipCreator : Files exceeded the max limit " );
                    deleteOldest(listFile);
                }
            }

        /* zip audit log only if data contains denied string */
            Log.d("SecurityLogAgent", "DenialLogFileZipCreator File existence : "+ zip.exists() + " audit.old file size " + zip.length());
            // length() is 0 for both an empty and a missing file, so a missing zipPath also ends
            // here without zipping.
            if (zip.length() != 0) {
                if (DeviceInfo.containsSelinuxDenial(new File(zipPath))) {
                    Log.d("SecurityLogAgent", "DenialLogFileZipCreator : denied strings found . Starts zipping . ");
                    processFiles(zipPath, dir, tmpDir, "denialLog");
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
