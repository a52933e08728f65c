/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.spaces;

public class CloudFoundrySpace {
	private final String orgName;
	private final String spaceName;

	public CloudFoundrySpace(String orgName, String spaceName) {
		this.orgName = orgName;
		this.spaceName = spaceName;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public String toString() {
		return orgName + "/" + spaceName;
	}
}
