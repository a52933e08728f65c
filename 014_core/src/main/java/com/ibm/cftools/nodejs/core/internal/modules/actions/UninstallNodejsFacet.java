/*
 * Facet uninstall hook for the Node.js facet that only writes an info trace line with its
 * arguments; the project's files, including any generated package.json and app.js, stay in place.
 */
package com.ibm.cftools.nodejs.core.internal.modules.actions;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public class UninstallNodejsFacet implements IDelegate {

    
    /**
     * Nothing is changed in the project when the facet is uninstalled
     */
    public void execute(IProject project, IProjectFacetVersion projectFacetVersion, Object config, IProgressMonitor monitor)
            throws CoreException {
        // No other work follows this trace, so removing the facet never throws from here despite
        // the declared CoreException.
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "execute()", "execute() start. project=" + project + " fv="
                    + projectFacetVersion + " config=" + config + " monitor=" + monitor);
        }
       
    } // execute
    
    
} // class
