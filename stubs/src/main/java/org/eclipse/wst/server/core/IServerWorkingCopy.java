/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IServerWorkingCopy extends IServerAttributes {
	void setAttribute(String name, String value);

	void setAttribute(String name, boolean value);

	void setName(String name);

	void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException;

	IServer save(boolean force, IProgressMonitor monitor) throws CoreException;
}
