/*
 * Command-line helper that connects a management client to a Cloud Foundry app, optionally
 * switches the app's mode and optionally opens a debug tunnel to it. The client is built either
 * from a JSON OAuth token or from email and password. main restores placeholder and quote-escaped
 * arguments, builds the client, then calls setAppMode before tunnelDebug. Open tunnel proxies are
 * kept per app name, so a new tunnel for an app first stops that app's earlier one.
 */
package com.ibm.cftools.javaclient;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.cloudoe.management.client.BluemixSimpleClient;
import com.ibm.ws.cloudoe.management.client.ClientFactory;
import com.ibm.ws.cloudoe.management.client.Mode;
import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.exception.ClientProxyException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;

public class BluemixClient {
    private BluemixSimpleClient client;
	public static final String MODE_NORMAL = "NORMAL";
	public static final String MODE_DEV = "DEV";
	public static final String DEBUG_MODE = "debug";
	/**
	 * Holds at most one proxy per app name; tunnelDebug adds entries and stopProxy removes them.
	 */
	protected  Map<String, ClientProxy> debugProxyMap = new HashMap<String, ClientProxy>(); 
	
	public BluemixClient(String api, String email, String pw, String token, String org, String space) {
		init(api, email, pw, token, org, space);
	}
	
	private void init(String api, String email, String pw, String token, String org, String space) {
		// A non-null token selects the token path, and email and password are then not used.
		if (token != null) {
			DefaultOAuth2AccessToken oToken = null;			
			try {
				@SuppressWarnings("deprecation")
				JSONObject parsedToken = JSONObject.parse(token);
				String accessTokenVal = (String) parsedToken.get("access_token");
				String tokenTypeVal = (String) parsedToken.get("token_type");
				Long expiresInVal = (Long) parsedToken.get("expires_in");
				String scopeVal = (String) parsedToken.get("scope");
				oToken = new DefaultOAuth2AccessToken(accessTokenVal);
				oToken.setTokenType(tokenTypeVal);
				oToken.setRefreshToken(null);
				// The expiration is set to the largest possible date and no refresh token is set,
				// so the token is used as given rather than timed from expires_in.
				oToken.setExpiration(new Date(Long.MAX_VALUE));

				Set<String> parsedScopes = new HashSet<String>();
				// Splits on single spaces and drops empty pieces, so "a  b" yields {"a", "b"}.
				String[] scopeValParsed = scopeVal.split(Pattern.quote(" "));
				for (String scope : scopeValParsed) {
					if (scope.trim().length() > 0) {
						parsedScopes.add(scope.trim());
					}
				}
				oToken.setScope(parsedScopes);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
			CloudFoundryClient cfClient = null;
			try {
				cfClient = new CloudFoundryClient(new CloudCredentials(oToken), new URL(api), org, space, true);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
			client = ClientFactory.createClient(cfClient, true);
		} else {
			client = ClientFactory.createClient(api, email, pw, org, space, true);
		}
	}
	
	public boolean setAppMode(String appName, String mode) {
		// Only the exact string "DEV" selects dev mode, so "dev" or any other value gives NORMAL.
		Mode setMode = mode.equals(MODE_DEV) ? Mode.DEV : Mode.NORMAL;
		try {
			client.setAppMode(appName, 0, setMode);
		} catch (ApplicationManagementException e) {
			return false;
		}
		return true;
	}
	
	public Mode getAppMode(String appName) {
		// Returns null when the query fails, which isDevMode then treats as not dev.
		Mode mode = null;
		try {
			mode = client.getAppMode(appName, 0);
		} catch (ApplicationManagementException e) {
			return null;
		}
		return mode;
	}
	
	public boolean isDevMode(String appName) {
		if (getAppMode(appName) == Mode.DEV) {
			return true;
		}
		return false;
	}
	
	public boolean tunnelDebug(String appName, int port) {
		// Set the app in dev mode if not already
		if (!isDevMode(appName)) {
			setAppMode(appName, MODE_DEV);
		}
		
		// A proxy still running for the app is stopped before a new one is made.
		stopProxy(appName);
		// Now tunnelRemote
		ClientProxy proxy = null;
		try {
			proxy = client.tunnelRemote(appName, 0, DEBUG_MODE, port);
		} catch (ApplicationManagementException e) {
			return false;
		}
		// Replaces any earlier entry for the same app name.
		debugProxyMap.put(appName, proxy);
		return true;
	}
	
	public boolean stopProxy(String appName) {
		if (debugProxyMap.containsKey(appName)) {
			try {
				// If stop throws, the entry stays in the map and false is returned. False is also
				// returned when no proxy is recorded.
				debugProxyMap.get(appName).stop();
				debugProxyMap.remove(appName);
			} catch (ClientProxyException e) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Argument value that main converts to null.
	 */
	private static String NULL_ARG_WIN32 = "NULL_ARG_WIN32";
	private static String desanitizeToken(String str) {
		if (str.equals(NULL_ARG_WIN32)) {
			return null;
		}
		// Turns each "##'##" back into a double quote, e.g. {##'##scope##'##:...} becomes
		// {"scope":...}.
		str = str.replace("##'##", "\"");
		return str; 
	}
	private static String desanitize(String str) {
		if (str.equals(NULL_ARG_WIN32)) {
			return null;
		}
		return str;
	}
	public static void main(String[] args) {
		String api=args[0];
		String email=desanitize(args[1]);
		String pw=desanitize(args[2]);
		String token=desanitizeToken(args[3]);
		String org=args[4];
		String space=args[5];
		String appName=args[6];
		// Boolean.valueOf is true only for "true" in any letter case.
		boolean doSetMode=Boolean.valueOf(args[7]);
		String mode=args[8];
		boolean isDebug=Boolean.valueOf(args[9]);
		int port = 0;
		try {
			// A non-numeric port ends the run before any client is created, even when no debug
			// tunnel was asked for.
			port = Integer.valueOf(args[10]);
		} catch (NumberFormatException e) {
			System.out.println("Invalid parameter for debug port, expected: Integer");
			return;
		}
		
		BluemixClient bc = new BluemixClient(api, email, pw, token, org, space);
		if (doSetMode) {
			bc.setAppMode(appName, mode);
		}
		if (isDebug) {
			bc.tunnelDebug(appName, port);
		}
	}
}
