/*
 * Resolves the upload server address with a JSON POST to a lookup server, then hands control to
 * the shared state machine. onHandleIntent runs first on the worker thread: it fills every field
 * and picks the lookup URL, then calls requestGslbLookup unless DeviceInfo.isSKeyActivated is
 * true. A response is read and parsed, and a found https address is stored in KnoxConfiguration,
 * which fires Event.UPLOAD. A failed exchange either arms an alarm to GslbReceiver with a growing
 * delay, or fires Event.EULA_ACCEPTED when Wi-Fi is off.
 */
package com.samsung.android.securitylogagent.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.StateMachine;
import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.util.DeviceInfo;
import com.samsung.android.securitylogagent.receivers.GslbReceiver;
import com.samsung.android.securitylogagent.services.upload.FileCipher;
import com.samsung.android.securitylogagent.services.upload.GslbRequestCreator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GslbService extends IntentService {

	/**
	 * Request code shared by the alarm set in retryLookup and the cancel in parseLookupResponse,
	 * so both build the same PendingIntent.
	 */
	public static final int REQUEST_CODE = GslbService.class.hashCode();
	
	private FileCipher fileCipher;
	
	private StateMachine stateManager;
	/**
	 * Lookup endpoint chosen in onHandleIntent; postLookupRequest reads it, so it must be set
	 * before any request.
	 */
	private String serverUrl;
	
	private Context appContext;

	/**
	 * Persistent settings: server addresses, the found address and flag, and the retry count that
	 * drives the backoff.
	 */
	private KnoxConfiguration gslbPrefs;

	public GslbService() {
		super("GslbService");
	}

	/**
	 * Builds the request body with the cipher and posts it; success or failure is handled inside
	 * postLookupRequest, not returned.
	 */
	private void requestGslbLookup(){
		GslbRequestCreator requestCreator;
		requestCreator = new GslbRequestCreator(fileCipher,getApplicationContext());

		JSONObject jRequest = requestCreator.createRequest();

		Log.d("SecurityLogAgent", "GslbService : Request "+ jRequest.toString()) ;

		postLookupRequest(jRequest);
	}


	/**
	 * Returns false only on malformed JSON or a missing field. A well-formed body with another
	 * service name, or with no https endpoint, still returns true without storing anything.
	 */
	private boolean parseLookupResponse(StringBuilder response) {

		JSONObject jsonRes;
		try {

			jsonRes = new JSONObject(response.toString());


			String strService = jsonRes.getString("service");
			JSONArray endPoints = jsonRes.getJSONArray("endpoint");

			if(strService.equalsIgnoreCase("knox"))	{

				JSONObject endpoint = null;

				String protocol;
				String url = null;
				// Takes the first endpoint whose protocol is https, ignoring case; later https
				// entries are skipped by the break.
				for(int i = 0; i < endPoints.length(); i++){

					endpoint = endPoints.getJSONObject(i);

					protocol = endpoint.getString("protocol");

					if ((protocol != null)
							&& (protocol.equalsIgnoreCase("https"))) {
						url  = endpoint.getString("url");
						break;
					}
				}

				Log.d("SecurityLogAgent", "GslbService : Look up address = "+url);

				// Reached only with a non-empty URL. The count is reset to 0 so the next failure
				// starts again at one minute, and any pending retry alarm is cancelled before
				// moving on.
				if(!TextUtils.isEmpty(url)){
					gslbPrefs.setKnoxServerAddress(url);
					gslbPrefs.setKnoxServerAddressFlag(true);
					gslbPrefs.setGslbRetryCount(0);
					
					PendingIntent pendingIntent = createReceiverIntent();
					AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
					switchToUpload();
				}

			}

		}catch(JSONException ex){
			Log.e("GslbService", "JSONException : "+ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only a 200 whose body parses counts as success; every other outcome, including exceptions
	 * from URL, proxy port parsing or stream reads, leaves lookupSucceeded false.
	 */
	private void postLookupRequest(JSONObject jRequest) {

		boolean lookupSucceeded = false;

		Log.d("SecurityLogAgent", "GslbService : Post Request ");

		StringBuilder buffer = new StringBuilder();

		// URL to Post
		URL url;
		HttpURLConnection urlConn = null;
		BufferedReader responseReader = null;

		try {
			Log.d("SecurityLogAgent", "GslbService : Server URI = "+this.serverUrl);

			url = new URL(this.serverUrl);
			
			String proxyHost = System.getProperty("https.proxyHost");
			String proxyPort = System.getProperty("https.proxyPort");

			Proxy proxy = null;

			// A proxy is used only when both https.proxyHost and https.proxyPort are set; a host
			// without a port falls back to a direct connection.
			if (proxyHost == null || "".equalsIgnoreCase(proxyHost)) {
				Log.d("GslbService", " : proxyHost Proxy is NULL");
			} else {
				if (proxyPort != null) {
					// A non-numeric port throws NumberFormatException, caught by the generic
					// handler, which leads to a retry.
					int port = Integer.parseInt(proxyPort);
					SocketAddress addr = new InetSocketAddress(proxyHost, port);
					proxy = new Proxy(Proxy.Type.HTTP, addr);
				}
			}

			if (proxy == null) {
				urlConn = (HttpURLConnection) url.openConnection();
			} else {
				urlConn = (HttpURLConnection) url.openConnection(proxy);
			}

			if (urlConn != null) {

				// Only the connect phase is bounded at 10 seconds; reads use the connection's
				// default timeout.
				urlConn.setConnectTimeout(10000);
				urlConn.setUseCaches(false);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Type", "application/json");
				urlConn.setDoOutput(true);

				DataOutputStream dos = 	new DataOutputStream (urlConn.getOutputStream());
				dos.write(jRequest.toString().getBytes());
				dos.flush();

				//Response
				int httpResponse;

				httpResponse = urlConn.getResponseCode();
				Log.e("SecurityLogAgent","GslbService : ResponseCode = "+ httpResponse);
				// Redirect codes read the normal body but keep lookupSucceeded false; for example
				// a 302 gives false before parsing.
				switch(httpResponse){
				case HttpURLConnection.HTTP_OK: 
				case HttpURLConnection.HTTP_MOVED_PERM: 
				case HttpURLConnection.HTTP_MOVED_TEMP:

					lookupSucceeded = httpResponse == HttpURLConnection.HTTP_OK;

					responseReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
					break;

				default: 
					// Other codes read the error stream so the server's message can still be
					// logged and parsed.
					responseReader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
					break;

				}

				String line = "";
				while ((line = responseReader.readLine()) != null) {
					buffer.append(line);
				}

				Log.d("SecurityLogAgent","GslbService : Response = "+ buffer.toString());
				// Parsing runs first so a valid URL is stored even when the status alone would not
				// count as success.
				lookupSucceeded = parseLookupResponse(buffer) && lookupSucceeded;
			}

		} catch (InvalidParameterException e) {
			Log.e("GslbService", "NetworkErrorException was occurred : \""+ e.getMessage()+ "\"");
			Log.e("GslbService",Log.getStackTraceString(e));
		} catch (IOException e) {
			Log.e("GslbService", "IOException was occurred : \""+ e.getMessage()+ "\"");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("GslbService", "Exception was occurred : \""+ e.getMessage()+ "\"");
			e.printStackTrace();
		} finally {

			try {

				if (responseReader != null) {
					responseReader.close();
				}

				if (urlConn != null) {
					urlConn.disconnect();
				}
			} catch (IOException ex) {
				Log.e("GslbService", "IOException : " + ex.getMessage());
			}

			// A retry is scheduled when the server answered with something other than 200, or the
			// exchange threw, or its body is not the lookup JSON. A parsed 200 never retries, even
			// when its body holds no https endpoint.
			if(!lookupSucceeded){
				retryLookup();
			}
		}

	}

	/**
	 * Called from the finally block after a failed exchange; it never retries synchronously, only
	 * by alarm or by a state event.
	 */
	private void retryLookup() {

		Log.d("SecurityLogAgent", "GslbService : Gslb lookup failed try again ");

		long curTime = System.currentTimeMillis();
		long delay ;

		if (DeviceInfo.isWifiConnected(getApplicationContext())){

			// The stored count sets the delay. A count of 0 gives 60,000 ms, and 3 gives 480,000 ms
			// (8 minutes). The count returns to 0 only after a lookup that yields a URL.
			long retryCount = gslbPrefs.getGslbRetryCount();

			// Exponential backoff: 2^retryCount minutes
			delay = (long) (60*1000*Math.pow(2, retryCount));

			PendingIntent pendingIntent = createReceiverIntent();
			AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at an absolute wall-clock time and wakes the device, so the delay
			// is added to the current time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, delay+curTime, pendingIntent);

			gslbPrefs.setGslbRetryCount(retryCount+1);
		}else {
			// Without Wi-Fi no alarm is set and the retry count is left unchanged.
			stateManager.handleEvent(Event.EULA_ACCEPTED);
		}

	}

	private PendingIntent createReceiverIntent() {
		Intent intent = new Intent(appContext, GslbReceiver.class);			
		// Flags of 0 return the existing PendingIntent when one matches, which lets cancel find
		// the alarm set earlier.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, GslbService.REQUEST_CODE, intent, 0);
		return pendingIntent;
	}

	private void switchToUpload() {

		Log.d("SecurityLogAgent", "GslbService : State Change to Upload ");

		stateManager.handleEvent(Event.UPLOAD);
	}

	/**
	 * Fields are reassigned on each intent, so state from an earlier run is not reused.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		appContext = getApplicationContext();
		
		gslbPrefs = new KnoxConfiguration(appContext);
		String countryCode = DeviceInfo.getCountryCode();
		
		// Only a country code equal to "China", ignoring case, selects the alternate server; null
		// falls through to the global one.
		if (countryCode != null && countryCode.equalsIgnoreCase("China")) {
			serverUrl = gslbPrefs.getChinaServer();
		} else {
			serverUrl = gslbPrefs.getGlobalServer();
		}

		Log.d("SecurityLogAgent", "GslbService : Server URI = "+serverUrl);

		fileCipher = new FileCipher(getApplicationContext());
		stateManager = new StateMachine(gslbPrefs,appContext);

		if(!DeviceInfo.isSKeyActivated(getApplicationContext())){
			Log.d("SecurityLogAgent", "GslbService : onPremise disbled. Posting GSLB request.  ");
			requestGslbLookup();
		}else{
			Log.d("SecurityLogAgent", "GslbService : onPremise enabled. Not posting GSLB request.  ");
		}

		// Returns false when the intent was not started through WakefulBroadcastReceiver or its
		// wake lock was already released.
		if(WakefulBroadcastReceiver.completeWakefulIntent(intent)){
			Log.d("SecurityLogAgent", "GslbService : completed task. Returning wakelock . ");
		}else {
			Log.d("SecurityLogAgent", "GslbService : completed task. Failed to return wakelock . ");

		}
	}

}
