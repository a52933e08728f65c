/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;

public abstract class ModuleDelegate {
	private IModule module;

	public final void initialize(IModule newModule) {
		module = newModule;
	}

	public IModule getModule() {
		return module;
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public abstract IModule[] getChildModules();

	public abstract IModuleResource[] members() throws CoreException;
}
