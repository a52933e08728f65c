/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * A connection to an application's JMX REST URL (service:jmx:rest://host:443/IBMJMXConnectorREST),
 * through which changed files reach the application, and its application listeners. The host is
 * reached at https://host:443, or under the URL prefix of the system property "cloud.router" (the
 * router in front of the applications) when it is set.
 */
public class ServerConnection {
	public static final String ROUTER_PROPERTY = "cloud.router";

	private final String jmxRestURL;
	private final List<IApplicationNotificationListener> listeners = new CopyOnWriteArrayList<IApplicationNotificationListener>();
	private boolean connected;

	public ServerConnection(String jmxRestURL) {
		this.jmxRestURL = jmxRestURL;
	}

	private String baseUrl() {
		String hostAndPort = jmxRestURL.replaceFirst("^service:jmx:rest://([^/]*)/.*$", "$1");
		String router = System.getProperty(ROUTER_PROPERTY);
		String host = hostAndPort.replaceFirst(":\\d+$", "");
		return (router != null ? router + host : "https://" + hostAndPort) + "/IBMJMXConnectorREST";
	}

	private int send(String method, String path, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int code = con.getResponseCode();
		con.disconnect();
		return code;
	}

	public IStatus connect() {
		try {
			connected = jmxRestURL != null && jmxRestURL.startsWith("service:jmx:rest://") && send("GET", "", null) == 200;
		} catch (IOException e) {
			connected = false;
		}
		return connected ? Status.OK_STATUS : new Status(IStatus.ERROR, "com.ibm.st.common.core", "Cannot connect to " + jmxRestURL);
	}

	public void disconnect() {
		connected = false;
	}

	/** Writes the file into the application at its path; false when the application refuses it. */
	public boolean putFile(String path, byte[] content) throws IOException {
		return send("PUT", "/files/" + path, content) == 200;
	}

	public boolean deleteFile(String path) throws IOException {
		return send("DELETE", "/files/" + path, null) == 200;
	}

	/** Tells the listeners that the application took the update, or failed to. */
	public void notifyApplicationUpdated(boolean updated) {
		for (IApplicationNotificationListener listener : listeners) {
			if (updated) {
				listener.handleApplicationUpdated();
			} else {
				listener.handleApplicationUpdateFailed();
			}
		}
	}

	public void addAppListener(IApplicationNotificationListener listener) {
		listeners.add(listener);
	}

	public void removeAppListener(IApplicationNotificationListener listener) {
		listeners.remove(listener);
	}

	public IPath getRootDeployPath(boolean shared) {
		return new Path("/home/vcap/app");
	}

	public String toString() {
		return "ServerConnection[" + jmxRestURL + "]";
	}
}
