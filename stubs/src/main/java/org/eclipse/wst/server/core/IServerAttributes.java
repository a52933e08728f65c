/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IServerAttributes extends IAdaptable {
	String getId();

	String getName();

	IServerType getServerType();

	IRuntime getRuntime();

	IModule[] getModules();

	String getAttribute(String name, String defaultValue);

	boolean getAttribute(String name, boolean defaultValue);

	Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);
}
