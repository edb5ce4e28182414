/*
 * Decrypts encrypted denial and AMS zip archives into files/denialLogData_dec, the tmpDir used by
 * both DenialLogFileZipCreator and AmsLogFileZipCreator, and builds the signed JSON request body.
 * prepareFiles and createRequest are independent of each other. They share only the FileCipher,
 * which both decrypts and signs, and createRequest reads the stored device id through getDeviceId.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import com.samsung.android.securitylogagent.util.DeviceInfo;

public class DenialLogRequest implements RequestCreator {
    private final FileCipher cipher;
    private SharedPreferences prefs;
    private final Context context;

    public DenialLogRequest(FileCipher cipher, Context context) {
        this.cipher = cipher;
        this.context = context;
        prefs = context.getSharedPreferences(
                "AndroidMail.Main", Context.MODE_PRIVATE);
    }

    @Override
    public File prepareFiles(File srcFolder) {
        // decrypted zip files are temporarily created here
        File decryptedDir = null;
        // A null or unlistable folder is the only case that returns null; after that the directory
        // is returned even if a file fails to decrypt, since an exception simply ends the loop.
        if(srcFolder == null)
            return decryptedDir;

        File[] listFile = srcFolder.listFiles();
        if(listFile == null)
            return decryptedDir;

        try {
            decryptedDir = new File(context.getFilesDir()+"/denialLogData_dec/");
            if (!decryptedDir.exists())
                decryptedDir.mkdirs();

            for (File f : listFile) {
                if(f.length() == 0)
                    continue;

                String name = f.getName();
                Log.d("SecurityLogAgent","DenialRequest : decrypting file :  " + name + "File existence : "+ f.exists() + " and size is "+ f.length() );
                if (name.endsWith("zip")) {
                    File temp = null;

                    // "denial" is tested first, so a name containing both words is decrypted as
                    // denialLog. A zip matching neither, or an empty file, is left in place, while
                    // any name not ending in "zip" is deleted from the source folder.
                    if (name.contains("denial"))
                        temp = File.createTempFile("denialLog", ".zip", decryptedDir);
                    else if (name.contains("ams"))
                        temp = File.createTempFile("amsLog", ".zip", decryptedDir);

                    if (temp != null)
                        cipher.cipherFile(Cipher.DECRYPT_MODE, f, temp);
                } else {
                    f.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","DenialRequest : IOException = " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","DenialRequest : Exception = " + e.getMessage());
        }

        return decryptedDir;
    }

    @Override
    public JSONObject createRequest() {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // A stored id from preferences is preferred, and only an empty or unset value falls
            // back to DeviceInfo.generateRandomHex; the chosen id is both sent and passed to sign.
            String deviceId = getDeviceId();
            if(deviceId.equals(""))
               deviceId = DeviceInfo.generateRandomHex();
            data.put("deviceid", deviceId);

            data.put("model", Build.MODEL);
            data.put("build_number",
                    DeviceInfo.isEngBuild() ? Build.DISPLAY
                            : Build.DISPLAY.concat("_" + DeviceInfo.getAndroidRelease()));
            // The signature covers data as serialized here, so an exception caught before data is
            // attached leaves json empty. On a non-eng build, DISPLAY "ABC123" and release "13"
            // give build_number "ABC123_13".
            String signature = cipher.sign(data.toString(), deviceId, "KNOX");

            json.put("data", data);
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","DenialRequest : JSONException = " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","DenialRequest : NoSuchAlgorithmException = " + e.getMessage());
        }

        return json;
    }
    public String getDeviceId()
    {
            return prefs.getString("device_id_for_denial_upload", "");
    }
}
