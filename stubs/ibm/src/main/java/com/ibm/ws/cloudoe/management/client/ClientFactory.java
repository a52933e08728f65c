/* Stand-in for the IBM cloud application management client (com.ibm.ws.cloudoe.management.client), used by the Java client process. */
package com.ibm.ws.cloudoe.management.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;

import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

/**
 * Clients that keep an application's mode on the cloud (GET and PUT of {api}/v2/apps/{guid}/mode,
 * with the client's OAuth token) and open debug tunnels.
 */
public class ClientFactory {
	public static BluemixSimpleClient createClient(String api, String email, String pw, String org, String space, boolean trustSelfSigned) {
		try {
			return createClient(new CloudFoundryClient(new CloudCredentials(email, pw), new URL(api), org, space, trustSelfSigned), trustSelfSigned);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static BluemixSimpleClient createClient(final CloudFoundryClient client, boolean trustSelfSigned) {
		return new BluemixSimpleClient() {
			private String call(String method, String appName, String body) throws ApplicationManagementException {
				try {
					String token = client.login().getValue();
					String guid = client.getApplication(appName).getMeta().getGuid().toString();
					HttpURLConnection con = (HttpURLConnection) new URL(client.getCloudControllerUrl() + "/v2/apps/" + guid + "/mode").openConnection();
					con.setRequestMethod(method);
					con.setRequestProperty("Authorization", "bearer " + token);
					if (body != null) {
						con.setDoOutput(true);
						try (OutputStream out = con.getOutputStream()) {
							out.write(body.getBytes(StandardCharsets.UTF_8));
						}
					}
					try (InputStream in = con.getInputStream()) {
						return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
					}
				} catch (Exception e) {
					throw new ApplicationManagementException("Cannot reach the mode of " + appName, e);
				}
			}

			public void setAppMode(String appName, int instance, Mode mode) throws ApplicationManagementException {
				call("PUT", appName, mode.name());
				System.out.println("Mode of " + appName + " set to " + mode);
			}

			public Mode getAppMode(String appName, int instance) throws ApplicationManagementException {
				return Mode.valueOf(call("GET", appName, null));
			}

			public ClientProxy tunnelRemote(String appName, int instance, String type, int localPort) throws ApplicationManagementException {
				try {
					client.getApplication(appName);
					return new ClientProxy(appName, localPort);
				} catch (Exception e) {
					throw new ApplicationManagementException("Cannot open a tunnel to " + appName, e);
				}
			}
		};
	}
}
