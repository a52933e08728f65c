/*
 * Checks that a BluemixClient built from an OAuth token, with no email or password, can change an
 * app's mode on the cloud.
 */
package com.ibm.cftools.javaclient.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ArrayList;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.cloudfoundry.client.lib.domain.Staging;
import org.junit.jupiter.api.Test;

import cloud.CloudStandIn;

class BluemixClientTest {
	@Test
	void aClientMadeWithATokenSetsTheAppMode() throws Exception {
		CloudStandIn cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		try {
			// The app is first created through a regular client logged in with user and password.
			CloudFoundryClient client = new CloudFoundryClient(new CloudCredentials("user", "secret"), new URL(cloud.getUrl()), "org", "dev", false);
			client.login();
			client.createApplication("app", new Staging(), 256, new ArrayList<String>(), new ArrayList<String>());
			// The token JSON carries the access_token the cloud issued and type bearer; setAppMode
			// returns true and the cloud's app mode becomes DEV.
			String token = "{\"access_token\":\"" + cloud.issueToken() + "\",\"token_type\":\"bearer\"}";
			assertTrue(new BluemixClient(cloud.getUrl(), null, null, token, "org", "dev").setAppMode("app", BluemixClient.MODE_DEV));
			assertEquals("DEV", cloud.findApp("app").mode);
		} finally {
			// Stops the cloud even when an assertion fails.
			cloud.stop();
		}
	}
}
