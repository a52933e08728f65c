package com.ibm.cftools.nodejs.core.internal.modules;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ModuleArtifactDelegate;

/**
 * This contains the file that is to be run on the node.js server
 */
public class NodejsModuleArtifactDelegate extends ModuleArtifactDelegate {

    /**
     * Path relative to the project root, such as "lib/main.js", or the full workspace path when
     * the prefix was not removed.
     */
    private String runOnServerFile;

    /**
     * Constructor, which also sets the file name that is to be run on the server
     * 
     * @param module
     * @param runOnServerFile
     */
    public NodejsModuleArtifactDelegate(IModule module, String runOnServerFile) {
        super(module);
        this.runOnServerFile = runOnServerFile;
    }

    public String getName() {
        // The module's name, not the file's.
        return getModule().getName();
    }

    /**
     * Returns the file to run in the server
     */
    public String getRunOnServerFile() {
        return runOnServerFile;
    }

}
