/*
 * Minimal module artifact that stores the server module it was constructed with and hands it back
 * unchanged from getModule.
 */
package com.ibm.cftools.nodejs.core.internal.modules;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;

public class NodejsModuleArtifactImpl implements IModuleArtifact {

    private IModule module;

    /**
     * Constructor
     */
    public NodejsModuleArtifactImpl(IModule module) {
        this.module = module;
    }

    public IModule getModule() {
        return module;
    }
}
