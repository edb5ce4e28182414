/*
 * Uploads three kinds of stored log files to a configured server and then updates upload state.
 * onHandleIntent builds the configuration, cipher and state machine into fields, then runs the
 * denial, Tima and AASA uploads in that order. Each upload checks its directory, has a
 * RequestCreator build a JSON request and a directory of prepared files, posts both as one
 * multipart HTTPS request through postLogFiles, and then cleans up. postLogFiles reports every
 * outcome to onUploadSuccess or onUploadFailure, which record the time and drive the state machine
 * or the scheduler.
 */
package com.samsung.android.securitylogagent.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.StateMachine;
import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.receivers.UploadScheduler;
import com.samsung.android.securitylogagent.services.upload.AasaLogRequest;
import com.samsung.android.securitylogagent.services.upload.DenialLogRequest;
import com.samsung.android.securitylogagent.services.upload.FileCipher;
import com.samsung.android.securitylogagent.services.upload.RequestCreator;
import com.samsung.android.securitylogagent.services.upload.TimaRequestCreator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * FileUploadService class posts the log files found in known locations to the server
 * address given in the configuration.
 */
public class FileUploadService extends IntentService {
    /**
     * The four fields below are assigned at the start of onHandleIntent, and every upload method
     * reads them, so they must only be used after that setup has run.
     */
    private KnoxConfiguration preferences;
    private FileCipher fileCipher;
    private String serverHost;
    private StateMachine stateManager;
    /**
     * Upload kind codes that postLogFiles switches on to pick the form field name; being final
     * with constant initializers lets them serve as case labels.
     */
    private final int kindDenial = 1;
    private final int kindTima = 2;
    private final int kindAasa = 3;

    /**
     * Instantiates a new File upload service.
     */
    public FileUploadService() {
        super("FileUploadService");
    }

    /**
     * Uploads the denial logs if they are present.
     */
    private void uploadDenialLogs() {
        // Denial logs are kept under the app's private files directory; nothing is posted when
        // that directory is missing or empty.
        String denialPath = getApplicationContext().getFilesDir() + "/" + "denialLogData/";
        File directory = new File(denialPath);
        if (DeviceInfo.isNonEmptyDirectory(directory)) {
            Log.d("SecurityLogAgent", "FileUploadService : Denial Directory is not empty ");
            RequestCreator denialRequest = new DenialLogRequest(fileCipher, getApplicationContext());
            JSONObject jsonObject = denialRequest.createRequest();
            Log.d("SecurityLogAgent", "FileUploadService : Denial request = " +  jsonObject.toString());
            // The directory returned by prepareFiles holds the files that are actually posted,
            // while the original directory keeps the stored copies.
            File dirAfterDecryption = denialRequest.prepareFiles(directory);
            StringBuilder serverUri = new StringBuilder();
            serverUri.append("HTTPS://").append(serverHost).append("/knox/deniallog");
            boolean result = postLogFiles(serverUri.toString(), jsonObject, dirAfterDecryption.listFiles(), kindDenial);
            cleanUpFiles(result, directory, dirAfterDecryption);
        }
    }
    /**
     * Deletes the decrypted files after an upload, and the original files too when the upload succeeded.
     */
    private void cleanUpFiles(boolean result, File directory, File dirAfterDecryption) {
        // On failure only the prepared copies are removed, so the originals stay in place for the
        // next attempt; on success both directories are emptied.
        if (!result) {
            DeviceInfo.deleteDirectoryContents(dirAfterDecryption);
            Log.d("SecurityLogAgent", "FileUploadService : Deleted decrypted files successfully ");
        } else {
            DeviceInfo.deleteDirectoryContents(directory);
            DeviceInfo.deleteDirectoryContents(dirAfterDecryption);
            Log.d("SecurityLogAgent", "FileUploadService : Deleted all files successfully ");
        }
    }


    /**
     * postLogFiles method posts the JSON request and the given files as multipart form data
     * to the server URI specified.
     */
    private boolean postLogFiles(String serverUri, JSONObject jsonObject, File[] filesToUpload, int uploadKind) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader serverResponse = null;
        boolean result = false;
        StringBuilder builder = new StringBuilder();
        try {

            // A proxy is used only when https.proxyHost is set and non-empty and https.proxyPort
            // is present; a non-numeric port throws NumberFormatException, which the outer catch
            // logs, leaving result false.
            String proxyHost = System.getProperty("https.proxyHost");
            SocketAddress address;
            Proxy proxy = null;
            Log.d("SecurityLogAgent", "FileUploadService : Server URI = " + serverUri);
            URL url = new URL(serverUri);
            if (proxyHost != null && !"".equalsIgnoreCase(proxyHost)) {
                String proxyPort = System.getProperty("https.proxyPort");
                if (proxyPort != null) {
                    int port = Integer.parseInt(proxyPort);
                    address = new InetSocketAddress(proxyHost, port);
                    proxy = new Proxy(Proxy.Type.HTTP, address);
                }
            } else {
                Log.d("FileUploadService", " : proxyHost Proxy is NULL");
            }
            Log.d("SecurityLogAgent", "FileUploadService : Url protocol : " + url.getProtocol());
            if (url.getProtocol().toLowerCase().equals("https")) {
                Log.d("SecurityLogAgent", "FileUploadService : Url protocol is https ");
                // The default socket factory and hostname verifier are read and stored back
                // unchanged, so the connection uses the process-wide defaults.
                SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(factory);
                HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(verifier);
                if (proxy == null) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpsURLConnection) url.openConnection(proxy);
                }
                conn.setRequestMethod("POST");
                Log.d("SecurityLogAgent", "FileUploadService : Connection found ");
            }

            if (conn != null) {
                Log.d("SecurityLogAgent", "FileUploadService : Connection is not null ");
                // The nanoTime suffix gives each request its own boundary. The body is one "json"
                // part, then one part per non-empty file, then the closing boundary.
                String boundary = "_com.sec.esdk.elm_" + System.nanoTime();
                try {
                    conn.setConnectTimeout(30000);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    dos = new DataOutputStream(conn.getOutputStream());
                    Log.d("SecurityLogAgent", "FileUploadService : Get output stream for writing ");
                    dos.writeBytes("--" + boundary + "\r\n");

                    dos.writeBytes("Content-Disposition: form-data; name=\"json\"\r\n");
                    dos.writeBytes("Content-Type: " + "text/plain" + "\r\n");
                    dos.writeBytes("\r\n");
                    dos.writeBytes(jsonObject.toString());
                    dos.writeBytes("\r\n");

                    StringBuffer logUploadBuffer = new StringBuffer();
                    /* send multiple file parameters */
                    for (File tempFile : filesToUpload) {
                        if (tempFile != null) {
                            // Zero-length files get no part and are not recorded in
                            // logUploadBuffer.
                            if (tempFile.length() == 0) {
                                Log.d("SecurityLogAgent", "FileUploadService" + tempFile.getName() + " has size of 0 and bypassed. ");
                            } else {
                                // keep record of files that have been uploaded.
                                logUploadBuffer.append(tempFile.getName()).append(',');
                                dos.writeBytes("--" + boundary + "\r\n");
                                // The kind selects the field name: 1 gives denialLog, 2 gives
                                // logFile, 3 gives AASALog, and any other value falls back to
                                // logFile.
                                switch (uploadKind) {
                                    case kindDenial:
                                        dos.writeBytes("Content-Disposition: form-data; name=\"denialLog\"; filename=\"" + tempFile.getName() + "\"; size=\"" + tempFile.length() + "\"" + "\r\n");
                                        break;
                                    case kindTima:
                                        dos.writeBytes("Content-Disposition: form-data; name=\"logFile\"; filename=\"" + tempFile.getName() + "\"; size=\"" + tempFile.length() + "\"" + "\r\n");
                                        break;
                                    case kindAasa:
                                        dos.writeBytes("Content-Disposition: form-data; name=\"AASALog\"; filename=\"" + tempFile.getName() + "\"; size=\"" + tempFile.length() + "\"" + "\r\n");
                                        break;
                                    default:
                                        dos.writeBytes("Content-Disposition: form-data; name=\"logFile\"; filename=\"" + tempFile.getName() + "\"; size=\"" + tempFile.length() + "\"" + "\r\n");
                                        break;
                                }
                                dos.writeBytes("Content-Type: " + "application/octet-stream" + "\r\n");
                                dos.writeBytes("Content-Length: " + tempFile.length() + "\r\n");
                                dos.writeBytes("\r\n");
                                // Read buffer from the file and write it to OutputStream
                                FileInputStream fileInputStream = new FileInputStream(tempFile);
                                try {
                                    // The file is copied in chunks of at most 1 MiB, each sized by
                                    // available(). For example, a 2.5 MiB file is sent as 1 MiB, 1
                                    // MiB and 0.5 MiB. available() then returns 0, so the next
                                    // read asks for 0 bytes, returns 0, and the loop ends.
                                    int maxBufferSize = 1024 * 1024;
                                    int bytesAvailable = fileInputStream.available();
                                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                    byte[] buffer = new byte[bufferSize];
                                    // Read file
                                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                                    while (bytesRead > 0) {
                                        dos.write(buffer, 0, bufferSize);
                                        bytesAvailable = fileInputStream.available();
                                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                        buffer = new byte[bufferSize];
                                        // Read file
                                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                                    }
                                    dos.writeBytes("\r\n");
                                    if (fileInputStream != null)
                                        fileInputStream.close();
                                } catch (IOException fe) {
                                    // The input stream is closed before the exception is rethrown,
                                    // so it is released even when the copy fails. The outer
                                    // handlers still see the error.
                                    if (fileInputStream != null)
                                        fileInputStream.close();
                                    throw fe;
                                }
                            }
                        }
                    }

                    // multipart form data needs an ending boundary
                    dos.writeBytes("--" + boundary + "--" + "\r\n");
                    Log.d("SecurityLogAgent", "FileUploadService : Files written ");
                    dos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("FileUploadService", Log.getStackTraceString(e));
                    throw e;
                } finally {
                    // close output stream
                    if (dos != null)
                        dos.close();
                }

                // getResponseCode completes the request and blocks until the server's status line
                // arrives.
                int responseCode = conn.getResponseCode();
                Log.d("SecurityLogAgent", "FileUploadService : ResponseCode = " + responseCode);
                switch (responseCode) {
                    // Only 200 counts as success; a 302 or 301 is read the same way but fails.
                    case HttpURLConnection.HTTP_OK:
                        /* fall through */
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        /* fall through */
                    case HttpURLConnection.HTTP_MOVED_PERM:
                        Log.d("SecurityLogAgent", "FileUploadService : successful ");
                        // A 301 or 302 still has its body read from the input stream, but only 200
                        // sets result to true.
                        result = responseCode == HttpURLConnection.HTTP_OK;
                        serverResponse = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        break;
                    default:
                        Log.d("SecurityLogAgent", "FileUploadService : failed ");
                        result = false;
                        // Any other status is read from the error stream, and result stays false.
                        serverResponse = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        break;
                }
                // the response body is parsed for both outcomes
                String output = null;
                while ((output = serverResponse.readLine()) != null) {
                    builder.append(output);
                }
                // The body must be a JSON object with a string "status". A parse or lookup error
                // goes to the outer catch, and result keeps the value set above, so a 200 with an
                // unreadable body still counts as success.
                JSONObject responseJson = new JSONObject(builder.toString());
                Log.d("SecurityLogAgent", "FileUploadService : Response = " + builder.toString());
                if(responseJson.getString("status").equals("success")){
                    // upload_time is read as epoch milliseconds in a string. A value of 0 leaves
                    // the stored duration untouched.
                    if(Long.parseLong(responseJson.getString("upload_time")) != 0) {
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
                        // The calendar moves to 00:01 GMT of the next day; a date past the end of
                        // the month rolls into the next month.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) + 1, 0, 1);
                        calendar.set(Calendar.SECOND, 0);
                        // The duration is the gap from that next-day 00:01 to upload_time.
                        // Example: at 10:00 GMT on day D, an upload_time of 06:01 on D+1 gives
                        // about 21,600,000 ms, or 6 hours. A time at or before the next-day 00:01
                        // gives a duration of 0 or less and is not stored.
                        long duration = Long.parseLong(responseJson.getString("upload_time")) - calendar.getTimeInMillis();
                        if (duration > 0)
                            preferences.setUploadDuration(duration);
                    }
                }
            }
        } catch (final InvalidParameterException e) {
            Log.d("FileUploadService", "FileUploadService : InvalidParameterException was occurred = \"" + e.getMessage() + "\"");
            Log.d("FileUploadService", Log.getStackTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FileUploadService", Log.getStackTraceString(e));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FileUploadService", Log.getStackTraceString(e));
        } finally {
            // The response reader and connection are released before the outcome is reported.
            // Exactly one of onUploadSuccess or onUploadFailure runs per call, whatever the
            // exception path.
            try {
                if (serverResponse != null) {
                    serverResponse.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException ioex) {
                Log.d("SecurityLogAgent", "FileUploadService : IOException = " + ioex.getMessage());
                Log.d("FileUploadService", Log.getStackTraceString(ioex));
            }
            if (result) {
                onUploadSuccess();
            } else {
                onUploadFailure();
            }
        }
        // Callers use this value to decide which directories cleanUpFiles empties.
        return result;
    }

    /**
     * Uploads the Tima logs if they are present.
     */
    private void uploadTimaLogs() {
        String timaPath = getApplicationContext().getFilesDir() + "/" + "timaLogData/";
        File directory = new File(timaPath);
        if (DeviceInfo.isNonEmptyDirectory(directory)) {
            Log.d("SecurityLogAgent", "FileUploadService : Tima Directory is not empty ");
            RequestCreator timaRequest = new TimaRequestCreator(fileCipher, getApplicationContext());
            JSONObject jsonObject = timaRequest.createRequest();
            Log.d("SecurityLogAgent", "FileUploadService : Tima request = " +  jsonObject.toString());
            File dirAfterDecryption = timaRequest.prepareFiles(directory);
            StringBuilder serverUri = new StringBuilder();
            // Tima logs follow the same steps as denial logs but use a different endpoint and form
            // field name.
            serverUri.append("HTTPS://").append(serverHost).append("/knox/uploadknoxlog");
            boolean result = postLogFiles(serverUri.toString(), jsonObject, dirAfterDecryption.listFiles(), kindTima);
            cleanUpFiles(result, directory, dirAfterDecryption);
        }
    }
    /**
     * Uploads the AASA logs if they are present.
     */
    private void uploadAasaLogs() {
        String aasaPath = getApplicationContext().getFilesDir() + "/" + "AASALogData/";
        File directory = new File(aasaPath);
        if (DeviceInfo.isNonEmptyDirectory(directory)) {
            Log.d("SecurityLogAgent", "FileUploadService : AASA Directory is not empty ");
            RequestCreator aasaRequest = new AasaLogRequest(fileCipher, getApplicationContext());
            JSONObject jsonObject = aasaRequest.createRequest();
            Log.d("SecurityLogAgent", "FileUploadService : AASA request = " +  jsonObject.toString());
            File dirAfterDecryption = aasaRequest.prepareFiles(directory);
            StringBuilder serverUri = new StringBuilder();
            // AASA logs go to their own endpoint under the AASALog field name.
            serverUri.append("HTTPS://").append(serverHost).append("/knox/fotalog");
            boolean result = postLogFiles(serverUri.toString(), jsonObject, dirAfterDecryption.listFiles(), kindAasa);
            cleanUpFiles(result, directory, dirAfterDecryption);
        }
    }

    /**
     * Called when logs were uploaded successfully.
     */
    private void onUploadSuccess() {
        // Success marks the state machine DONE and clears the file-present flag. Because each of
        // the three uploads reports separately, this can run up to three times per intent.
        Log.d("SecurityLogAgent", "FileUploadService : Files uploaded successfully , State changed to DONE ");
        preferences.setLastLogUploadTime(System.currentTimeMillis());
        stateManager.handleEvent(Event.DONE);
        preferences.setFilePresent(false);
    }

    /**
     * Called when logs were not uploaded successfully.
     */
    private void onUploadFailure() {
        Log.d("SecurityLogAgent", "FileUploadService : Upload failed so wait for next upload time ");
        // The upload time is recorded on failure as well. With Wi-Fi a next upload is scheduled;
        // without it the state machine gets EULA_ACCEPTED instead.
        preferences.setLastLogUploadTime(System.currentTimeMillis());
        if (DeviceInfo.isWifiConnected(getApplicationContext())) {
            new UploadScheduler(preferences, getApplicationContext()).scheduleNextEvent();
        } else {
            stateManager.handleEvent(Event.EULA_ACCEPTED);
        }
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d("SecurityLogAgent", "FileUploadService : onHandleIntent ");
        // Fresh configuration, cipher and state machine objects are created for every intent, so
        // no state carries over between intents through these fields.
        preferences = new KnoxConfiguration(getApplicationContext());
        serverHost = preferences.getKnoxServerAddress();
        fileCipher = new FileCipher(getApplicationContext());
        stateManager = new StateMachine(preferences, getApplicationContext());

        // All three uploads are skipped when isSKeyActivated returns true. Otherwise each kind
        // runs independently, and a failure in one does not stop the next.
        if (!DeviceInfo.isSKeyActivated(getApplicationContext())) {
            Log.d("SecurityLogAgent", "FileUploadService : onPremise disabled. uploading..  ");
            uploadDenialLogs();
            uploadTimaLogs();
            uploadAasaLogs();
        } else
            Log.d("SecurityLogAgent", "FileUploadService : onPermise enabled . Not uploading.  ");

        // completeWakefulIntent releases the wake lock taken by the receiver that started this
        // service; it returns false when the intent carries none.
        if (android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(workIntent))
            Log.d("SecurityLogAgent", "FileUploadService : completed task. Returning wakelock . ");
        else
            Log.d("SecurityLogAgent", "FileUploadService : completed task. Failed to return wakelock . ");
    }
}
