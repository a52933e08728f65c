package com.ibm.cftools.nodejs.ui.launchers;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;

public class NodejsLaunchable {
    
    /**
     * The artifact is set once and never changes.
     */
    private final IModuleArtifact moduleArtifact;

    /**
     * Constructor provides the module artifact of a Node.js resource.
     * @param moduleArtifact Node.js module artifact.
     */
    public NodejsLaunchable(IModuleArtifact moduleArtifact) {
        this.moduleArtifact = moduleArtifact;
    }
    
    /**
     * Delegate call to module artifact to get the module of the artifact.
     * @return Module associated with the launchable.
     */
    public IModule getModule() {
        // The artifact is expected to be non-null, because it is dereferenced directly.
        return moduleArtifact.getModule();
    }
    
    public IModuleArtifact getModuleArtifact() {
        return moduleArtifact;
    }
}
