/* Stand-in for the Web Tools project facets (org.eclipse.wst.common.project.facet.core): facets contributed to its "facets" extension point, installed per project. */
package org.eclipse.wst.common.project.facet.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Facets are read from the "facets" extension point: a projectFacet element (id) with version
 * elements (version, default) holding install and uninstall delegates (class). The installed
 * facets of a project are kept in a persistent property of the project.
 */
public final class ProjectFacetsManager {
	static final String POINT = "org.eclipse.wst.common.project.facet.core";
	static final QualifiedName INSTALLED = new QualifiedName(POINT, "installed");

	private ProjectFacetsManager() {
	}

	public static IFacetedProject create(IProject project) throws CoreException {
		// This stub treats every accessible project as faceted, while the real
		// ProjectFacetsManager.create(IProject) returns null for a project that is not faceted, so
		// callers never see that null here.
		return project.isAccessible() ? new FacetedProject(project) : null;
	}

	public static IProjectFacet getProjectFacet(String id) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT, "facets")) {
			if ("projectFacet".equals(element.getName()) && id.equals(element.getAttribute("id"))) {
				return new Facet(element);
			}
		}
		throw new IllegalArgumentException("Project facet " + id + " is not defined.");
	}

	static class Facet implements IProjectFacet {
		final IConfigurationElement element;

		Facet(IConfigurationElement element) {
			this.element = element;
		}

		public String getId() {
			return element.getAttribute("id");
		}

		public IProjectFacetVersion getVersion(String version) {
			for (IConfigurationElement v : element.getChildren("version")) {
				if (version.equals(v.getAttribute("version"))) {
					return new FacetVersion(this, v);
				}
			}
			throw new IllegalArgumentException("Version " + version + " of " + getId() + " is not defined.");
		}

		public IProjectFacetVersion getDefaultVersion() {
			IConfigurationElement[] versions = element.getChildren("version");
			for (IConfigurationElement v : versions) {
				if (Boolean.parseBoolean(v.getAttribute("default"))) {
					return new FacetVersion(this, v);
				}
			}
			return new FacetVersion(this, versions[versions.length - 1]);
		}
	}

	static class FacetVersion implements IProjectFacetVersion {
		final Facet facet;
		final IConfigurationElement element;

		FacetVersion(Facet facet, IConfigurationElement element) {
			this.facet = facet;
			this.element = element;
		}

		public IProjectFacet getProjectFacet() {
			return facet;
		}

		public String getVersionString() {
			return element.getAttribute("version");
		}

		String key() {
			return facet.getId() + ":" + getVersionString();
		}

		void run(String action, IProject project, Object config, IProgressMonitor monitor) throws CoreException {
			for (IConfigurationElement child : element.getChildren(action)) {
				((IDelegate) child.createExecutableExtension("class")).execute(project, this, config, monitor);
			}
		}
	}

	static class FacetedProject implements IFacetedProject {
		private final IProject project;

		FacetedProject(IProject project) {
			this.project = project;
		}

		public IProject getProject() {
			return project;
		}

		private List<String> installed() throws CoreException {
			// The real facets framework records installed facets in the project's facet settings
			// file under .settings, not in a persistent project property as this stub does.
			String value = project.getPersistentProperty(INSTALLED);
			return value == null || value.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split(",")));
		}

		public boolean hasProjectFacet(IProjectFacetVersion fv) {
			try {
				return installed().contains(((FacetVersion) fv).key());
			} catch (CoreException e) {
				return false;
			}
		}

		public void installProjectFacet(IProjectFacetVersion fv, Object config, IProgressMonitor monitor) throws CoreException {
			List<String> list = installed();
			list.add(((FacetVersion) fv).key());
			project.setPersistentProperty(INSTALLED, String.join(",", list));
			((FacetVersion) fv).run("install", project, config, monitor);
		}

		public void uninstallProjectFacet(IProjectFacetVersion fv, Object config, IProgressMonitor monitor) throws CoreException {
			List<String> list = installed();
			list.remove(((FacetVersion) fv).key());
			project.setPersistentProperty(INSTALLED, String.join(",", list));
			((FacetVersion) fv).run("uninstall", project, config, monitor);
		}
	}
}
