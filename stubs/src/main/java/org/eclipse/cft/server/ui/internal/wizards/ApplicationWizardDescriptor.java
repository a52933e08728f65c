/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui.internal.wizards;

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;

public class ApplicationWizardDescriptor {
	private final ApplicationDeploymentInfo deploymentInfo;

	public ApplicationWizardDescriptor(ApplicationDeploymentInfo deploymentInfo) {
		this.deploymentInfo = deploymentInfo;
	}

	public ApplicationDeploymentInfo getDeploymentInfo() {
		return deploymentInfo;
	}
}
