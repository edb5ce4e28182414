/*
 * Caches configuration for the security log agent in a private SharedPreferences file and exposes
 * typed getters and setters over it. On first construction it reads the bundled knox.properties
 * asset and picks the ship or non-ship server URLs and upload interval from
 * DeviceInfo.isProductShip. It also derives device flags such as light theme, tablet and model
 * type, generates a random device id and stamps the last upload time. Only then does it set
 * properties.loaded, so later instances skip the load. Report consent is not kept in prefs but in
 * the system setting send_security_reports, and the current State is stored by its integer code.
 */
package com.samsung.android.securitylogagent.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.securitylogagent.statemachine.State;
import com.samsung.android.securitylogagent.util.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class KnoxConfiguration {

    /**
     * Backing store for every value except the security report setting; every instance opens the
     * same named file, so a value written through one instance is read by any other.
     */
    private final SharedPreferences prefs;
    /**
     * Allocated only when the one-time load runs and left null otherwise, so loadProperties must
     * not run unless this has been set first.
     */
    private Properties properties = null;
    private Context context = null;

    public KnoxConfiguration(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
        // Skips the asset read when an earlier instance already completed it; in that case
        // properties stays null and all values come from prefs.
        if (!prefs.getBoolean("properties.loaded", false)) {
            properties = new Properties();
            loadProperties();
            Log.d("SecurityLogAgent", "KnoxConfiguration : Properties are loaded ");
        }
    }

    /**
     * Copies values from the asset into prefs, using a separate editor and a synchronous commit
     * for each key. The URL keys fall back to an empty string, but the count and interval keys go
     * through parseInt and parseLong, so each must be present and numeric in the asset.
     */
    private void loadProperties(){
        InputStream inputStream = null;
        try{
            inputStream = context.getAssets().open("knox.properties");
            properties.load(inputStream);

            boolean product_ship = DeviceInfo.isProductShip();
            String china_url, global_url;
            int max_denial_file, max_tima_files, max_ams_files, max_aasa_files;
            long upload_duration;

            // Ship builds read the _ship keys and other builds the _nonship keys; the same choice
            // is made again for the upload interval below.
            if(product_ship){
                china_url = properties.getProperty("china_server_ship", "");
                global_url = properties.getProperty("global_server_ship", "");
            }else{
                china_url = properties.getProperty("china_server_nonship", "");
                global_url = properties.getProperty("global_server_nonship", "");
            }

            prefs.edit().putString("china_server",
                    china_url).commit();
            prefs.edit().putString("global_server",
                    global_url).commit();

            max_denial_file = Integer.parseInt(properties.getProperty("max_denial_files"));
            prefs.edit().putInt("max_denial_files",
                    max_denial_file).commit();

            max_tima_files = Integer.parseInt(properties.getProperty("max_tima_files"));
            prefs.edit().putInt("max_tima_files",
                    max_tima_files).commit();

            max_ams_files = Integer.parseInt(properties.getProperty("max_ams_files"));
            prefs.edit().putInt("max_ams_files",
                    max_ams_files).commit();

            max_aasa_files = Integer.parseInt(properties.getProperty("max_aasa_files"));
            prefs.edit().putInt("max_aasa_files",
                    max_aasa_files).commit();

            if(product_ship){
                upload_duration = Long.parseLong(properties.getProperty("upload_duration_ship"));
            }else {
                upload_duration = Long.parseLong(properties.getProperty("upload_duration_nonship"));
            }

            prefs.edit().putLong("upload_duration",
                    upload_duration).commit();

            String chars = DeviceInfo.getBuildCharacteristics();
            String color = DeviceInfo.getScafeCream();

            // Light theme needs non-null characteristics that contain lightTheme, or a color
            // string that contains white; for example, characteristics of "tablet,lightTheme" set
            // both light_theme and is_tablet to true.
            boolean is_lightTheme = false;
            if(chars != null){
                if(chars.contains("lightTheme") || color.contains("white")){
                    is_lightTheme = true;
                }
            }

            prefs.edit().putBoolean("light_theme",
                    is_lightTheme).commit();

            boolean is_tablet = false;
            if(chars != null){
                if(chars.contains("tablet")){
                    is_tablet = true;
                }
            }

            prefs.edit().putBoolean("is_tablet",
                    is_tablet).commit();

            int model_type = DeviceInfo.getGraceModelIndex(context);

            prefs.edit().putInt("model_type",
                    model_type).commit();

            boolean is_black_themed = DeviceInfo.isBlackThemed(context);

            prefs.edit().putBoolean("is_black_themed",
                    is_black_themed).commit();

            // The consent value is only logged here and never copied into prefs; callers read it
            // live through getSecurityReports.
            int securityCheck = Settings.System.getInt(context.getContentResolver(), "send_security_reports", -1);

            // Generated once and stored, so it stays the same for later instances because this
            // load does not run again.
            String deviceID = DeviceInfo.generateRandomHex();

            prefs.edit().putString("device_id_for_denial_upload",
                    deviceID).commit();

            Log.d("SecurityLogAgent", "KnoxConfiguration : Fixed deviceId " + deviceID);
            Log.d("SecurityLogAgent", "KnoxConfiguration : securityCheck " + securityCheck);
            // Gives getLastLogUploadTime the first-load time instead of its -1 default until
            // another upload time is stored.
            setLastLogUploadTime(System.currentTimeMillis());
            Log.d("SecurityLogAgent", "KnoxConfiguration : Activation time = " + getActivationTime());
            // Written after every other key, so a load cut short by an IOException leaves the flag
            // false and the next construction retries the whole load.
            prefs.edit().putBoolean("properties.loaded", true).commit();
            Log.d("SecurityLogAgent", "KnoxConfiguration : PROPERTIES_LOADED ");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "KnoxConfiguration : IOException = " + e.getMessage());
        } finally {
            // Runs whether the load succeeded or failed; a failure to close is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("SecurityLogAgent", "KnoxConfiguration IOException : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns an empty string when the load never stored a URL or the asset lacked the key.
     */
    public String getChinaServer() {
        return prefs.getString("china_server", "");
    }

    public String getGlobalServer() {
        return prefs.getString("global_server","");
    }

    public void setLastLogUploadTime(long time) {
        prefs.edit().putLong("last_log_upload_time", time).commit();
    }

    /**
     * -1 means no upload time has been stored yet.
     */
    public long getLastLogUploadTime() {
        return prefs.getLong("last_log_upload_time", -1);
    }

    /**
     * Defaults to 86,400,000 ms, which is 24 hours, when nothing has been stored.
     */
    public long getUploadDuration() {
        return prefs.getLong("upload_duration", 86400000L);
    }

    public void setUploadDuration(long time) {
        prefs.edit().putLong("upload_duration", time).commit();
    }

    /**
     * Stores only the enum code, which getCurrentState maps back, so State codes must stay stable
     * for stored values to keep their meaning.
     */
    public void setCurrentState(State currentState) {
        prefs.edit().putInt("current_state", currentState.getCode()).commit();
    }

    public void setGslbRetryCount(long retryCount) {
        prefs.edit().putLong("gslb_retry_count", retryCount).commit();
    }

    /**
     * Scans State.values for the stored code. A value of -1 (never set), or a code with no
     * matching constant, yields null, which makes StateMachine restart at INIT; for example, a
     * stored 4 returns GSLB.
     */
    public State getCurrentState() {
        int code = prefs.getInt("current_state", -1);
        Log.d("SecurityLogAgent", "KnoxConfiguration : Current State = " + code);
        State currentState = null;
        if(code != -1){
            for (State state : State.values()) {
                if (state.getCode() == code){
                    currentState = state;
                    Log.d("SecurityLogAgent", "KnoxConfiguration : Current State Mapping Found ");
                }
            }
        }
        return currentState;
    }

    /**
     * Writes the system-wide setting rather than prefs; setSecurityReportsValue writes the same
     * key, and both getters read it back with -1 when it is absent.
     */
    public void setSecurityReports(int security) {
        Settings.System.putInt(context.getContentResolver(), "send_security_reports", security);
    }

    public int getSecurityReports() {
        return Settings.System.getInt(context.getContentResolver(), "send_security_reports", -1);
    }

    public void setSecurityReportsValue(int security) {
        Settings.System.putInt(context.getContentResolver(), "send_security_reports", security);
    }

    public int getSecurityReportsStatus() {
        return Settings.System.getInt(context.getContentResolver(), "send_security_reports", -1);
    }

    public void setActivationTime(long time) {
        prefs.edit().putLong("activation_time", time).commit();
    }

    public long getActivationTime() {
        return prefs.getLong("activation_time", -1);
    }

    /**
     * Returns null, not an empty string, when no address has been stored.
     */
    public String getKnoxServerAddress() {
        return prefs.getString("knox_server_address", null);
    }

    public void setKnoxServerAddress(String serverAddress) {
        prefs.edit().putString("knox_server_address", serverAddress).commit();
    }

    /**
     * When true, StateMachine goes straight to UPLOAD instead of running GSLB.
     */
    public boolean isKnoxServerAddressFlag() {
        return prefs.getBoolean("is_knox_server_address", false);
    }

    public void setKnoxServerAddressFlag(boolean isKnoxServerAddress) {
        prefs.edit().putBoolean("is_knox_server_address", isKnoxServerAddress).commit();
    }

    public int getModelType(){
        return prefs.getInt("model_type", -1);
    }

    public boolean isLightTheme(){
        return prefs.getBoolean("light_theme", false);
    }

    public boolean isBlackThemed(){
        return prefs.getBoolean("is_black_themed", false);
    }

    public boolean isFilePresent(){
        return prefs.getBoolean("is_file_present", false);
    }

    public void setFilePresent(boolean isFilePresent){
         prefs.edit().putBoolean("is_file_present", isFilePresent).commit();
    }

    public boolean isTablet(){
        return prefs.getBoolean("is_tablet", false);
    }

    public boolean isDiagnosticModel(){
        return prefs.getBoolean("is_diagnostic_model", false);
    }

    public void setDiagnosticModel(boolean isDiagnosticModel){
        prefs.edit().putBoolean("is_diagnostic_model", isDiagnosticModel).commit();
    }

    /**
     * The retry count defaults to 0, while the max file limits below default to -1 when the load
     * never stored them.
     */
    public long getGslbRetryCount(){
        return prefs.getLong("gslb_retry_count", 0);
    }

    public int getMaxDenialFiles(){
        return prefs.getInt("max_denial_files", -1);
    }

    public int getMaxTimaFiles(){
        return prefs.getInt("max_tima_files", -1);
    }

    public int getMaxAmsFiles(){
        return prefs.getInt("max_ams_files", -1);
    }

    public int getMaxAasaFiles(){
        return prefs.getInt("max_aasa_files", -1);
    }
}
