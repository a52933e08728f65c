/* Stand-in for the Web Tools Java EE tools (org.eclipse.jst.j2ee), a host part: Java web projects as jst.web modules. */
package org.eclipse.jst.j2ee.internal.deployables;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.util.ProjectModule;
import org.eclipse.wst.server.core.util.ProjectModuleFactoryDelegate;

/** A project with WebContent/WEB-INF/web.xml is a jst.web module whose content is its WebContent folder. */
public class WebModuleFactory extends ProjectModuleFactoryDelegate {
	protected IModule[] createModules(IProject project) {
		if (!project.getFile("WebContent/WEB-INF/web.xml").exists()) {
			return null;
		}
		return new IModule[] { createModule(project.getName(), project.getName(), "jst.web", "3.0", project) };
	}

	public ModuleDelegate getModuleDelegate(IModule module) {
		return new ProjectModule(module.getProject()) {
			public IModuleResource[] members() throws CoreException {
				IFolder webContent = getProject().getFolder("WebContent");
				return getModuleResources(Path.EMPTY, webContent);
			}
		};
	}
}
