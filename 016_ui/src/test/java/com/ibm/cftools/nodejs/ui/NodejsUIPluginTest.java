/*
 * Starts the platform once for the class and checks the Node.js UI bundle: it is active, its
 * activator's default instance owns it, and getResourceStr reads its resource file.
 */
package com.ibm.cftools.nodejs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.cftools.nodejs.ui.internal.util.Logger;

import host.IdeHost;

class NodejsUIPluginTest {
	@BeforeAll
	static void startPlatform() throws Exception {
		IdeHost.start(new File("target/platform"));
	}

	@Test
	void activatorStartsAndItsLoggerFollowsTheDebugOptions() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(NodejsUIPlugin.PLUGIN_ID).getState());
		assertEquals(Platform.getBundle(NodejsUIPlugin.PLUGIN_ID), NodejsUIPlugin.getDefault().getBundle());
		// Enabling /debug/info and /debug/error must set Logger.INFO and Logger.ERROR of this
		// bundle.
		IdeHost.enableDebugOptions(NodejsUIPlugin.PLUGIN_ID, "/debug/info", "/debug/error");
		assertTrue(Logger.INFO && Logger.ERROR);
	}

	@Test
	void resourceStringsComeFromTheBundleResourceFile() {
		assertEquals("IBM Bluemix Node.js UI", NodejsUIPlugin.getResourceStr("pluginName"));
		// Lookup rules: a missing key returns the key itself, a null key returns null, and
		// arguments change only text with a placeholder, so "Deploying {0}" with app gives
		// "Deploying app".
		assertEquals("no.such.key", NodejsUIPlugin.getResourceStr("no.such.key"));
		assertNull(NodejsUIPlugin.getResourceStr(null));
		assertEquals("IBM Bluemix Node.js UI", NodejsUIPlugin.getResourceStr("pluginName", new Object[] { "x" }));
		assertEquals("Deploying app", NodejsUIPlugin.getResourceStr("Deploying {0}", new Object[] { "app" }));
	}
}
