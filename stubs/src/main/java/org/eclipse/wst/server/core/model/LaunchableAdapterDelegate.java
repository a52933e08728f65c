/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;

public abstract class LaunchableAdapterDelegate {
	public abstract Object getLaunchable(IServer server, IModuleArtifact moduleArtifact) throws CoreException;
}
