/*
 * Prepares encrypted TIMA log archives for upload and builds the signed JSON request describing
 * them. prepareFiles decrypts each archive found in a given directory into a new temp file under
 * timaLogData_dec and deletes the directory's other entries. createRequest sends a fresh random
 * device id, the model, a build number and log type "tima", signed through FileCipher with the tag
 * "KNOX".
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import com.samsung.android.securitylogagent.util.DeviceInfo;

public class TimaRequestCreator implements RequestCreator {
    private final Context context;
    private final FileCipher cipher;

    public TimaRequestCreator(FileCipher cipher, Context context){
        this.cipher = cipher;
        this.context = context;
    }

    /**
     * Returns the timaLogData_dec directory, or null when the argument is null or listFiles on it
     * returns null.
     */
    @Override
    public File prepareFiles(File file) {
        File destinationDirectory = null;
        if (file != null) {
            File[] files = file.listFiles();
            if(files != null) {
                destinationDirectory = new File(context.getFilesDir() + "/timaLogData_dec/");
                try {
                    if (!destinationDirectory.exists()) {
                        destinationDirectory.mkdirs();
                    }
                    for (File f : files) {
                        // The test is endsWith("zip") with no dot, so any name ending in those
                        // letters is decrypted; the encrypted source file is kept after
                        // decryption.
                        if (f.getName().endsWith("zip")) {
                            File destinationFile = File.createTempFile("timaLog", ".zip", destinationDirectory);
                            cipher.cipherFile(Cipher.DECRYPT_MODE, f, destinationFile);
                        } else {
                            try {
                                f.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("SecurityLogAgent","TimaRequest : file.delete Exception = " + e.getMessage());
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("SecurityLogAgent","TimaRequest : IOException = " + e.getMessage());
                }
            }
        }
        return destinationDirectory;
    }

    @Override
    public JSONObject createRequest() {

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // A new random id is generated on every call, and the same value is sent and passed to
            // sign.
            String deviceId = DeviceInfo.generateRandomHex();

            data.put("deviceid", deviceId);

            data.put("model", Build.MODEL);
            String buildNum = Build.DISPLAY;
            // Non-eng builds append the release, e.g. DISPLAY "B1" with release "R" gives "B1_R";
            // eng builds send DISPLAY alone.
            if (!DeviceInfo.isEngBuild()) {
                buildNum = Build.DISPLAY + "_" + DeviceInfo.getAndroidRelease();
            }
            data.put("build_number", buildNum);
            data.put("log_type", "tima");

            String signature = cipher.sign(data.toString(), deviceId, "KNOX");
            request.put("data", data);
            request.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","TimaRequest : JSONException = " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","TimaRequest : NoSuchAlgorithmException = " + e.getMessage());
        }
        return request;
    }
}
