/*
 * Starts the IDE host once and checks that the activators of the branding, Java client and
 * packaged server bundles start, register debug option listeners whose flags follow the enabled
 * options, and keep preferences in the branding bundle.
 */
package com.ibm.cftools.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.cftools.branding.internal.Trace;

import host.IdeHost;

/** The activators of the core bundles start with their bundles and register their loggers. */
class ActivatorsTest {
	@BeforeAll
	static void startPlatform() throws Exception {
		IdeHost.start(new File("target/platform"));
	}

	@Test
	void brandingActivatorRegistersLoggerAndTrace() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(Activator.PLUGIN_ID).getState());
		assertNotNull(Activator.getDefault().getStateLocation());
		// Before any option is enabled the trace flag is false; enabling "/debug" and
		// "/debug/warning" then turns on Trace.ENABLED and Logger.WARNING, while INFO stays off
		// because its option was not enabled.
		assertFalse(Trace.ENABLED);
		IdeHost.enableDebugOptions(Activator.PLUGIN_ID, "/debug", "/debug/warning");
		assertTrue(Trace.ENABLED && com.ibm.cftools.branding.internal.util.Logger.WARNING);
		assertFalse(com.ibm.cftools.branding.internal.util.Logger.INFO);
	}

	@Test
	void javaClientAndPackagedServerActivatorsRegisterTheirLoggers() {
		// Each activator's default instance must belong to the installed bundle of that symbolic
		// name.
		assertEquals(Platform.getBundle("com.ibm.cftools.javaclient"), com.ibm.cftools.javaclient.internal.Activator.getDefault().getBundle());
		assertEquals(Platform.getBundle("com.ibm.cftools.packageserver.core"), com.ibm.cftools.packageserver.core.internal.Activator.getDefault().getBundle());
		IdeHost.enableDebugOptions("com.ibm.cftools.javaclient", "/debug/info");
		IdeHost.enableDebugOptions("com.ibm.cftools.packageserver.core", "/debug/error");
		assertTrue(com.ibm.cftools.javaclient.internal.Logger.INFO);
		assertTrue(com.ibm.cftools.packageserver.core.internal.util.Logger.ERROR);
	}

	@Test
	void preferencesAreKeptInTheBundleInstancePreferences() {
		// With nothing stored the wait time is the default constant; the string "2500" then reads
		// back as the long 2500.
		assertEquals(Activator.DEFAULT_PUBLISH_WAIT_TIME_MS, Activator.getDefault().getPreferencePublishWaitTimeMS());
		Activator.setPreference(Activator.PREFERENCE_PUBLISH_WAIT_TIME_MS, "2500");
		assertEquals(2500L, Activator.getDefault().getPreferencePublishWaitTimeMS());
		// Setting null removes the key, so the lookup falls back to the supplied default "none".
		Activator.setPreference(Activator.PREFERENCE_PUBLISH_WAIT_TIME_MS, null);
		assertEquals("none", Activator.getPreference(Activator.PREFERENCE_PUBLISH_WAIT_TIME_MS, "none"));
	}
}
