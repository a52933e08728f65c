/* Stand-in for the IBM cloud application management client (com.ibm.ws.cloudoe.management.client), used by the Java client process. */
package com.ibm.ws.cloudoe.management.client;

import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

public interface BluemixSimpleClient {
	void setAppMode(String appName, int instance, Mode mode) throws ApplicationManagementException;

	Mode getAppMode(String appName, int instance) throws ApplicationManagementException;

	ClientProxy tunnelRemote(String appName, int instance, String type, int localPort) throws ApplicationManagementException;
}
