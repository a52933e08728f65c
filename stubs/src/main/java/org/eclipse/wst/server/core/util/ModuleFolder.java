/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.util;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;

public class ModuleFolder implements IModuleFolder {
	private final IContainer container;
	private final String name;
	private final IPath path;
	private IModuleResource[] members = new IModuleResource[0];

	public ModuleFolder(IContainer container, String name, IPath path) {
		this.container = container;
		this.name = name;
		this.path = path;
	}

	public void setMembers(IModuleResource[] members) {
		this.members = members;
	}

	public IModuleResource[] members() {
		return members;
	}

	public String getName() {
		return name;
	}

	public IPath getModuleRelativePath() {
		return path;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(container) ? (T) container : null;
	}

	public String toString() {
		return "ModuleFolder [" + path + "/" + name + "]";
	}
}
