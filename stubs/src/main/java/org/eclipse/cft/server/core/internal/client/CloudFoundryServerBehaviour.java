/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.client;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cloudfoundry.client.lib.ApplicationLogListener;
import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.cloudfoundry.client.lib.CloudFoundryException;
import org.cloudfoundry.client.lib.CloudFoundryOperations;
import org.cloudfoundry.client.lib.StreamingLogToken;
import org.cloudfoundry.client.lib.UploadStatusCallback;
import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.cloudfoundry.client.lib.domain.CloudService;
import org.cloudfoundry.client.lib.domain.CloudServiceOffering;
import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.CFApplicationArchive;
import org.eclipse.cft.server.core.CFServiceInstance;
import org.eclipse.cft.server.core.CFServiceOffering;
import org.eclipse.cft.server.core.EnvironmentVariable;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.CloudServerUtil;
import org.eclipse.cft.server.core.internal.application.ApplicationDelegate;
import org.eclipse.cft.server.core.internal.application.ApplicationRegistry;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Deploys modules as applications through the Cloud Foundry client: publishing a module creates or
 * updates its application from the application delegate's deployment info and archive, uploads the
 * archive and starts it; removing it deletes the application.
 */
public class CloudFoundryServerBehaviour extends ServerBehaviourDelegate {
	private CloudFoundryClient client;

	public CloudFoundryServer getCloudFoundryServer() throws CoreException {
		return CloudServerUtil.getCloudServer(getServer());
	}

	public synchronized CloudFoundryOperations getClient(IProgressMonitor monitor) throws CoreException {
		if (client == null) {
			CloudFoundryServer cfs = getCloudFoundryServer();
			try {
				CloudFoundryClient c = new CloudFoundryClient(new CloudCredentials(cfs.getUsername(), cfs.getPassword()), new URL(cfs.getUrl()),
						cfs.getCloudFoundrySpace().getOrgName(), cfs.getCloudFoundrySpace().getSpaceName(), cfs.isSelfSigned());
				c.login();
				client = c;
			} catch (Exception e) {
				throw CloudErrorUtil.toCoreException(e);
			}
		}
		return client;
	}

	public CloudBehaviourOperations operations() {
		return new CloudBehaviourOperations(this);
	}

	protected void initialize(IProgressMonitor monitor) {
		setServerState(IServer.STATE_STARTED);
	}

	protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor) throws CoreException {
		if (module.length > 1) {
			setModulePublishState(module, IServer.PUBLISH_STATE_NONE);
			return;
		}
		CloudFoundryServer cfs = getCloudFoundryServer();
		if (deltaKind == REMOVED) {
			// The application is deleted; its cloud module keeps the deployment information for a
			// later deployment of the same module.
			CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(module[0]);
			if (cfam != null) {
				deleteApplication(cfam.getDeployedApplicationName(), monitor);
				cfam.setCloudApplication(null);
			}
			return;
		}
		CloudFoundryApplicationModule existing = cfs.getExistingCloudModule(module[0]);
		if (deltaKind == NO_CHANGE && kind != IServer.PUBLISH_FULL && kind != IServer.PUBLISH_CLEAN && existing != null && existing.getApplication() != null) {
			return;
		}
		deploy(module, monitor);
	}

	/** Creates or updates the module's application, uploads its archive and starts it. */
	public void deploy(IModule[] module, IProgressMonitor monitor) throws CoreException {
		CloudFoundryServer cfs = getCloudFoundryServer();
		CloudFoundryApplicationModule cfam = cfs.getOrCreateCloudModule(module[0]);
		ApplicationDelegate delegate = ApplicationRegistry.getApplicationDelegate(module[0]);
		if (delegate == null) {
			throw CloudErrorUtil.toCoreException("No application delegate for module type " + module[0].getModuleType().getId());
		}
		if (cfam.getDeploymentInfo() == null) {
			cfam.setDeploymentInfo(delegate.getDefaultApplicationDeploymentInfo(module[0], getServer(), monitor));
		}
		ApplicationDeploymentInfo info = cfam.getDeploymentInfo();
		CFApplicationArchive archive = generateApplicationArchiveFile(info, cfam, module, (Server) getServer(), false, monitor);
		if (archive == null) {
			throw CloudErrorUtil.toCoreException("No application archive for " + module[0].getName());
		}
		CloudFoundryOperations c = getClient(monitor);
		String name = info.getDeploymentName();
		try {
			if (getCloudApplication(name, monitor) == null) {
				c.createApplication(name, info.getStaging(), info.getMemory(), info.getUris(), serviceNames(info));
			} else {
				c.updateApplicationUris(name, info.getUris());
				if (info.getStaging() != null) {
					c.updateApplicationStaging(name, info.getStaging());
				}
			}
			c.updateApplicationEnv(name, env(info.getEnvVariables()));
			c.uploadApplication(name, archive.getFile(), UPLOAD_FINISHED);
			c.restartApplication(name);
		} catch (IOException | CloudFoundryException e) {
			throw CloudErrorUtil.toCoreException(e);
		}
		cfam.setCloudApplication(getCloudApplication(name, monitor));
		setModuleState(module, cfam.getState());
		setModulePublishState(module, IServer.PUBLISH_STATE_NONE);
	}

	/** Ends the wait for the upload job once the cloud reports it finished. */
	private static final UploadStatusCallback UPLOAD_FINISHED = new UploadStatusCallback() {
		public void onCheckResources() {
		}

		public void onMatchedFileNames(Set<String> matchedFileNames) {
		}

		public void onProcessMatchedResources(int length) {
		}

		public boolean onProgress(String status) {
			return "finished".equals(status);
		}
	};

	private static List<String> serviceNames(ApplicationDeploymentInfo info) {
		List<String> names = new ArrayList<String>();
		for (CFServiceInstance s : info.getServices()) {
			names.add(s.getName());
		}
		return names;
	}

	static Map<String, String> env(List<EnvironmentVariable> vars) {
		Map<String, String> env = new HashMap<String, String>();
		if (vars != null) {
			for (EnvironmentVariable v : vars) {
				env.put(v.getVariable(), v.getValue());
			}
		}
		return env;
	}

	protected CFApplicationArchive generateApplicationArchiveFile(ApplicationDeploymentInfo deploymentInfo, CloudFoundryApplicationModule cloudModule, IModule[] modules, Server server,
			boolean incrementalPublish, IProgressMonitor monitor) throws CoreException {
		ApplicationDelegate delegate = ApplicationRegistry.getApplicationDelegate(modules[0]);
		return delegate.getApplicationArchive(modules[0], server, getResources(modules), monitor);
	}

	/** The application on the cloud, or null when there is none of that name. */
	public CloudApplication getCloudApplication(String appName, IProgressMonitor monitor) throws CoreException {
		try {
			return getClient(monitor).getApplication(appName);
		} catch (CloudFoundryException e) {
			if (e.getStatusCode() != null && e.getStatusCode().value() == 404) {
				return null;
			}
			throw CloudErrorUtil.toCoreException(e);
		}
	}

	public void deleteApplication(String appName, IProgressMonitor monitor) throws CoreException {
		if (getCloudApplication(appName, monitor) != null) {
			getClient(monitor).deleteApplication(appName);
		}
	}

	/** Reads the application of that name from the cloud into its cloud module. */
	public CloudFoundryApplicationModule updateModuleWithAllCloudInfo(String appName, IProgressMonitor monitor) throws CoreException {
		CloudFoundryApplicationModule cfam = getCloudFoundryServer().getExistingCloudModule(appName);
		if (cfam != null) {
			cfam.setCloudApplication(getCloudApplication(appName, monitor));
			setModuleState(new IModule[] { cfam.getLocalModule() }, cfam.getState());
		}
		return cfam;
	}

	public StreamingLogToken addApplicationLogListener(String appName, ApplicationLogListener listener) throws CoreException {
		return getClient(null).streamLogs(appName, listener);
	}

	public String getFile(String appName, int instanceIndex, String path, int startPosition, IProgressMonitor monitor) throws CoreException {
		return getClient(monitor).getFile(appName, instanceIndex, path, startPosition);
	}

	public List<CFServiceInstance> getServices(IProgressMonitor monitor) throws CoreException {
		List<CFServiceInstance> result = new ArrayList<CFServiceInstance>();
		for (CloudService s : getClient(monitor).getServices()) {
			CFServiceInstance instance = new CFServiceInstance(s.getName());
			instance.setService(s.getLabel());
			instance.setPlan(s.getPlan());
			result.add(instance);
		}
		return result;
	}

	public List<CFServiceOffering> getServiceOfferings(IProgressMonitor monitor) throws CoreException {
		List<CFServiceOffering> result = new ArrayList<CFServiceOffering>();
		for (CloudServiceOffering o : getClient(monitor).getServiceOfferings()) {
			result.add(new CFServiceOffering(o.getLabel(), o.getExtra(), o.getUniqueId()));
		}
		return result;
	}

	/** Gets SSH authorization codes for this server's user. */
	public SshClientSupport getSshClientSupport(IProgressMonitor monitor) throws CoreException {
		return new SshClientSupport(getClient(monitor));
	}

	/** The SSH support of this client: none, so Diego is not detected through it. */
	public boolean supportsSsh() {
		return false;
	}

	public void stopModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
		operations().applicationDeployment(module, org.eclipse.cft.server.core.internal.ApplicationAction.STOP).run(monitor);
	}

	public void startModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
		operations().applicationDeployment(module, org.eclipse.cft.server.core.internal.ApplicationAction.START).run(monitor);
	}

	public void restartModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
		operations().applicationDeployment(module, org.eclipse.cft.server.core.internal.ApplicationAction.RESTART).run(monitor);
	}

	/** Schedules operations in the background. */
	public OperationsScheduler getOperationsScheduler() {
		return new OperationsScheduler();
	}

	public class OperationsScheduler {
		/** Refreshes the module from the cloud in a background job. */
		public void updateModule(final IModule module) {
			new Job("Updating " + module.getName()) {
				protected IStatus run(IProgressMonitor monitor) {
					try {
						operations().updateModule(module).run(monitor);
						return Status.OK_STATUS;
					} catch (CoreException e) {
						return e.getStatus();
					}
				}
			}.schedule();
		}
	}
}
