/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.wst.server.core.internal.ServerPlugin;
import org.eclipse.wst.server.core.internal.ServerType;

/** The servers and runtimes of the workspace, held in memory. */
public final class ServerCore {
	private static final List<IServer> servers = new CopyOnWriteArrayList<IServer>();
	private static final List<IRuntime> runtimes = new CopyOnWriteArrayList<IRuntime>();
	private static final List<IServerLifecycleListener> listeners = new CopyOnWriteArrayList<IServerLifecycleListener>();

	private ServerCore() {
	}

	public static IServer[] getServers() {
		return servers.toArray(new IServer[0]);
	}

	public static IRuntime[] getRuntimes() {
		return runtimes.toArray(new IRuntime[0]);
	}

	public static void addRuntime(IRuntime runtime) {
		runtimes.add(runtime);
	}

	public static IServerType findServerType(String id) {
		for (IConfigurationElement element : ServerPlugin.getElements("serverTypes")) {
			if (id.equals(element.getAttribute("id"))) {
				return new ServerType(id, element);
			}
		}
		return null;
	}

	/**
	 * The public ServerCore has no addServer or removeServer; there a server joins the list when a
	 * server working copy is saved and leaves it through IServer.delete.
	 */
	public static void addServer(IServer server) {
		if (servers.contains(server)) {
			for (IServerLifecycleListener l : listeners) {
				l.serverChanged(server);
			}
		} else {
			servers.add(server);
			for (IServerLifecycleListener l : listeners) {
				l.serverAdded(server);
			}
		}
	}

	public static void removeServer(IServer server) {
		if (servers.remove(server)) {
			for (IServerLifecycleListener l : new ArrayList<IServerLifecycleListener>(listeners)) {
				l.serverRemoved(server);
			}
		}
	}

	public static void addServerLifecycleListener(IServerLifecycleListener listener) {
		listeners.add(listener);
	}
}
