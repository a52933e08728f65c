/*
 * Asks the server behaviour to refresh a module, using asyncUpdateModule when it exists and
 * otherwise the operations scheduler's updateModule.
 */
package com.ibm.cftools.compatibility;

import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.wst.server.core.IModule;

public class CompatCloudFoundryServerBehaviour {

	/**
	 * Replacement for cfsb.asyncUpdateModule(module);
	 */
	public static void asyncUpdateModule(IModule module, CloudFoundryServerBehaviour cfsb) {

		try {
			CompatDebugUtil.invokeMethodStrict(cfsb, "asyncUpdateModule", module);
		} catch (Exception e) {
			// The fallback runs only after the direct call throws. Failures here propagate as
			// RuntimeException.
			Object scheduler = CompatDebugUtil.invokeMethodStrict(cfsb, "getOperationsScheduler");
			CompatDebugUtil.invokeMethodStrict(scheduler, "updateModule", module);
		}
	}
	
}
