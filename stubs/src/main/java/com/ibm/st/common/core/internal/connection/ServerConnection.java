/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/** A connection to an application's JMX REST URL, with its application listeners. */
public class ServerConnection {
	private final String jmxRestURL;
	private final List<IApplicationNotificationListener> listeners = new CopyOnWriteArrayList<IApplicationNotificationListener>();
	private boolean connected;

	public ServerConnection(String jmxRestURL) {
		this.jmxRestURL = jmxRestURL;
	}

	public IStatus connect() {
		connected = jmxRestURL != null && jmxRestURL.startsWith("service:jmx:rest://");
		return connected ? Status.OK_STATUS : new Status(IStatus.ERROR, "com.ibm.st.common.core", "Cannot connect to " + jmxRestURL);
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public String getJmxRestURL() {
		return jmxRestURL;
	}

	public void addAppListener(IApplicationNotificationListener listener) {
		listeners.add(listener);
	}

	public void removeAppListener(IApplicationNotificationListener listener) {
		listeners.remove(listener);
	}

	public List<IApplicationNotificationListener> getAppListeners() {
		return listeners;
	}

	public IPath getRootDeployPath(boolean shared) {
		return new Path("/home/vcap/app");
	}

	public String toString() {
		return "ServerConnection[" + jmxRestURL + "]";
	}
}
