/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.debug;

import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/** Debug providers contributed to the "debugProvider" extension point. */
public class DebugProviderRegistry {
	public static CloudFoundryDebugProvider getProvider(CloudFoundryApplicationModule appModule, CloudFoundryServer cloudServer) throws CoreException {
		for (IConfigurationElement element : CloudFoundryPlugin.getElements("debugProvider")) {
			CloudFoundryDebugProvider provider = (CloudFoundryDebugProvider) element.createExecutableExtension("class");
			if (provider.isDebugSupported(appModule.getLocalModule(), cloudServer.getServer())) {
				return provider;
			}
		}
		return null;
	}
}
