/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;

public abstract class ServerDelegate {
	private Server server;

	public final void initialize(Server newServer) {
		server = newServer;
		initialize();
	}

	protected void initialize() {
	}

	public IServer getServer() {
		return server;
	}

	public IModule[] getChildModules(IModule[] module) {
		ModuleDelegate delegate = (ModuleDelegate) module[module.length - 1].loadAdapter(ModuleDelegate.class, null);
		return delegate == null ? null : delegate.getChildModules();
	}

	public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException {
	}
}
