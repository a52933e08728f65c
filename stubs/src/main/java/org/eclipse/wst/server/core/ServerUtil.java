/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.internal.ModuleFactory;
import org.eclipse.wst.server.core.internal.ServerPlugin;

public final class ServerUtil {
	private ServerUtil() {
	}

	/** The modules every contributed module factory makes of the project. */
	public static IModule[] getModules(IProject project) {
		List<IModule> list = new ArrayList<IModule>();
		for (ModuleFactory factory : ServerPlugin.getModuleFactories()) {
			IModule[] modules = factory.getDelegate(null).getModules(project);
			if (modules != null) {
				for (IModule m : modules) {
					list.add(m);
				}
			}
		}
		return list.toArray(new IModule[list.size()]);
	}

	public static IModule getModule(IProject project) {
		IModule[] modules = getModules(project);
		return modules.length > 0 ? modules[0] : null;
	}
}
