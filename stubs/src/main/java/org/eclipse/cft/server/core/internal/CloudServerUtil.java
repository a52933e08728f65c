/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;

public class CloudServerUtil {
	public static CloudFoundryServer getCloudServer(IServer server) throws CoreException {
		CloudFoundryServer cfs = server == null ? null : (CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null);
		if (cfs == null) {
			throw CloudErrorUtil.toCoreException("Not a Cloud Foundry server: " + server);
		}
		return cfs;
	}
}
