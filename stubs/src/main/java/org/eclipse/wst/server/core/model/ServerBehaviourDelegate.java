/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;

/**
 * The server's behaviour: its publish walks the module paths the server computed, with one delta
 * kind for each.
 */
public abstract class ServerBehaviourDelegate {
	public static final int NO_CHANGE = 0, ADDED = 1, CHANGED = 2, REMOVED = 3;

	private Server server;

	public final void initialize(Server newServer, IProgressMonitor monitor) {
		server = newServer;
		initialize(monitor);
	}

	protected void initialize(IProgressMonitor monitor) {
	}

	public IServer getServer() {
		return server;
	}

	protected void setServerState(int state) {
		server.setServerState(state);
	}

	protected void setServerPublishState(int state) {
		server.setServerPublishState(state);
	}

	protected void setModuleState(IModule[] module, int state) {
		server.setModuleState(module, state);
	}

	protected void setModulePublishState(IModule[] module, int state) {
		server.setModulePublishState(module, state);
	}

	protected IPath getTempDirectory() {
		return server.getTempDirectory(true);
	}

	protected IModuleResource[] getResources(IModule[] module) {
		return server.getResources(module);
	}

	protected IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module) {
		return server.getPublishedResourceDelta(module);
	}

	/** Called by the server: publishes every module path with its delta kind. */
	public void publish(int kind, List<IModule[]> modules, List<Integer> deltaKinds, MultiStatus multi, IProgressMonitor monitor) throws CoreException {
		// Runs only publishServer and then publishModules, whereas the Web Tools publish also
		// calls publishStart before them and publishFinish after them.
		publishServer(kind, monitor);
		publishModules(kind, modules, deltaKinds, multi, monitor);
	}

	protected void publishServer(int kind, IProgressMonitor monitor) throws CoreException {
	}

	@SuppressWarnings("rawtypes")
	protected void publishModules(int kind, List modules, List deltaKinds, MultiStatus multi, IProgressMonitor monitor) {
		for (int i = 0; i < modules.size(); i++) {
			IModule[] module = (IModule[]) modules.get(i);
			try {
				publishModule(kind, (Integer) deltaKinds.get(i), module, monitor);
			} catch (CoreException e) {
				multi.add(e.getStatus());
			}
		}
	}

	protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor) throws CoreException {
		setModulePublishState(module, IServer.PUBLISH_STATE_NONE);
	}

	public void stopModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
	}

	public void startModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
	}

	public void restartModule(IModule[] module, IProgressMonitor monitor) throws CoreException {
	}

	public boolean shouldIgnorePublishRequest(IModule m) {
		return false;
	}
}
