/*
 * Builds the application archive for publishing by first calling refreshModes on the given modules
 * and then handing the same arguments, unchanged, to the inherited archive generation.
 */
package com.ibm.cftools.branding.compatibility;

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;

import org.cloudfoundry.client.lib.archive.ApplicationArchive;
import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Server behaviour that refreshes the module modes before generating the
 * application archive.
 */
public class BlueCloudFoundryBluemixServerBehaviour extends
		CloudFoundryBluemixServerBehaviour {
	
	/**
	 * The refresh happens on every call, for both incremental and full publishes, because
	 * incrementalPublish is only passed through and never checked here.
	 */
	@Override
	protected ApplicationArchive generateApplicationArchiveFile(
			ApplicationDeploymentInfo deploymentInfo,
			CloudFoundryApplicationModule cloudModule, IModule[] modules,
			Server server, boolean incrementalPublish, IProgressMonitor monitor)
			throws CoreException {
		
		// Always refresh mode during publishing
		refreshModes(modules, monitor);
		// Runs after refreshModes so the inherited generation works on the modules once their
		// modes are refreshed; its archive or CoreException comes back unchanged.
		return super.generateApplicationArchiveFile(deploymentInfo, cloudModule, modules, server, incrementalPublish, monitor);
	}
}
