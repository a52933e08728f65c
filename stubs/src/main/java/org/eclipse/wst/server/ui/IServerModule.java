/* Stand-in for the Web Tools server UI (org.eclipse.wst.server.ui): a module of a server, as selected in the Servers view. */
package org.eclipse.wst.server.ui;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public interface IServerModule {
	IServer getServer();

	IModule[] getModule();
}
