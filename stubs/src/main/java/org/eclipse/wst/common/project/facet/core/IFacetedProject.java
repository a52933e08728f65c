/* Stand-in for the Web Tools project facets (org.eclipse.wst.common.project.facet.core): facets contributed to its "facets" extension point, installed per project. */
package org.eclipse.wst.common.project.facet.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFacetedProject {
	IProject getProject();

	boolean hasProjectFacet(IProjectFacetVersion fv);

	void installProjectFacet(IProjectFacetVersion fv, Object config, IProgressMonitor monitor) throws CoreException;

	void uninstallProjectFacet(IProjectFacetVersion fv, Object config, IProgressMonitor monitor) throws CoreException;
}
