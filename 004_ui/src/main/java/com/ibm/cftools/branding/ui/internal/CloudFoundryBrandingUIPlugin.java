/*
 * Starts the branding UI bundle, keeps the running instance for getDefault until stop, and
 * registers a Logger to receive this bundle's debug options.
 */
package com.ibm.cftools.branding.ui.internal;

import com.ibm.cftools.branding.ui.internal.util.Logger;

import java.util.Hashtable;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of bundle com.ibm.cftools.branding.ui.
 */
public class CloudFoundryBrandingUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.cftools.branding.ui"; //$NON-NLS-1$

	private static CloudFoundryBrandingUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		Hashtable<String, String> props = new Hashtable<String, String>(4);
		// The listener symbolic name property makes the debug options service call the Logger only
		// with the options of this bundle's id.
		props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
		context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so getDefault returns null once stopping begins.
		plugin = null;
		super.stop(context);
	}

	public static CloudFoundryBrandingUIPlugin getDefault() {
		return plugin;
	}
}
