/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.ModuleDelegate;

/** A module whose content is a workspace project's resources. */
public abstract class ProjectModule extends ModuleDelegate {
	private IProject project;

	public ProjectModule() {
	}

	public ProjectModule(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project != null ? project : getModule() == null ? null : getModule().getProject();
	}

	public IModule[] getChildModules() {
		return null;
	}

	public IModuleResource[] members() throws CoreException {
		return getModuleResources(Path.EMPTY, getProject());
	}

	protected IModuleResource[] getModuleResources(IPath path, IContainer container) throws CoreException {
		List<IModuleResource> list = new ArrayList<IModuleResource>();
		for (IResource resource : container.members()) {
			if (resource instanceof IContainer) {
				IContainer child = (IContainer) resource;
				ModuleFolder folder = new ModuleFolder(child, child.getName(), path);
				folder.setMembers(getModuleResources(path.append(child.getName()), child));
				list.add(folder);
			} else if (resource instanceof IFile) {
				list.add(new ModuleFile((IFile) resource, resource.getName(), path));
			}
		}
		return list.toArray(new IModuleResource[list.size()]);
	}
}
