/*
 * Diego and SSH queries and updates for Cloud Foundry applications, done through reflection on
 * CloudApplication and the behaviour's operations. Query methods come in two forms: the uncached
 * ones fetch the application from the server, and the others read the copy held by the module. The
 * update methods run their operation synchronously and then wait for the module's run state to
 * leave UNKNOWN.
 */
package com.ibm.cftools.compatibility;

import java.lang.reflect.Method;

import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.eclipse.cft.server.core.internal.client.CloudBehaviourOperations;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.cft.server.core.internal.client.ICloudFoundryOperation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CompatDiegoUtil {
	private static final boolean isDiegoNativelySupported;
	
	static {
		// The check runs once when the class loads. Diego counts as native when CloudApplication
		// has any public method named isDiego.
		boolean result = false;

		try {
			Method[] ml = CloudApplication.class.getMethods();
			if (ml != null) {
				for (Method m : ml) {
					if (m.getName().equals("isDiego")) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			result = false;
		}

		isDiegoNativelySupported = result;
	}

	public static boolean serverSupportsDiego(CloudFoundryServerBehaviour cfsb) {
		// Diego support on the server is judged by whether the behaviour supports SSH.
		return cfsb.supportsSsh();
	}

	public static boolean isDiegoNativelySupported() {
		return isDiegoNativelySupported;
	}

	public static boolean isDiegoEnabledUncached(String deployName, CloudFoundryServerBehaviour cfsb, IProgressMonitor monitor) throws CoreException {
		// This fetches the current application from the server instead of the module's stored
		// copy.
		CloudApplication ca = cfsb.getCloudApplication(deployName, monitor);
		if (ca == null) {
			throw new RuntimeException("Cloud application not found.");
		}

		return (Boolean) CompatDebugUtil.invokeMethodStrict(ca, "isDiego");
	}

	public static boolean isDiegoEnabled(CloudFoundryApplicationModule appModule,
			CloudFoundryServerBehaviour cfsb) {
		if (appModule.getApplication() != null) {
			CloudApplication ca = appModule.getApplication();
			return (Boolean) CompatDebugUtil.invokeMethodStrict(ca, "isDiego");
		} else {
			// A module with no application yet counts as not using Diego.
			return false;
		}
	}

	public static boolean isEnableSshUncached(String deployName, CloudFoundryServerBehaviour cfsb, IProgressMonitor monitor) throws CoreException {
		CloudApplication ca = cfsb.getCloudApplication(deployName, monitor);
		if (ca == null) {
			throw new RuntimeException("Cloud application not found.");
		}

		return (Boolean) CompatDebugUtil.invokeMethodStrict(ca, "isEnableSsh");
	}

	public static boolean isEnableSsh(CloudFoundryApplicationModule appModule,
			CloudFoundryServerBehaviour cfsb) {
		// There is no null check here. A missing application reaches invokeMethodStrict, which
		// throws IllegalArgumentException.
		CloudApplication ca = appModule.getApplication();
		return (Boolean) CompatDebugUtil.invokeMethodStrict(ca, "isEnableSsh");
	}

	public static void enableDiego(CloudFoundryApplicationModule appModule, boolean enableDiego, CloudFoundryServerBehaviour cfsb) throws CoreException {
		CloudBehaviourOperations cbo = cfsb.operations();
		// enableDiego is boxed to Boolean. A primitive boolean parameter passes the match because
		// primitive slots are skipped.
		ICloudFoundryOperation operation = (ICloudFoundryOperation) CompatDebugUtil.invokeMethodStrict(cbo, "updateApplicationDiego", appModule, enableDiego);
		operation.run(new NullProgressMonitor());

		// Blocks for up to five minutes, refreshing every 5 seconds, until the updated app reports
		// a known run state.
		CompatCloudFoundryApplicationModule.waitForKnownState(appModule, cfsb);
	}
	
	public static void setEnableSsh(CloudFoundryApplicationModule appModule, boolean enableSsh, CloudFoundryServerBehaviour cfsb) throws CoreException {
		CloudBehaviourOperations cbo = cfsb.operations();
		ICloudFoundryOperation operation = (ICloudFoundryOperation) CompatDebugUtil.invokeMethodStrict(cbo, "updateApplicationEnableSsh", appModule, enableSsh);
		operation.run(new NullProgressMonitor());

		// Same wait as after a Diego change. This method returns even if the state is still
		// UNKNOWN when the deadline passes.
		CompatCloudFoundryApplicationModule.waitForKnownState(appModule, cfsb);
	}

}
