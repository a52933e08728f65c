/*
 * Reflection-based access to CloudFoundryServer members whose presence differs between library
 * versions, with a fallback value or method when a call fails.
 */
package com.ibm.cftools.compatibility;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.wst.server.core.IModule;

public class CompatCloudFoundryServer {

	public static boolean isSso(CloudFoundryServer cfs) {
		try {
			return (Boolean) CompatDebugUtil.invokeMethodStrict(cfs, "isSso");
		} catch (Exception e) {
			// Any failure, including a missing isSso method, counts as not single sign-on.
			return false;
		}
	}

	public static String getToken(CloudFoundryServer cfs) {
		try {
			return (String) CompatDebugUtil.invokeMethodStrict(cfs, "getToken");
		} catch (Exception e) {
			return null;
		}
	}
	
	public static CloudFoundryApplicationModule getOrCreateCloudModule(CloudFoundryServer server, IModule module) {
		
		try {
			return (CloudFoundryApplicationModule) CompatDebugUtil.invokeMethodStrict(server, "getOrCreateCloudModule", module);
		} catch (Throwable e) {
			// Fallback to getCloudModule. If this fails too, its RuntimeException reaches the
			// caller.
			return (CloudFoundryApplicationModule) CompatDebugUtil.invokeMethodStrict(server, "getCloudModule", module);
		}
	}

}
