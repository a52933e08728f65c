/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/** A server type contributed to the serverTypes extension point (id, class, behaviourClass). */
public class ServerType implements IServerType {
	private final String id;
	private final IConfigurationElement element;

	public ServerType(String id, IConfigurationElement element) {
		this.id = id;
		this.element = element;
	}

	public String getId() {
		return id;
	}

	IConfigurationElement getElement() {
		return element;
	}

	/** A working copy of a new server of this type; saving it adds the server. */
	public IServerWorkingCopy createServer(String serverId, IFile file, IRuntime runtime, IProgressMonitor monitor) {
		Server server = new Server(serverId == null ? UUID.randomUUID().toString() : serverId, this, runtime);
		return server.createWorkingCopy();
	}

	public String toString() {
		return id;
	}
}
