/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/** Activator of the stand-in bundle; its extension points are read from the real registry. */
public class CloudFoundryPlugin extends Plugin {
	public static final String PLUGIN_ID = "org.eclipse.cft.server.core";

	private static CloudFoundryPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static CloudFoundryPlugin getDefault() {
		return plugin;
	}

	public static IStatus getErrorStatus(String message) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message);
	}

	public static IConfigurationElement[] getElements(String extensionPoint) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, extensionPoint);
	}
}
