/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRuntime extends IAdaptable {
	String getId();

	String getName();

	IPath getLocation();

	IRuntimeType getRuntimeType();

	Object loadAdapter(Class<?> adapter, IProgressMonitor monitor);
}
