/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.application;

import java.util.Arrays;

import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.wst.server.core.IModule;

/** Application delegates contributed to the "application" extension point, per module type. */
public class ApplicationRegistry {
	public static ApplicationDelegate getApplicationDelegate(IModule module) throws CoreException {
		String type = module.getModuleType().getId();
		for (IConfigurationElement element : CloudFoundryPlugin.getElements("application")) {
			if (Arrays.asList(element.getAttribute("moduleTypes").split(",")).contains(type)) {
				return (ApplicationDelegate) element.createExecutableExtension("class");
			}
		}
		return null;
	}
}
