/* Stand-in for the Web Tools project facets (org.eclipse.wst.common.project.facet.core): facets contributed to its "facets" extension point, installed per project. */
package org.eclipse.wst.common.project.facet.core;

public interface IProjectFacetVersion {
	IProjectFacet getProjectFacet();

	String getVersionString();
}
