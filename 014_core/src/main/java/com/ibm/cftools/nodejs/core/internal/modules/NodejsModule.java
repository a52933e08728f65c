/*
 * Server module delegate for one workspace project; it writes an info trace line when constructed
 * and always reports an empty child-module array, so the project has no nested modules.
 */
package com.ibm.cftools.nodejs.core.internal.modules;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.util.ProjectModule;

public class NodejsModule extends ProjectModule {

    public NodejsModule(IProject project) {
        super(project);
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "NodejsModule()", "Constructor start"); //$NON-NLS-1$
        }

    }

    /**
     * Project with no children modules
     */
    public IModule[] getChildModules() {
        return new IModule[0];
    }

}
