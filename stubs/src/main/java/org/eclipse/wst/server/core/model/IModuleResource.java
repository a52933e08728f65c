/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface IModuleResource extends IAdaptable {
	String getName();

	IPath getModuleRelativePath();
}
