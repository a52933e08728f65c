/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

public interface IServerLifecycleListener {
	void serverAdded(IServer server);

	void serverChanged(IServer server);

	void serverRemoved(IServer server);
}
