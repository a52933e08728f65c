/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core;

public class CFServiceOffering {
	private final String name;
	private final String extra;
	private final String uniqueId;

	public CFServiceOffering(String name, String extra, String uniqueId) {
		this.name = name;
		this.extra = extra;
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public String getExtra() {
		return extra;
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
