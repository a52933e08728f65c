/*
 * Checks the Node.js core bundle in a platform started once for the class from target/platform:
 * the bundle is active, the activator's default instance owns it, and getResourceStr reads the
 * bundle's resource file.
 */
package com.ibm.cftools.nodejs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import host.IdeHost;

class NodejsCorePluginTest {
	@BeforeAll
	static void startPlatform() throws Exception {
		IdeHost.start(new File("target/platform"));
	}

	@Test
	void activatorStartsAndItsLoggerFollowsTheDebugOptions() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(NodejsCorePlugin.PLUGIN_ID).getState());
		assertEquals(Platform.getBundle(NodejsCorePlugin.PLUGIN_ID), NodejsCorePlugin.getDefault().getBundle());
		// Both Logger flags must turn true, because the activator registers Logger as a
		// DebugOptionsListener for the bundle's options.
		IdeHost.enableDebugOptions(NodejsCorePlugin.PLUGIN_ID, "/debug/info", "/debug/error");
		assertTrue(Logger.INFO && Logger.ERROR);
	}

	@Test
	void resourceStringsComeFromTheBundleResourceFile() {
		assertEquals("IBM Bluemix Node.js Core", NodejsCorePlugin.getResourceStr("pluginName"));
		// A key missing from the file is returned as is, and a null key gives null.
		assertEquals("no.such.key", NodejsCorePlugin.getResourceStr("no.such.key"));
		assertNull(NodejsCorePlugin.getResourceStr(null));
		// Arguments only fill placeholders, so they leave pluginName's text unchanged.
		assertEquals("IBM Bluemix Node.js Core", NodejsCorePlugin.getResourceStr("pluginName", new Object[] { "x" }));
		assertEquals("Deploying app", NodejsCorePlugin.getResourceStr("Deploying {0}", new Object[] { "app" }));
	}
}
