/*
 * Maps a selected Liberty server to a package server module artifact; any other object or server
 * state yields null. The module is created through the Liberty server module factory delegate and
 * flagged to skip facets. It is tied to the runtime's project only when that project exists and is
 * accessible, and is paired with the server's context roots.
 */
package com.ibm.cftools.packageserver.core.internal.liberty;

import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;
import com.ibm.cftools.packageserver.core.internal.module.PackageServerModuleArtifact;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.ModuleFactory;
import org.eclipse.wst.server.core.internal.ServerPlugin;
import org.eclipse.wst.server.core.model.ModuleArtifactAdapterDelegate;
import org.eclipse.wst.server.core.model.ModuleFactoryDelegate;

public class LibertyServerModuleArtifactAdapterDelegate extends ModuleArtifactAdapterDelegate {

	public IModuleArtifact getModuleArtifact(Object obj) {
		
		if (obj instanceof IServer) {
			IServer iServer = (IServer) obj;
			
			if (!PackageServerUtils.isServerLiberty(iServer)) {
				return null;
			}
			
			int serverState = iServer.getServerState();
			// Any state other than stopped, including starting or stopping, returns no artifact.
			if (serverState != IServer.STATE_STOPPED)
			{
				return null;
			}
			
			IProject project = PackageServerUtils.getLibertyRuntimeProject(iServer.getRuntime());
			if (project != null) {
				// A missing or inaccessible project is replaced by null, so the module is created
				// without a project rather than with an unusable one.
				if (!project.exists() || !project.isAccessible())
				{
					project = null;
				}
			}
			
			ModuleFactory moduleFactory = ServerPlugin
					.findModuleFactory(PackageServerConstants.ID_LIBERTY_SERVER_MODULE_FACTORY_DELEGATE);

			if (moduleFactory != null) {
				ModuleFactoryDelegate delegate = moduleFactory.getDelegate(new NullProgressMonitor());

				// If the factory is not registered or its delegate is of another type, control
				// falls through to return null.
				if (delegate instanceof LibertyServerModuleFactoryDelegate) {

					LibertyServerModuleFactoryDelegate libertyServerModuleFactoryDelegate = (LibertyServerModuleFactoryDelegate) delegate;

					Map<String, String> properties = new HashMap<String, String>();
					properties.put(PackageServerConstants.PROPERTY_MODULE_NO_FACET, Boolean.toString(true));

					IModule module = libertyServerModuleFactoryDelegate.createIModule(iServer.getId(),
							iServer.getName(), iServer.getServerType().getId(), "1.0",
							project, properties);

					List<String> contextRoots = PackageServerUtils.getContextRoots(iServer);
					return new PackageServerModuleArtifact(module, contextRoots);
				}
			}
			
		}
		
		return null;
	}


}
