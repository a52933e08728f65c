/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;

public abstract class ModuleArtifactDelegate implements IModuleArtifact {
	private IModule module;

	public ModuleArtifactDelegate() {
	}

	public ModuleArtifactDelegate(IModule module) {
		this.module = module;
	}

	public IModule getModule() {
		return module;
	}

	public abstract String getName();
}
