/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.application;

import org.cloudfoundry.client.lib.domain.Staging;
import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.CFApplicationArchive;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.CloudServerUtil;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleResource;

public abstract class ApplicationDelegate {
	public boolean requiresURL() {
		return false;
	}

	public boolean providesApplicationArchive(IModule module) {
		return false;
	}

	public CFApplicationArchive getApplicationArchive(IModule module, IServer cloudServer, IModuleResource[] moduleResources, IProgressMonitor monitor) throws CoreException {
		return null;
	}

	public IStatus validateDeploymentInfo(ApplicationDeploymentInfo deploymentInfo) {
		if (deploymentInfo == null || deploymentInfo.getDeploymentName() == null || deploymentInfo.getDeploymentName().isEmpty()) {
			return CloudFoundryPlugin.getErrorStatus("Missing application name in deployment information.");
		}
		return Status.OK_STATUS;
	}

	/** The module's name as the application name, with the default memory, one instance and the cloud's default staging. */
	public ApplicationDeploymentInfo getDefaultApplicationDeploymentInfo(IModule module, IServer cloudServer, IProgressMonitor monitor) throws CoreException {
		ApplicationDeploymentInfo info = new ApplicationDeploymentInfo(module.getName());
		info.setStaging(new Staging());
		return info;
	}

	protected CloudFoundryServer getCloudServer(IServer server) throws CoreException {
		return CloudServerUtil.getCloudServer(server);
	}

	protected CloudFoundryApplicationModule getCloudFoundryApplicationModule(IModule module, IServer server) throws CoreException {
		CloudFoundryApplicationModule cfam = getCloudServer(server).getExistingCloudModule(module);
		if (cfam == null) {
			throw CloudErrorUtil.toCoreException("No cloud module for " + module.getName());
		}
		return cfam;
	}
}
