/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core;

import java.util.List;

public abstract class AbstractCloudFoundryUrl {
	private final String name;
	private final String url;
	private final String signUpUrl;

	public AbstractCloudFoundryUrl(String name, String url, List<Wildcard> wildcards, String signUpUrl) {
		this.name = name;
		this.url = url;
		this.signUpUrl = signUpUrl;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getSignUpUrl() {
		return signUpUrl;
	}

	public String toString() {
		return name + " " + url;
	}

	public static class Wildcard {
		private final String name;

		public Wildcard(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
