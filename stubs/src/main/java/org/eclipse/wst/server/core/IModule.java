/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IModule extends IAdaptable {
	String getId();

	String getName();

	IModuleType getModuleType();

	IProject getProject();

	Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);
}
