package com.ibm.cftools.nodejs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import host.IdeHost;

class NodejsCorePluginTest {
	static BundleContext context;

	@BeforeAll
	static void startPlatform() throws Exception {
		context = IdeHost.start(new File("target/platform"));
	}

	@Test
	void activatorStartsAndItsLoggerFollowsTheDebugOptions() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(NodejsCorePlugin.PLUGIN_ID).getState());
		assertNotNull(NodejsCorePlugin.getDefault());
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		options.setDebugEnabled(true);
		options.setOption(NodejsCorePlugin.PLUGIN_ID + "/debug/info", "true");
		options.setOption(NodejsCorePlugin.PLUGIN_ID + "/debug/error", "true");
		assertTrue(Logger.INFO);
		assertTrue(Logger.ERROR);
	}

	@Test
	void resourceStringsComeFromTheBundleResourceFile() {
		assertEquals("IBM Bluemix Node.js Core", NodejsCorePlugin.getResourceStr("pluginName"));
		assertEquals("no.such.key", NodejsCorePlugin.getResourceStr("no.such.key"));
		assertNull(NodejsCorePlugin.getResourceStr(null));
		assertEquals("Deploying app", NodejsCorePlugin.getResourceStr("Deploying {0}", new Object[] { "app" }));
	}
}
