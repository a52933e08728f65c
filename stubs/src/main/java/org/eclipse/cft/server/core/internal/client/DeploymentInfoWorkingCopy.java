/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.client;

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;

/** A copy of a cloud module's deployment information; saving it stores it in the module. */
public class DeploymentInfoWorkingCopy extends ApplicationDeploymentInfo {
	private final CloudFoundryApplicationModule appModule;

	public DeploymentInfoWorkingCopy(CloudFoundryApplicationModule appModule) {
		super(appModule.getDeployedApplicationName());
		this.appModule = appModule;
		if (appModule.getDeploymentInfo() != null) {
			setInfo(appModule.getDeploymentInfo());
		}
	}

	public void save() {
		ApplicationDeploymentInfo info = new ApplicationDeploymentInfo(getDeploymentName());
		info.setInfo(this);
		appModule.setDeploymentInfo(info);
	}
}
