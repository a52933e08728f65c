/*
 * Maps a workspace file to a package-server module artifact. It finds the module factory whose id
 * is the package-server factory id and asks its delegate for the packaged-server modules of the
 * file's project. It then picks the module whose type is the package-server archive type, whose
 * name equals the file's cleaned module name, and whose stored file location equals the file's
 * location. It returns null when the object is not a file, no such factory exists, the project
 * yields no modules, or nothing matches.
 */
package com.ibm.cftools.packageserver.core.internal.module;

import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.internal.ModuleFactory;
import org.eclipse.wst.server.core.internal.ServerPlugin;
import org.eclipse.wst.server.core.model.ModuleArtifactAdapterDelegate;

public class ModuleArtifactAdapter extends ModuleArtifactAdapterDelegate {

	public IModuleArtifact getModuleArtifact(Object obj) {
		if (!(obj instanceof IFile))
			return null;
		IFile file = (IFile) obj;

		IModule[] modules = null;
		
		ModuleFactory[] factories = ServerPlugin.getModuleFactories();
		if (factories == null)
			return null;

		for (ModuleFactory factory:factories) {
			// Only the first factory with this id is ever examined, because every path inside this
			// branch returns.
			if (factory.getId().equals(PackageServerConstants.ID_PACKAGE_SERVER_MODULE_FACTORY_DELEGATE)) {
				if (file.getProject() == null)
					return null;
				
				// The cast relies on this factory id being backed by
				// PackageServerModuleFactoryDelegate; a null progress monitor is passed.
				PackageServerModuleFactoryDelegate moduleFactoryDelegate = (PackageServerModuleFactoryDelegate)factory.getDelegate(null);
				modules = moduleFactoryDelegate.getPackagedServers(file.getProject());
				
				if (modules == null || modules.length == 0)
					return null;
				
				// Uses the same name-cleaning rule as module creation, so "My Server.zip" is
				// compared as "My-Server".
				String fileModuleName = PackageServerUtils.getCFSuitableModuleName(file.getName());
				
				for (int i = 0; i < modules.length; i++) {
					IModule module = modules[i];
					if (PackageServerConstants.ID_PACKAGE_SERVER_ARCHIVE.equals(module.getModuleType().getId())) {
						// Check to ensure that names match
						if (module.getName().equals(fileModuleName) && module instanceof IModule2) {
							// The location check is needed because zips in different folders, such
							// as a/srv.zip and b/srv.zip, both clean to the module name "srv".
							String location = ((IModule2)module).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION);
							if (location != null && location.equals(file.getLocation().toString())) {
								return new PackageServerModuleArtifact(module);
							}
						}
					}
				}
				return null;
			}
		}
		return null;
	}
}
