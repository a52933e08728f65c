/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ModuleFactoryDelegate;

/** Modules made from workspace projects, one set per open project, kept until it changes. */
public abstract class ProjectModuleFactoryDelegate extends ModuleFactoryDelegate {
	private final Map<IProject, IModule[]> cache = new HashMap<IProject, IModule[]>();

	protected IModule[] createModules(IProject project) {
		return null;
	}

	public IModule[] getModules() {
		List<IModule> list = new ArrayList<IModule>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			IModule[] modules = project.isAccessible() ? getModules(project) : null;
			if (modules != null) {
				for (IModule module : modules) {
					list.add(module);
				}
			}
		}
		return list.toArray(new IModule[list.size()]);
	}

	public IModule[] getModules(IProject project) {
		synchronized (cache) {
			IModule[] modules = cache.get(project);
			if (modules == null || modules.length == 0) {
				modules = createModules(project);
				cache.put(project, modules);
			}
			return modules;
		}
	}
}
