/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.cloudfoundry.client.lib.CloudFoundryException;
import org.springframework.http.HttpStatus;

import com.fasterxml.jackson.databind.ObjectMapper;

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
		return new Operation(monitor -> {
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
		});
	}

	public ICloudFoundryOperation applicationDeployment(CloudFoundryApplicationModule appModule, ApplicationAction action) {
		return applicationDeployment(new IModule[] { appModule.getLocalModule() }, action);
	}

	public ICloudFoundryOperation updateModule(final IModule module) {
		return new Operation(monitor -> {
			CloudFoundryApplicationModule cfam = behaviour.getCloudFoundryServer().getExistingCloudModule(module);
			if (cfam != null) {
				behaviour.updateModuleWithAllCloudInfo(cfam.getDeployedApplicationName(), monitor);
			}
		});
	}

	public ICloudFoundryOperation environmentVariablesUpdate(IModule module, final String appName, final List<EnvironmentVariable> variables) {
		return new Operation(monitor -> behaviour.getClient(monitor).updateApplicationEnv(appName, CloudFoundryServerBehaviour.env(variables)));
	}

	/** Moves the application to the Diego backend, or off it. */
	public ICloudFoundryOperation updateApplicationDiego(CloudFoundryApplicationModule appModule, boolean diego) {
		return updateApplication(appModule, "diego", diego);
	}

	public ICloudFoundryOperation updateApplicationEnableSsh(CloudFoundryApplicationModule appModule, boolean enableSsh) {
		return updateApplication(appModule, "enable_ssh", enableSsh);
	}

	/** Sets one field of the application on the cloud (PUT /v2/apps/{guid}), which this client has no call for. */
	private ICloudFoundryOperation updateApplication(final CloudFoundryApplicationModule appModule, final String field, final boolean value) {
		return new Operation(monitor -> {
			CloudFoundryOperations client = behaviour.getClient(monitor);
			String guid = client.getApplication(appModule.getDeployedApplicationName()).getMeta().getGuid().toString();
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(client.getCloudControllerUrl() + "/v2/apps/" + guid).openConnection();
				con.setRequestMethod("PUT");
				con.setRequestProperty("Authorization", "bearer " + client.login().getValue());
				con.setRequestProperty("Content-Type", "application/json");
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(("{\"" + field + "\":" + value + "}").getBytes(StandardCharsets.UTF_8));
				}
				int code = con.getResponseCode();
				if (code >= 400) {
					Map<?, ?> error;
					try (InputStream in = con.getErrorStream()) {
						error = new ObjectMapper().readValue(in, Map.class);
					}
					throw new CloudFoundryException(HttpStatus.valueOf(code), con.getResponseMessage(), (String) error.get("description"));
				}
			} catch (IOException e) {
				throw CloudErrorUtil.toCoreException(e);
			}
			behaviour.updateModuleWithAllCloudInfo(appModule.getDeployedApplicationName(), monitor);
		});
	}

	public ICloudFoundryOperation createServices(final CFServiceInstance[] services) {
		return new Operation(monitor -> {
			for (CFServiceInstance s : services) {
				CloudService service = new CloudService(null, s.getName());
				service.setLabel(s.getService());
				service.setPlan(s.getPlan());
				behaviour.getClient(monitor).createService(service);
			}
		});
	}

	/** An operation of a public class, so that it can also be run through reflection. */
	public static final class Operation implements ICloudFoundryOperation {
		private final ICloudFoundryOperation body;

		Operation(ICloudFoundryOperation body) {
			this.body = body;
		}

		public void run(org.eclipse.core.runtime.IProgressMonitor monitor) throws org.eclipse.core.runtime.CoreException {
			body.run(monitor);
		}
	}
}
