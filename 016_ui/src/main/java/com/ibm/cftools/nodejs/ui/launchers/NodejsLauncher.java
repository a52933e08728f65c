package com.ibm.cftools.nodejs.ui.launchers;

import com.ibm.cftools.nodejs.core.internal.modules.NodejsApplicationDelegate;
import com.ibm.cftools.nodejs.core.internal.modules.NodejsModuleArtifactDelegate;
import com.ibm.cftools.nodejs.core.internal.modules.NodejsModuleArtifactImpl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.LaunchableAdapterDelegate;

/**
 * Adapts a selected Node.js module to a launchable object
 */
public class NodejsLauncher extends LaunchableAdapterDelegate {

    public NodejsLauncher() {
        super();
    }

    @Override
    public Object getLaunchable(IServer server, IModuleArtifact moduleArtifact) throws CoreException {
        // The configured filename goes through a static call, so it is held per application
        // delegate class and not per launched module.
        if (moduleArtifact instanceof NodejsModuleArtifactDelegate) {
            // Get the custom configured file for this module (if any)
            String runOnServerFile = ((NodejsModuleArtifactDelegate)moduleArtifact).getRunOnServerFile();
            // Save the configured filename for future use
            NodejsApplicationDelegate.setRunOnServerFile(runOnServerFile);
            return new NodejsLaunchable(moduleArtifact);
        }

        // These artifacts launch without changing the stored run-on-server filename.
        if (moduleArtifact instanceof NodejsModuleArtifactImpl)
            return new NodejsLaunchable(moduleArtifact);
        
        // Returning null tells the server framework that this adapter cannot launch the artifact.
        return null;
    }

}
