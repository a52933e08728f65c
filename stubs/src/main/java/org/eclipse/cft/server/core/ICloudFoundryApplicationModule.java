/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core;

import org.eclipse.wst.server.core.IModule;

public interface ICloudFoundryApplicationModule {
	IModule getLocalModule();

	String getDeployedApplicationName();

	ApplicationDeploymentInfo getDeploymentInfo();
}
