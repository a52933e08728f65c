/*
 * Starts the platform from target/platform, checks that the activator's default instance belongs
 * to the bundle registered under PLUGIN_ID, then enables the bundle's /debug/info option and
 * expects Logger.INFO to follow it.
 */
package com.ibm.cftools.jee.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.jee.ui.internal.util.Logger;

import host.IdeHost;

class CloudFoundryJEEUIPluginTest {
	@Test
	void activatorStartsAndItsLoggerFollowsTheDebugOptions() throws Exception {
		IdeHost.start(new File("target/platform"));
		assertEquals(Platform.getBundle(CloudFoundryJEEUIPlugin.PLUGIN_ID), CloudFoundryJEEUIPlugin.getDefault().getBundle());
		IdeHost.enableDebugOptions(CloudFoundryJEEUIPlugin.PLUGIN_ID, "/debug/info");
		assertTrue(Logger.INFO);
	}
}
