/*
 * Starts and stops bundle com.ibm.cftools.javaclient, keeping the running instance in a static
 * field for getDefault and registering a Logger so its trace flags follow this bundle's debug
 * options.
 */
package com.ibm.cftools.javaclient.internal;

import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.osgi.framework.BundleContext;

/**
 * The activator of bundle com.ibm.cftools.javaclient; its state location holds the copy of the
 * Java client's class path.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.cftools.javaclient"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault returns null before the bundle starts and
	 * after it stops.
	 */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		// LISTENER_SYMBOLICNAME tells the debug options service which bundle's options to send
		// this listener.
		Hashtable<String, String> props = new Hashtable<String, String>(4);
		props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
		context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
