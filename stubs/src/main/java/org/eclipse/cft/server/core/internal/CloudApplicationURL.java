/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal;

public class CloudApplicationURL {
	private final String subdomain;
	private final String domain;

	public CloudApplicationURL(String subdomain, String domain) {
		this.subdomain = subdomain;
		this.domain = domain;
	}

	public String getUrl() {
		return subdomain + "." + domain;
	}
}
