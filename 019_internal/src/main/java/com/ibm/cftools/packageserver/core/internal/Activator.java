/*
 * Bundle activator for the package server plugin: start records the running instance for
 * getDefault, then registers a Logger as a debug options listener keyed by this plugin's ID, and
 * stop clears that instance again. Before start and after stop, getDefault returns null.
 */
package com.ibm.cftools.packageserver.core.internal;

import com.ibm.cftools.packageserver.core.internal.util.Logger;

import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.cftools.packageserver.core"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		if (Logger.INFO) {
			Logger.println("/debug/info", this, "start()", //$NON-NLS-1$ //$NON-NLS-2$
					"Initializing the plugin: " + PLUGIN_ID); //$NON-NLS-1$
		}

        Hashtable<String, String> props = new Hashtable<String, String>(4);
        props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
        // The listener symbolic name property scopes this Logger to the debug options of the
        // bundle named by PLUGIN_ID, so trace settings changed for this plugin reach the Logger.
        context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		
		if (Logger.INFO) {
			Logger.println("/debug/info", this, "stop()", //$NON-NLS-1$ //$NON-NLS-2$
					"Stopping plugin: " + PLUGIN_ID); //$NON-NLS-1$
		}

		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

}
