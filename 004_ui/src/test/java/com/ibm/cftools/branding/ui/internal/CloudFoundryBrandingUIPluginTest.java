/*
 * Checks that the UI bundle's activator starts with the platform and that its Logger picks up this
 * bundle's debug options.
 */
package com.ibm.cftools.branding.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.ui.internal.util.Logger;

import host.IdeHost;

class CloudFoundryBrandingUIPluginTest {
	@Test
	void activatorStartsAndItsLoggerFollowsTheDebugOptions() throws Exception {
		IdeHost.start(new File("target/platform"));
		// getDefault holds the activator of the very bundle the platform knows by PLUGIN_ID.
		assertEquals(Platform.getBundle(CloudFoundryBrandingUIPlugin.PLUGIN_ID), CloudFoundryBrandingUIPlugin.getDefault().getBundle());
		// Enabling PLUGIN_ID/debug/info reaches Logger.optionsChanged, which sets INFO.
		IdeHost.enableDebugOptions(CloudFoundryBrandingUIPlugin.PLUGIN_ID, "/debug/info");
		assertTrue(Logger.INFO);
	}
}
