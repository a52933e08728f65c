/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.spaces;

import java.util.List;

public class CloudOrgsAndSpaces {
	private final List<CloudFoundrySpace> spaces;

	public CloudOrgsAndSpaces(List<CloudFoundrySpace> spaces) {
		this.spaces = spaces;
	}

	public List<CloudFoundrySpace> getAllSpaces() {
		return spaces;
	}
}
