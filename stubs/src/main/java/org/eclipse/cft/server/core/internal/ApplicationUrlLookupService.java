/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal;

import org.cloudfoundry.client.lib.domain.CloudDomain;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Builds application URLs on the cloud's default domain. */
public class ApplicationUrlLookupService {
	private final CloudFoundryServer server;
	private String defaultDomain;

	public ApplicationUrlLookupService(CloudFoundryServer server) {
		this.server = server;
	}

	public static ApplicationUrlLookupService getCurrentLookup(CloudFoundryServer server) {
		return new ApplicationUrlLookupService(server);
	}

	public void refreshDomains(IProgressMonitor monitor) throws CoreException {
		CloudDomain domain = server.getBehaviour().getClient(monitor).getDefaultDomain();
		defaultDomain = domain == null ? null : domain.getName();
	}

	public CloudApplicationURL getDefaultApplicationURL(String subdomain) {
		return defaultDomain == null ? null : new CloudApplicationURL(subdomain, defaultDomain);
	}
}
