package com.ibm.cftools.nodejs.core.internal.modules;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IModuleType;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.model.ModuleArtifactAdapterDelegate;

/**
 * This is linked to the module created in NodejsModuleFactory.
 * 
 * Needed to support either projects, or a file. For example,
 * 
 * 1. Right Click on the project in the ProjectExplorer View - Publish to Selected Targets then IModuleArtifact.getModule() is needed to get the module 2. Right Click on the file in the
 * ProjectExplorer View - Run as... - xxx Application on Server" then IModuleArtifact.getModuleArtifact()
 */
public class NodejsModuleArtifactAdapter extends ModuleArtifactAdapterDelegate {

    /**
     * File extensions that can be run on the server
     */
    protected static HashSet<String> supportedFileTypes = null;
    protected final static String EXTENSION_SUPPORTED_FILE_TYPES = "supportedFileTypes";
    protected final static String EXTENSION_SUPPORTED_FILE_TYPES_ATTRIBUTE = "fileType";

    /**
     * Default constructor
     */
    public NodejsModuleArtifactAdapter() {
        // The set is static but rebuilt by each constructor, so every instance shares the contents
        // set by the last one created.
        supportedFileTypes = new HashSet<String>();
        
        // Standard supported file types
        supportedFileTypes.add("js");
        // Extensions are stored without the dot and matched case-sensitively, so "JS" does not
        // match.
        supportedFileTypes.add("njs");
                
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.wst.server.core.model.ModuleArtifactAdapterDelegate#getModuleArtifact(java.lang.Object)
     * 
     * This is so the server tooling can get the selected project or file, and the associated modules. This is required so the project/file can be published or run on the server.
     */
    public IModuleArtifact getModuleArtifact(Object obj) {
        // For a project selection, only a module of the Node.js type counts. Otherwise the result
        // is null.
        if (obj instanceof IProject) {
            IProject project = (IProject) obj;
            IModule[] mArray = ServerUtil.getModules(project);
            for (int j = 0; j < mArray.length; j++) {
                IModule m = mArray[j];
                if (m != null) {
                    IModuleType moduleType = m.getModuleType();
                    if (moduleType != null) {
                        // Must match the module type id used in NodejsModuleFactory.createModules.
                        if (moduleType.getId().equals("com.ibm.cftools.nodejs.module")) {
                            return new NodejsModuleArtifactImpl(mArray[j]);
                        }
                    }
                }
            }
            return null;
        } // if
        else if (obj instanceof IFile) {
        	
            if (Logger.INFO) {
                Logger.println("/debug/info", this, "getModuleArtifact()", "obj=" + obj); //$NON-NLS-1$ //$NON-NLS-2$
            }

            /**
             * ModuleArtefactDelegate stops at the project name remove this from the server given name
             */
            IFile file = (IFile) obj;

            // Just return if file is not our supported type
            if (file != null) {
				String fileExt = file.getFileExtension();
				// A file with no extension gives null, which the set never contains, so such files
				// return null.
				if (this.supportedFileTypes.contains(fileExt)) {
					
		            if (Logger.INFO) {
		                Logger.println("/debug/info", this, "getModuleArtifact()", "file extension=" + fileExt); //$NON-NLS-1$ //$NON-NLS-2$
		            }
		            
		            /**
		             * Get the module for the project and return the implementation class that will do the work of getRunOnServerFile()
		             */
					IProject proj = file.getProject();
					IModule module = ServerUtil.getModule(proj);
					if (module != null) {
						IPath path = file.getFullPath();
						String fileWithoutProjectName = path.toString();
						// Both paths use forward slashes so the prefix comparison below is
						// reliable.
						fileWithoutProjectName = fileWithoutProjectName.replace('\\', '/');
						String projectFullPath = proj.getFullPath()
								.toString();
						projectFullPath = projectFullPath.replace('\\', '/');
						if (Logger.INFO) {
							Logger.println(
									"/debug/info",
									this,
									"getModuleArtifact()",
									"fileWithoutProjectName="
											+ fileWithoutProjectName
											+ " projectFullPath="
											+ projectFullPath);
						}
						// The trailing slash keeps a leading slash out of the result and stops
						// "/app" matching "/app2/x.js". Example: "/app/lib/main.js" minus "/app/"
						// gives "lib/main.js".
						if (!projectFullPath.endsWith("/")) {
							projectFullPath = projectFullPath + "/";
						}
						// If the prefix does not match, the full workspace path is passed on
						// unchanged.
						if (fileWithoutProjectName.startsWith(projectFullPath)) {
							fileWithoutProjectName = fileWithoutProjectName
									.substring(projectFullPath.length(),
											fileWithoutProjectName.length());

							if (Logger.INFO) {
								Logger.println(
										"/debug/info",
										this,
										"getModuleArtifact()",
										"After removing project name from file - fileWithoutProjectName="
												+ fileWithoutProjectName);
							}
						}
						return new NodejsModuleArtifactDelegate(module,
								fileWithoutProjectName);
					}
					// Reached only when the project has no module, so the artifact below wraps
					// null.
					if (Logger.INFO) {
						Logger.println("/debug/info", this,
								"getModuleArtifact()", "Return " + module); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return new NodejsModuleArtifactImpl(module);
				}
            }
            return null;
        } // else if
        else {
            if (Logger.INFO) {
                Logger.println("/debug/info", this, "getModuleArtifact()", "Return null"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return null;
        }

    }

}
