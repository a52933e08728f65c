package com.ibm.cftools.branding.ui.internal.debug;

import com.ibm.cftools.branding.ui.internal.util.Logger;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.debug.CloudFoundryDebugProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/**
 * Debug provider to configure debugging properties for the Launch configuration
 * type in Bluemix projects. Uses the
 * 'com.ibm.cftools.branding.ui.internal.debug.debugconfigurationtype
 * ' launch configuration.
 */
public class BluemixDebugProvider extends CloudFoundryDebugProvider {

	/**
	 * Provide the launch configuration ID to use in the Bluemix branding
	 * project.
	 */
	@Override
	public String getLaunchConfigurationType(
			CloudFoundryApplicationModule appModule, CloudFoundryServer server) {
		// Kept identical to the id looked up in getLaunchConfiguration.
		return "com.ibm.cftools.branding.ui.internal.debug.debugconfigurationtype";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.cft.server.core.internal.debug.CloudFoundryDebugProvider
	 * #isDebugSupported(org.eclipse.wst.server.core.IModule,
	 * org.eclipse.wst.server.core.IServer)
	 */
	@Override
	public boolean isDebugSupported(IModule module, IServer server) {
		// Debugging is supported only for the Bluemix server type.
		return "com.ibm.cftools.server".equals(server.getServerType().getId());
	}

	@Override
	public ILaunchConfiguration getLaunchConfiguration(IModule module,
			IServer server, int appInstance, int remoteDebugPort,
			IProgressMonitor monitor) throws CoreException {

		// Create and save a launch configuration of the Bluemix debug
		// launch configuration type.

		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();
		// The id must match the one returned by getLaunchConfigurationType; the launch manager
		// returns null when no type with this id is registered.
		final ILaunchConfigurationType launchConfigurationType = launchManager
				.getLaunchConfigurationType("com.ibm.cftools.branding.ui.internal.debug.debugconfigurationtype");

		// A missing type yields null, and the error is logged only when Logger.ERROR is on.
		if (launchConfigurationType != null) {
			CloudFoundryServer cloudServer = getCloudServer(server);
			CloudFoundryApplicationModule appModule = getCloudFoundryApplicationModule(
					module, cloudServer);

			// A null container stores the configuration locally in workspace metadata rather than
			// in a project file.
			ILaunchConfigurationWorkingCopy workingCopy = launchConfigurationType
					.newInstance(
							null,
							getLaunchLabel(appModule, cloudServer, appInstance));

			// These keys and value types make up the saved configuration's contents, so renaming
			// one changes what later reads of the configuration find.
			workingCopy.setAttribute(
					"cloudDebugServer",
					cloudServer.getServerId());

			workingCopy
					.setAttribute(
							"cloudDebugAppName",
							appModule.getDeployedApplicationName());
			// Instance index and debug port are stored as int attributes.
			workingCopy
					.setAttribute(
							"cloudDebugAppInstance",
							appInstance);
			workingCopy
					.setAttribute(
							"cloudDebugRemoteDebugPort",
							remoteDebugPort);
			workingCopy.setAttribute(
					"cloudDebugAppLaunchId",
					getApplicationDebugLaunchId(module, server, appInstance));

			workingCopy.setAttribute(
					"selectedServer",
					server.getName());
			workingCopy.setAttribute(
					"selectedModule",
					module.getName());

			// doSave persists the working copy, and the returned configuration is what callers
			// launch; every call creates a new configuration.
			return workingCopy.doSave();
		} else {
			if (Logger.ERROR) {
				Logger.println("/debug/error", this,
						"getLaunchConfiguration()",
						"Failed to get the launch configuration type for id: com.ibm.cftools.branding.ui.internal.debug.debugconfigurationtype");
			}
		}

		return null;
	}

	/**
	 * Provide the label to be used for the launch configuration, which is the
	 * name of the local application to be debugged.
	 */
	public String getLaunchLabel(CloudFoundryApplicationModule appModule,
			CloudFoundryServer wstServer, int instanceIndex) {

		// Use the local application as the label
		IModule localModule = appModule.getLocalModule();
		return localModule.getName();
	}
}
