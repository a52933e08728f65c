/* Stand-in for the SSH client support of the Cloud Foundry Tools core (org.eclipse.cft.server.core): only the members the project calls. */
package org.eclipse.cft.server.core.internal.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cloudfoundry.client.lib.CloudFoundryOperations;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.core.runtime.CoreException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Gets one-time SSH authorization codes from the cloud's authorization server for its SSH proxy's client. */
public class SshClientSupport {
	private static final Pattern CODE = Pattern.compile("[?&]code=([^&#]+)");
	private final CloudFoundryOperations client;

	public SshClientSupport(CloudFoundryOperations client) {
		this.client = client;
	}

	/**
	 * Asks the authorization endpoint named by the cloud's info for a code (response type code,
	 * the SSH proxy's client id) with the user's bearer token; the code is in the redirect's Location.
	 */
	public String getSshCode() throws CoreException {
		try {
			Map<?, ?> info;
			try (InputStream in = new URL(client.getCloudControllerUrl() + "/v2/info").openStream()) {
				info = new ObjectMapper().readValue(in, Map.class);
			}
			HttpURLConnection con = (HttpURLConnection) new URL(info.get("authorization_endpoint") + "/oauth/authorize?response_type=code&grant_type=authorization_code&client_id="
					+ URLEncoder.encode(String.valueOf(info.get("app_ssh_oauth_client")), StandardCharsets.UTF_8)).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("Authorization", "bearer " + client.login().getValue());
			String location = con.getHeaderField("Location");
			Matcher code = CODE.matcher(location == null ? "" : location);
			if (con.getResponseCode() / 100 != 3 || !code.find()) {
				throw CloudErrorUtil.toCoreException("No SSH code from the cloud: " + con.getResponseCode() + " " + con.getResponseMessage());
			}
			return code.group(1);
		} catch (IOException e) {
			throw CloudErrorUtil.toCoreException(e);
		}
	}
}
