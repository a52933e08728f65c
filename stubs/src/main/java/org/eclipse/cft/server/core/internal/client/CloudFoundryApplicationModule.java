/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.client;

import org.cloudfoundry.client.lib.domain.CloudApplication.AppState;
import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.ICloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.application.ApplicationRunState;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleType;
import org.eclipse.wst.server.core.IServer;

/** The cloud side of a local module: its deployment information and the application on the cloud. */
public class CloudFoundryApplicationModule implements IModule, ICloudFoundryApplicationModule {
	private final IModule localModule;
	private final String deployedName;
	private ApplicationDeploymentInfo deploymentInfo;
	private CloudApplication application;

	public CloudFoundryApplicationModule(IModule localModule, String deployedName) {
		this.localModule = localModule;
		this.deployedName = deployedName;
	}

	public IModule getLocalModule() {
		return localModule;
	}

	public String getDeployedApplicationName() {
		return deploymentInfo != null && deploymentInfo.getDeploymentName() != null ? deploymentInfo.getDeploymentName() : deployedName;
	}

	public ApplicationDeploymentInfo getDeploymentInfo() {
		return deploymentInfo;
	}

	public void setDeploymentInfo(ApplicationDeploymentInfo deploymentInfo) {
		this.deploymentInfo = deploymentInfo;
	}

	public CloudApplication getApplication() {
		return application;
	}

	public void setCloudApplication(CloudApplication application) {
		this.application = application;
	}

	/** The server state of the module, from the application's state on the cloud. */
	public int getState() {
		if (application == null || application.getState() == null) {
			return IServer.STATE_UNKNOWN;
		}
		return application.getState() == AppState.STARTED ? IServer.STATE_STARTED : IServer.STATE_STOPPED;
	}

	public ApplicationRunState getRunState() {
		switch (getState()) {
		case IServer.STATE_STARTED:
			return ApplicationRunState.STARTED;
		case IServer.STATE_STOPPED:
			return ApplicationRunState.STOPPED;
		default:
			return ApplicationRunState.UNKNOWN;
		}
	}

	public DeploymentInfoWorkingCopy resolveDeploymentInfoWorkingCopy(IProgressMonitor monitor) throws CoreException {
		return new DeploymentInfoWorkingCopy(this);
	}

	public IStatus validateDeploymentInfo() {
		if (deploymentInfo == null || deploymentInfo.getDeploymentName() == null) {
			return CloudFoundryPlugin.getErrorStatus("No deployment information for " + deployedName);
		}
		return Status.OK_STATUS;
	}

	public String getId() {
		return "cloud:" + localModule.getId();
	}

	public String getName() {
		return getDeployedApplicationName();
	}

	public IModuleType getModuleType() {
		return localModule.getModuleType();
	}

	public IProject getProject() {
		return localModule.getProject();
	}

	public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
		return adapter.isInstance(this) ? this : localModule.loadAdapter(adapter, monitor);
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		return (T) loadAdapter(adapter, null);
	}

	public String toString() {
		return "CloudFoundryApplicationModule[" + getDeployedApplicationName() + "]";
	}
}
