/* Stand-in for the WebSphere Liberty tools core (com.ibm.ws.st.core), a host part: only what the project reaches. */
package com.ibm.ws.st.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * A Liberty runtime at a wlp folder. Its workspace project is the runtime's usr folder, so it holds
 * servers/&lt;name&gt;/server.xml.
 */
public class WebSphereRuntime extends RuntimeDelegate {
	public IProject getProject() throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(getRuntime().getName());
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(project.getName());
			description.setLocation(getRuntime().getLocation().append("usr"));
			project.create(description, null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		return project;
	}
}
