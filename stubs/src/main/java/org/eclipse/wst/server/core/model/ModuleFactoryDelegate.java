/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ModuleFactory;

public abstract class ModuleFactoryDelegate {
	private ModuleFactory factory;

	public final void initialize(ModuleFactory newFactory) {
		factory = newFactory;
	}

	public abstract ModuleDelegate getModuleDelegate(IModule module);

	/**
	 * Gives an empty array in this stub, whereas the Web Tools class leaves getModules() abstract
	 * for each factory to supply.
	 */
	public IModule[] getModules() {
		return new IModule[0];
	}

	public IModule[] getModules(IProject project) {
		return null;
	}

	protected IModule createModule(String id, String name, String type, String version, IProject project) {
		return createModule(id, name, type, version, project, null);
	}

	protected IModule createModule(String id, String name, String type, String version, IProject project, Map<String, String> properties) {
		return new Module(factory, id, name, type, version, project, properties);
	}
}
