/*
 * Wraps a BluemixSimpleClient from ClientFactory to switch an application between NORMAL and DEV
 * mode and to open a debug tunnel to it. The constructor sets the shared client field, which
 * setAppMode, getAppMode and tunnelDebug all rely on. tunnelDebug forces DEV mode, stops any proxy
 * already stored for the app, then keeps the new ClientProxy in debugProxyMap so stopProxy can
 * stop and remove it later. main reads ten positional arguments and drives these calls in that
 * order.
 */
package com.ibm.cftools.javaclient;

import com.ibm.ws.cloudoe.management.client.BluemixSimpleClient;
import com.ibm.ws.cloudoe.management.client.ClientFactory;
import com.ibm.ws.cloudoe.management.client.Mode;
import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.exception.ClientProxyException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

import java.util.HashMap;
import java.util.Map;

public class BluemixClient {

	/**
	 * getBluemixClient re-creates this only when it is null, so credentials passed there are
	 * ignored once it is set.
	 */
	private BluemixSimpleClient client;

	public static final String MODE_NORMAL = "NORMAL";
	public static final String MODE_DEV = "DEV";
	public static final String DEBUG_MODE = "debug";
	
    // contains a ClientProxy for each app debugged, <key, value> pairs --> <applicationName, ClientProxy instance>
    protected Map<String, ClientProxy> debugProxyMap = new HashMap<String, ClientProxy>(); 
	
	public BluemixClient(String api, String email, String pw, String org, String space) {		
		init(api, email, pw, org, space);
	}

	private void init(String api, String email, String pw, String org, String space) {		
		client = ClientFactory.createClient(api, email, pw, org, space, true);
	}

	public BluemixSimpleClient getBluemixClient(String api, String email, String pw, String org, String space) {		
		if(client==null)
			init(api, email, pw, org, space);
		
		return client;
	}

	public boolean setAppMode(String appName, String mode){
		// Any string other than exactly "DEV", such as "dev", maps to Mode.NORMAL; a null mode
		// throws NullPointerException.
		Mode setMode = mode.equals(MODE_DEV) ? Mode.DEV : Mode.NORMAL;
		try {
			client.setAppMode(appName, 0, setMode);
			return true;
		} catch (ApplicationManagementException e) {
			return false;
		}
	}

	public Mode getAppMode(String appName){
		Mode mode = null;
		try {
			mode = client.getAppMode(appName, 0);
		} catch (ApplicationManagementException e) {
			// Returning null on failure makes isDevMode treat the app as not in DEV mode.
			return null;
		}
		return mode;
	}

	public boolean isDevMode(String appName){
		if(getAppMode(appName) == Mode.DEV)
			return true;
		else 
			return false;
	}
	
	public boolean tunnelDebug(String appName, int port){

		// turn on DEV mode if not already in it
		if(!isDevMode(appName))
			setAppMode(appName, MODE_DEV);
		
		// create proxy
		// A proxy still running for the app is stopped before a new one is made.
		stopProxy(appName);
		ClientProxy proxy = null;
		try{
			// If this throws, the old proxy is already stopped and nothing new is stored, so the
			// app is left with no proxy.
			proxy = client.tunnelRemote(appName, 0, DEBUG_MODE, port);
		} catch (ApplicationManagementException e) {
			return false;
		}
		
		// save proxy to stop it from other methods later
		debugProxyMap.put(appName, proxy);
		return true;	
	}
	
    public boolean stopProxy(String appName){
        // Returns false both when no proxy is stored and when stop throws; in the second case the
        // entry stays in the map.
        if (debugProxyMap.containsKey(appName)) {
                try {
                    ClientProxy proxy = debugProxyMap.get(appName);
                    proxy.stop();
                    debugProxyMap.remove(appName);
                    return true;
                } catch (ClientProxyException e) {
                    return false;
                }
            }
        return false;
    }
	
	public static void main(String [] args){
		String api = args[0];
		String email = args[1];
		String pw = args[2];
		String org = args[3];
		String space = args[4];
		String appName = args[5];
		// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
		// false.
		boolean doSetMode = Boolean.valueOf(args[6]);
		String mode = args[7];
		boolean isDebug = Boolean.valueOf(args[8]);
		int port = 0;
		try{
			// A non-numeric port prints a message and returns before any client is created.
			port = Integer.valueOf(args[9]);				
		} catch (NumberFormatException e){
			System.out.println("Invalid parameter for debug port, expected: Integer");
			return;
		}
		
		BluemixClient bc = new BluemixClient(api, email, pw, org, space);
		// The boolean results of setAppMode and tunnelDebug are neither checked nor reported.
		if(doSetMode)
			bc.setAppMode(appName, mode);

		if(isDebug)
			bc.tunnelDebug(appName, port);		
	}
}
