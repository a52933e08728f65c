/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.cft.server.core.internal.spaces.CloudFoundrySpace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.model.IURLProvider;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * A Cloud Foundry server: the API URL, credentials, org and space are server attributes, and each
 * deployed module has a cloud module keyed by the local module's id.
 */
public class CloudFoundryServer extends ServerDelegate implements IURLProvider {
	public static final String PROP_URL = "url", PROP_USERNAME = "username", PROP_PASSWORD = "password", PROP_ORG = "org", PROP_SPACE = "space", PROP_SELF_SIGNED = "selfSigned";

	private final Map<String, CloudFoundryApplicationModule> cloudModules = new ConcurrentHashMap<String, CloudFoundryApplicationModule>();

	/** Stores the connection settings on a working copy of the server. */
	public static void setConnection(IServerWorkingCopy wc, String url, String username, String password, String org, String space) {
		wc.setAttribute(PROP_URL, url);
		wc.setAttribute(PROP_USERNAME, username);
		wc.setAttribute(PROP_PASSWORD, password);
		wc.setAttribute(PROP_ORG, org);
		wc.setAttribute(PROP_SPACE, space);
	}

	public CloudFoundryServerBehaviour getBehaviour() {
		return (CloudFoundryServerBehaviour) getServer().loadAdapter(CloudFoundryServerBehaviour.class, null);
	}

	public String getUrl() {
		return getServer().getAttribute(PROP_URL, (String) null);
	}

	public String getUsername() {
		return getServer().getAttribute(PROP_USERNAME, (String) null);
	}

	public String getPassword() {
		return getServer().getAttribute(PROP_PASSWORD, (String) null);
	}

	public boolean isSelfSigned() {
		return getServer().getAttribute(PROP_SELF_SIGNED, false);
	}

	public String getServerId() {
		return getServer().getId();
	}

	public CloudFoundrySpace getCloudFoundrySpace() {
		String org = getServer().getAttribute(PROP_ORG, (String) null);
		return org == null ? null : new CloudFoundrySpace(org, getServer().getAttribute(PROP_SPACE, (String) null));
	}

	public CloudFoundryApplicationModule getExistingCloudModule(IModule module) {
		if (module instanceof CloudFoundryApplicationModule) {
			return (CloudFoundryApplicationModule) module;
		}
		return module == null ? null : cloudModules.get(module.getId());
	}

	public CloudFoundryApplicationModule getExistingCloudModule(String appName) {
		for (CloudFoundryApplicationModule cfam : cloudModules.values()) {
			if (cfam.getDeployedApplicationName().equals(appName)) {
				return cfam;
			}
		}
		return null;
	}

	public CloudFoundryApplicationModule getOrCreateCloudModule(IModule module) {
		CloudFoundryApplicationModule cfam = getExistingCloudModule(module);
		if (cfam == null) {
			cfam = new CloudFoundryApplicationModule(module, module.getName());
			cloudModules.put(module.getId(), cfam);
		}
		return cfam;
	}

	/** Deletes the applications of these modules on the cloud; their cloud modules keep their deployment information. */
	public void doDeleteModules(Collection<IModule> deletedModules) throws CoreException {
		for (IModule module : deletedModules) {
			CloudFoundryApplicationModule cfam = getExistingCloudModule(module);
			if (cfam != null) {
				getBehaviour().deleteApplication(cfam.getDeployedApplicationName(), null);
				cfam.setCloudApplication(null);
			}
		}
	}

	public URL getModuleRootURL(IModule module) {
		CloudFoundryApplicationModule cfam = getExistingCloudModule(module);
		if (cfam == null || cfam.getDeploymentInfo() == null) {
			return null;
		}
		List<String> uris = cfam.getDeploymentInfo().getUris();
		try {
			return uris == null || uris.isEmpty() ? null : new URL("http://" + uris.get(0));
		} catch (MalformedURLException e) {
			return null;
		}
	}

}
