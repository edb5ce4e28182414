/*
 * Builds a signed JSON request holding device and region values: a data object with deviceid,
 * optional country_iso and csc, and mcc, plus a signature computed by FileCipher over the data's
 * string form. Only createRequest is supported; prepareFiles always throws.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import com.samsung.android.securitylogagent.util.DeviceInfo;

public class GslbRequestCreator implements RequestCreator {

    private final Context context;
    private final FileCipher cipher;

    public GslbRequestCreator(FileCipher cipher, Context context){
        this.cipher = cipher;
        this.context = context;
    }

    @Override
    public File prepareFiles(File file){
        throw new UnsupportedOperationException();
    }


    @Override
    public JSONObject createRequest() {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        DenialLogRequest denialLogRequest = new DenialLogRequest(this.cipher, this.context);
        try {
            String deviceId = denialLogRequest.getDeviceId();
            // An empty device id from DenialLogRequest is replaced by a random hex value, which is
            // then both sent and passed to sign.
            if (deviceId.equals(""))
                deviceId = DeviceInfo.generateRandomHex();

            data.put("deviceid", deviceId);

            String countryISO = DeviceInfo.getCountryIso();
            if (countryISO != null) {
                data.put("country_iso", countryISO);
            }

            String csc = DeviceInfo.getSalesCode();
            if (csc != null) {
                // A null sales code leaves csc out of the data, while an empty one is sent as
                // "OXA".
                if (csc.equals("")) {
                    csc = "OXA";
                }
                data.put("csc", csc);
            }

            String mcc = DeviceInfo.getMobileCountryCode();
            // When no MCC is returned, "450" is sent instead, so mcc is always present in the
            // data.
            if (mcc != null) {
                data.put("mcc", mcc);
            } else {
                Log.d("SecurityLogAgent","GslbHttpRequestCreator : Can't get MCC from property. Set 450");
                data.put("mcc", "450");
            }

            // The signature covers the data as it stands here, so it must be taken after every
            // field has been put.
            String signature = cipher.sign(data.toString(), deviceId, "GSLB");

            request.put("data", data);
            request.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","GslbHttpRequestCreator : JSONException = " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent","GslbHttpRequestCreator : NoSuchAlgorithmException = " + e.getMessage());
        }

        return request;
    }


}
