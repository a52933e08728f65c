/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

public interface IModuleResourceDelta {
	int NO_CHANGE = 0, ADDED = 1, CHANGED = 2, REMOVED = 3;

	IModuleResource getModuleResource();

	int getKind();

	IModuleResourceDelta[] getAffectedChildren();
}
