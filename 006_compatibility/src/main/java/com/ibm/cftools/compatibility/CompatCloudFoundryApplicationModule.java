/*
 * Helpers for application modules: one polls the server until a module's run state is known, and
 * one validates a module under either of two method names.
 */
package com.ibm.cftools.compatibility;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.eclipse.cft.server.core.internal.application.ApplicationRunState;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CompatCloudFoundryApplicationModule {

	public static void waitForKnownState(
			CloudFoundryApplicationModule appModule,
			CloudFoundryServerBehaviour cfsb) throws CoreException {
		// Deadline of five minutes from now. Once it passes, the loop ends even if the state is
		// still UNKNOWN, and no error is raised.
		long expireTimeInNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES);

		do {
			try {
				// Sleeping before the refresh means every call waits at least 5 seconds and
				// performs at least one module update.
				Thread.sleep(5000);
				cfsb.operations().updateModule(appModule.getLocalModule()).run(new NullProgressMonitor());
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (appModule.getRunState() == ApplicationRunState.UNKNOWN && System.nanoTime() < expireTimeInNanos);
	}


	public static IStatus validate(CloudFoundryApplicationModule cfam) {
		
		// validateDeploymentInfo is tried first. validate is used only when no zero-argument
		// method of that name exists.
		Method method = CompatDebugUtil.getMethodWithName(cfam, "validateDeploymentInfo", 0);
		if (method != null) {
			return (IStatus) CompatDebugUtil.invokeMethodDirect(cfam, method);
		}
		
		method = CompatDebugUtil.getMethodWithName(cfam, "validate", 0);
		if (method != null) {
			return (IStatus) CompatDebugUtil.invokeMethodDirect(cfam, method);
		}
		
		// Neither method is available
		throw new NoSuchMethodError("Unable to find CloudFoundryApplicationModule.validate(...)");
	}
	
}
