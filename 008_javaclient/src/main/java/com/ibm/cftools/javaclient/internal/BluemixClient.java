package com.ibm.cftools.javaclient.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.cloudoe.management.client.BluemixSimpleClient;
import com.ibm.ws.cloudoe.management.client.ClientFactory;
import com.ibm.ws.cloudoe.management.client.Mode;
import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.exception.ClientProxyException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;

public class BluemixClient {
	private BluemixSimpleClient client;
	public final static String MODE_NORMAL = "NORMAL";
	public final static String MODE_DEV = "DEV";
	public final static String DEBUG_MODE = "debug";
	
	protected Map<String,ClientProxy> debugProxyMap = new HashMap<String,ClientProxy>();
	
	public BluemixClient(String api, String email, String pw, String token, String org, String space) {
		init(api, email, pw, token, org, space);
	}
	
	private void init(String api, String email, String pw, String token, String org, String space) {
		// A token is the JSON of an OAuth access token; without one the credentials log in.
		if (token == null)
			client = ClientFactory.createClient(api, email, pw, org, space, true);
		else {
			try {
				JSONObject parsedToken = JSONObject.parse(token);
				DefaultOAuth2AccessToken oToken = new DefaultOAuth2AccessToken((String) parsedToken.get("access_token"));
				oToken.setTokenType((String) parsedToken.get("token_type"));
				// With no refresh token, the far-future expiry keeps the client from refreshing it.
				oToken.setExpiration(new Date(Long.MAX_VALUE));
				client = ClientFactory.createClient(new CloudFoundryClient(new CloudCredentials(oToken), new URL(api), org, space, true), true);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	/**
	 * Set application mode
	 * @param appName
	 * @param mode
	 * @return boolean success
	 */
	public boolean setAppMode(String appName, String mode) {
		// Only an exact, case-sensitive "DEV" selects DEV; any other string means NORMAL, and null
		// throws.
		Mode setMode = mode.equals(MODE_DEV) ? Mode.DEV : Mode.NORMAL;
		
		try {
			client.setAppMode(appName, 0, setMode);
			return true;
		} catch (ApplicationManagementException e) {
			return false;
		}
	}
	
	/**
	 * Get application mode
	 * @param appName
	 * @return mode (DEV or NORMAL), or null on failure
	 */
	public Mode getAppMode(String appName) {
		Mode mode = null;
		
		try {
			mode = client.getAppMode(appName, 0);
		} catch (ApplicationManagementException e) {
			return null;
		}
		
		return mode;
	}
	
	/**
	 * Check if application mode is DEV or not
	 * @param appName
	 * @return boolean
	 */
	public boolean isDevMode(String appName) {
		// A failed lookup yields null, so this reports false rather than failing.
		return getAppMode(appName) == Mode.DEV;
	}
	
	/**
	 * Debug application on remote Bluemix
	 * @param appName
	 * @param port
	 * @return boolean success
	 */
	public boolean tunnelDebug(String appName, int port) {
		// A failed switch to DEV does not stop the tunnel attempt below.
		if (!isDevMode(appName))
			setAppMode(appName, MODE_DEV);
		
		// A proxy still running for the app is stopped before a new one is made.
		stopProxy(appName);
		ClientProxy proxy = null;
		try {
			proxy = client.tunnelRemote(appName, 0, DEBUG_MODE, port);
		} catch (ApplicationManagementException e) {
			return false;
		}
		
		debugProxyMap.put(appName, proxy);
		return true;
	}
	
	/**
	 * Stop debugging
	 * @param appName
	 * @return boolean success
	 */
	public boolean stopProxy(String appName) {
		if (debugProxyMap.containsKey(appName)) {
			try {
				// The entry is removed only after stop succeeds, so a failed stop leaves it for
				// another try.
				debugProxyMap.get(appName).stop();
				debugProxyMap.remove(appName);
			} catch (ClientProxyException e) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Marker passed in place of an argument that should be null.
	 */
	private static String NULL_ARG_WIN32 = "NULL_ARG_WIN32";
	
	private static String desanitizeToken(String str) {
		if (str.equals(NULL_ARG_WIN32))
			return null;
		
		// Undo double quote.
		str = str.replace("##'##", "\"");
		
		return str;
	}
	
	private static String desanitize(String str) {
		if (str.equals(NULL_ARG_WIN32))
			return null;
		
		return str;
	}
	
	/**
	 * Expects eleven positional arguments in this order; fewer throws
	 * ArrayIndexOutOfBoundsException. Only email, password and token may carry the null marker.
	 */
	public static void main(String[] args) {
		String api = args[0];
		String email = desanitize(args[1]);
		String pw = desanitize(args[2]);
		String token = desanitizeToken(args[3]);
		String org = args[4];
		String space = args[5];
		String appName = args[6];
		// Boolean.valueOf gives true only for "true", ignoring case; anything else is false.
		boolean doSetMode = Boolean.valueOf(args[7]);
		String mode = args[8];
		boolean isDebug = Boolean.valueOf(args[9]);
		int port = 0;
		// The port is parsed even when no debug is asked for, so a non-integer value here ends the
		// run before any mode change.
		try {
			port = Integer.valueOf(args[10]);
		} catch (NumberFormatException e) {
			System.out.println("Invalid parameter for debug port, expected: Integer");
			return;
		}
		
		BluemixClient bc = new BluemixClient(api, email, pw, token, org, space);
		if (doSetMode)
			bc.setAppMode(appName, mode);
		if (isDebug)
			bc.tunnelDebug(appName, port);
	}
}
