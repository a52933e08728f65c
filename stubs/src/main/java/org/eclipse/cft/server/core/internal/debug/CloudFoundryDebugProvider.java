/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.debug;

import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.CloudServerUtil;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public abstract class CloudFoundryDebugProvider {
	public abstract String getLaunchConfigurationType(CloudFoundryApplicationModule appModule, CloudFoundryServer server);

	public abstract boolean isDebugSupported(IModule module, IServer server);

	public abstract ILaunchConfiguration getLaunchConfiguration(IModule module, IServer server, int appInstance, int remoteDebugPort, IProgressMonitor monitor) throws CoreException;

	protected CloudFoundryServer getCloudServer(IServer server) throws CoreException {
		return CloudServerUtil.getCloudServer(server);
	}

	protected CloudFoundryApplicationModule getCloudFoundryApplicationModule(IModule module, CloudFoundryServer server) throws CoreException {
		CloudFoundryApplicationModule cfam = server.getExistingCloudModule(module);
		if (cfam == null) {
			throw CloudErrorUtil.toCoreException("No cloud module for " + module.getName());
		}
		return cfam;
	}

	public String getApplicationDebugLaunchId(IModule module, IServer server, int appInstance) {
		return server.getId() + ":" + module.getId() + ":" + appInstance;
	}
}
