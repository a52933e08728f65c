/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.client;

import java.util.List;

import org.cloudfoundry.client.lib.CloudFoundryOperations;
import org.cloudfoundry.client.lib.domain.CloudService;
import org.eclipse.cft.server.core.CFServiceInstance;
import org.eclipse.cft.server.core.EnvironmentVariable;
import org.eclipse.cft.server.core.internal.ApplicationAction;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.wst.server.core.IModule;

/** The operations of a behaviour on the cloud, each run when asked. */
public class CloudBehaviourOperations {
	private final CloudFoundryServerBehaviour behaviour;

	public CloudBehaviourOperations(CloudFoundryServerBehaviour behaviour) {
		this.behaviour = behaviour;
	}

	public ICloudFoundryOperation applicationDeployment(final IModule[] modules, final ApplicationAction action) {
		return monitor -> {
			CloudFoundryApplicationModule cfam = behaviour.getCloudFoundryServer().getExistingCloudModule(modules[0]);
			if (cfam == null) {
				throw CloudErrorUtil.toCoreException("Module " + modules[0].getName() + " is not deployed.");
			}
			String name = cfam.getDeployedApplicationName();
			CloudFoundryOperations client = behaviour.getClient(monitor);
			switch (action) {
			case START:
				client.startApplication(name);
				break;
			case STOP:
				client.stopApplication(name);
				break;
			case RESTART:
				client.restartApplication(name);
				break;
			default:
				behaviour.deploy(modules, monitor);
			}
			behaviour.updateModuleWithAllCloudInfo(name, monitor);
		};
	}

	public ICloudFoundryOperation applicationDeployment(CloudFoundryApplicationModule appModule, ApplicationAction action) {
		return applicationDeployment(new IModule[] { appModule.getLocalModule() }, action);
	}

	public ICloudFoundryOperation updateModule(final IModule module) {
		return monitor -> {
			CloudFoundryApplicationModule cfam = behaviour.getCloudFoundryServer().getExistingCloudModule(module);
			if (cfam != null) {
				behaviour.updateModuleWithAllCloudInfo(cfam.getDeployedApplicationName(), monitor);
			}
		};
	}

	public ICloudFoundryOperation environmentVariablesUpdate(IModule module, final String appName, final List<EnvironmentVariable> variables) {
		return monitor -> behaviour.getClient(monitor).updateApplicationEnv(appName, CloudFoundryServerBehaviour.env(variables));
	}

	public ICloudFoundryOperation createServices(final CFServiceInstance[] services) {
		return monitor -> {
			for (CFServiceInstance s : services) {
				CloudService service = new CloudService(null, s.getName());
				service.setLabel(s.getService());
				service.setPlan(s.getPlan());
				behaviour.getClient(monitor).createService(service);
			}
		};
	}
}
