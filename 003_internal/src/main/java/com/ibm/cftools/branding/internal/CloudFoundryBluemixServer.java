package com.ibm.cftools.branding.internal;

import com.ibm.st.common.core.internal.connection.ServerConnection;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;

/**
 * The server delegate of a Bluemix server: a Cloud Foundry server whose behaviour is a
 * CloudFoundryBluemixServerBehaviour.
 */
public class CloudFoundryBluemixServer extends CloudFoundryServer {

	@Override
	public CloudFoundryBluemixServerBehaviour getBehaviour() {
		return (CloudFoundryBluemixServerBehaviour) super.getBehaviour();
	}

	/**
	 * A new, not yet connected connection to an application's JMX REST URL.
	 */
	public ServerConnection createServerConnection(String jmxRestURL) {
		return new ServerConnection(jmxRestURL);
	}
}
