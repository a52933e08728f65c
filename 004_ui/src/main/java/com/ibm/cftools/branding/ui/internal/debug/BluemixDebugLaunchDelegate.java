/*
 * Resolves the server and module named in the launch configuration, picks a local port for the
 * module's debug tunnel, opens the tunnel through the server behaviour and attaches the resulting
 * process to the launch. The port is read from or stored to the cache before the tunnel opens, and
 * the debug state is recorded only after the process exists.
 */
package com.ibm.cftools.branding.ui.internal.debug;

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.util.CacheUtil;

import java.io.IOException;
import java.net.ServerSocket;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;

/**
 * Launches a Bluemix debug configuration: opens the debug tunnel of the configuration's module on
 * its Bluemix server, records the debug mode in the behaviour and the cache, and adds the client
 * process to the launch.
 */
public class BluemixDebugLaunchDelegate implements ILaunchConfigurationDelegate {

	private static final String SELECTED_SERVER = "selectedServer"; //$NON-NLS-1$
	private static final String SELECTED_MODULE = "selectedModule"; //$NON-NLS-1$
	private static final String PORT = "port"; //$NON-NLS-1$

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		String serverName = configuration.getAttribute(SELECTED_SERVER, (String) null);
		String moduleName = configuration.getAttribute(SELECTED_MODULE, (String) null);
		IServer server = null;
		// Names are compared exactly and the last match wins; a missing attribute leaves
		// serverName null, so nothing matches and the launch fails below.
		for (IServer s : ServerCore.getServers()) {
			if (s.getName().equals(serverName)) {
				server = s;
			}
		}
		IModule module = null;
		if (server != null) {
			for (IModule m : server.getModules()) {
				if (m.getName().equals(moduleName)) {
					module = m;
				}
			}
		}
		CloudFoundryBluemixServer cfbs = server == null ? null : (CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryBluemixServer.class, monitor);
		if (cfbs == null || module == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.branding.ui", //$NON-NLS-1$
					"No Bluemix server " + serverName + " with module " + moduleName)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The local port of the tunnel is kept per module, so a relaunch reuses it.
		int port = CacheUtil.getPredefinedPort(server.getId(), module.getId());
		// getPredefinedPort gives -1 when no port is cached, so this branch runs on the first
		// launch of a module.
		if (port <= 0) {
			// Binding port 0 lets the system pick a free port; the socket is closed again before
			// the tunnel uses that number.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.branding.ui", e.getMessage(), e)); //$NON-NLS-1$
			}
			CacheUtil.cacheModuleProperty(server.getId(), module.getId(), PORT, String.valueOf(port));
		}

		CloudFoundryBluemixServerBehaviour behaviour = cfbs.getBehaviour();
		Process process = behaviour.tunnelDebug(module, port, monitor);
		// A null process means no tunnel, and failing here leaves the module's debug state
		// unchanged.
		if (process == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.branding.ui", //$NON-NLS-1$
					"The debug tunnel of " + moduleName + " could not be opened")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		DebugPlugin.newProcess(launch, process, moduleName + " debug tunnel on port " + port); //$NON-NLS-1$
		behaviour.setJavaClientProcessForModule(module, process);
		// The module is cached with both state values true and marked as debugging in the
		// behaviour only after the tunnel process is attached.
		CacheUtil.cacheModuleState(server.getId(), module.getId(), "true", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		behaviour.setDebug(module, true);
	}
}
