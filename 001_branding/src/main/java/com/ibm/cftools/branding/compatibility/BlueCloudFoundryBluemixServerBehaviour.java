package com.ibm.cftools.branding.compatibility;

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.CFApplicationArchive;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Subclass of CloudFoundryBluemixServerBehaviour that overrides
 * generateApplicationArchiveFile to refresh the modules before the
 * application archive file is generated.
 */
@SuppressWarnings("deprecation")
public class BlueCloudFoundryBluemixServerBehaviour extends
		CloudFoundryBluemixServerBehaviour {

	/**
	 * Archive generation is the only step this subclass changes; everything else comes from the
	 * parent behaviour.
	 */
	@Override
	protected CFApplicationArchive generateApplicationArchiveFile(
			ApplicationDeploymentInfo deploymentInfo,
			CloudFoundryApplicationModule cloudModule, IModule[] modules,
			Server server, boolean incrementalPublish, IProgressMonitor monitor)
			throws CoreException {

		// Refresh the modules prior to creating the app archive file.
		refreshModes(modules, monitor);
		// Arguments pass through unchanged, so the parent builds the archive from the modules just
		// refreshed.
		return super.generateApplicationArchiveFile(deploymentInfo,
				cloudModule, modules, server, incrementalPublish, monitor);
	}

}
