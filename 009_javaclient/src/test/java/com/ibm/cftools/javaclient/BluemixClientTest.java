/*
 * Runs BluemixClient.main with its eleven arguments and reads the app's mode from the CloudStandIn
 * cloud to see what changed. One app named app is created once before the tests, through a client
 * logged in with user and password.
 */
package com.ibm.cftools.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.cloudfoundry.client.lib.domain.Staging;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cloud.CloudStandIn;

/** The Java client program, run with the arguments BluemixJavaClientService gives it. */
class BluemixClientTest {
	static CloudStandIn cloud;

	@BeforeAll
	static void start() throws Exception {
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		CloudFoundryClient client = new CloudFoundryClient(new CloudCredentials("user", "secret"), new URL(cloud.getUrl()), "org", "dev", false);
		client.login();
		client.createApplication("app", new Staging(), 256, new ArrayList<String>(), new ArrayList<String>());
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Argument order: URL, email, password, token, org, space, app name, "true", mode, "false",
	 * port.
	 */
	static void run(String email, String pw, String token, String mode, String port) {
		BluemixClient.main(new String[] { cloud.getUrl(), email, pw, token, "org", "dev", "app", "true", mode, "false", port });
	}

	@Test
	void aTokenArgumentLogsInWithThatTokenOtherwiseUserAndPassword() {
		String token = "{\"access_token\":\"" + cloud.issueToken() + "\",\"token_type\":\"bearer\",\"expires_in\":43199,\"scope\":\"cloud_controller.read  cloud_controller.write\"}";
		// With NULL_ARG_WIN32 as email and password and each double quote in the token replaced by
		// ##'##, main logs in with the token and sets DEV; with NULL_ARG_WIN32 as token, it logs
		// in with user and password and sets NORMAL.
		run("NULL_ARG_WIN32", "NULL_ARG_WIN32", token.replace("\"", "##'##"), "DEV", "0");
		assertEquals("DEV", cloud.findApp("app").mode);
		run("user", "secret", "NULL_ARG_WIN32", "NORMAL", "0");
		assertEquals("NORMAL", cloud.findApp("app").mode);
	}

	@Test
	void aBadPortIsReportedAndNothingIsChanged() {
		// System.out is swapped for a buffer and restored in finally, so later tests print
		// normally even if run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			run("user", "secret", "NULL_ARG_WIN32", "DEV", "no-port");
		} finally {
			System.setOut(out);
		}
		// A port that is not an integer prints exactly this line, and the app's mode is still
		// NORMAL, not the DEV asked for.
		assertEquals("Invalid parameter for debug port, expected: Integer", printed.toString().trim());
		assertEquals("NORMAL", cloud.findApp("app").mode);
	}
}
