package com.ibm.cftools.packageserver.core.internal.liberty;

import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.model.ModuleFactoryDelegate;

/**
 * Creates Liberty Modules from runtimes
 * 
 * A runtime provides the following data:
 * - The project that manages the WebSphere Liberty runtime
 * - The location of the runtime in the file system.
 * 
 * From the above, you can get the modules of that runtime.  In the case of Liberty, they are servers.
 */
public class LibertyServerModuleFactoryDelegate extends ModuleFactoryDelegate {

	/**
	 * A new delegate is returned for each request. It finds its server from the module's project
	 * and name.
	 */
	@Override                                                  		
	public ModuleDelegate getModuleDelegate(IModule module) {
		return new LibertyServerModuleDelegate();
	}
	
	@Override
	public IModule[] getModules() {
		List<IModule> modules = new ArrayList<IModule>();
		
		// One module is created per Liberty server that has a runtime. Servers without a runtime
		// are left out.
		IServer[] servers = ServerCore.getServers();
		int len = servers.length;
		for (int i=0; i< len; i++) {
			IServer server = servers[i];
			if (PackageServerUtils.isServerLiberty(server)) {
				String serverName = server.getName();
				IRuntime webSphereRuntime = server.getRuntime();
				if (webSphereRuntime != null) {
					
					// Make sure no facet is being set
					Map<String, String> properties = new HashMap<String, String>();
					// Marks the module to have its facets ignored.
					properties.put(PackageServerConstants.PROPERTY_MODULE_NO_FACET, Boolean.toString(true));
					
					// Get the project for the module from the Liberty runtime.
					IProject project = PackageServerUtils.getLibertyRuntimeProject(webSphereRuntime);
					
					// Create a module here that is associated to that project.
					// This should be the module of type of a Liberty instance or server.
					String moduleTypeID = PackageServerUtils.isOldLibertyServer(server) ? PackageServerConstants.ID_LIBERTY_DEPRECATED_SERVER_MODULE_TYPE : PackageServerConstants.ID_LIBERTY_SERVER_MODULE_TYPE;
					
					// The server id is the module id, so each server maps to exactly one module.
					// The version is fixed at "1.0".
					IModule module = createModule(server.getId(), serverName, moduleTypeID, "1.0", project, properties);
					modules.add(module);
				}
			}
		}
		
		return modules.toArray(new IModule[modules.size()]);
	}
	
	@Override
	public IModule[] getModules(IProject project) {
		List<IModule> modList = new ArrayList<IModule>();
		// Only Liberty workspace projects can own modules. Any other project gives an empty array.
		if (PackageServerUtils.isLibertyWorkspaceProject(project)) {
			// Get all the modules first and then, check against this module.  Find out if the module has the project here.
			IModule[] modules = getModules();
			
			int len = modules.length;
			for (int i=0; i<len; i++) {
				IModule mod = modules[i];
				IProject potentialProject = mod.getProject();
				if (project == potentialProject) {
					modList.add(mod);
				}
			}
		}
		return modList.toArray(new IModule[modList.size()]);
	}
	
	/**
	 * Public wrappers that let code outside the factory reach the protected createModule methods.
	 */
	public IModule createIModule(String id, String name, String type, String version, IProject project)
	{
		return createModule(id, name, type, version, project);
	}

	public IModule createIModule(String id, String name, String type, String version, IProject project, Map<String, String> properties)
	{
		return createModule(id, name, type, version, project, properties);
	}
}
