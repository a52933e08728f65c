/*
 * Runs when the Node.js facet is installed on a project and seeds the project with starter files
 * copied from bundled templates. If the project has no root package.json, it writes the
 * package.json template and then, when app.js is also absent, the app.js template, refreshing the
 * project afterwards. An existing package.json means neither file is written. The package.json
 * template stream is closed on every path, and the workspace root is refreshed at the end.
 */
package com.ibm.cftools.nodejs.core.internal.modules.actions;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public class InstallNodejsFacet implements IDelegate {

    public static final String PACAKGE_JSON_TEMPLATE_FILE = "resources/templates/package.json";
    public static final String DEFAULT_JAVASCRIPT_TEMPLATE_FILE = "resources/templates/app.js";

    /*
     * Make changes to the project after successfully installing the facet
     */
    public void execute(IProject project, IProjectFacetVersion projectFacetVersion, Object config, IProgressMonitor monitor) throws CoreException {
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "execute()", "execute() start. project=" + project + " fv=" + projectFacetVersion + " config=" + config + " monitor=" + monitor);
        }

        // Refresh the project before generating the files
        project.refreshLocal(IResource.DEPTH_ONE, monitor);

        // Create the package.json file if it does not exist
        Path path = new Path("/package.json");
        String fileName = "package.json";
        // The path and the file handle both name package.json at the project root; path drives the
        // existence check, while file is the handle that receives the contents.
        IFile file = project.getFile(fileName);
        
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "execute()", "package.json generation: fileName=" + fileName + " file=" + file);
        }
                       
        // Load contents
        InputStream contentStream = this.getClass().getClassLoader().getResourceAsStream(PACAKGE_JSON_TEMPLATE_FILE);
        
        // The template stream is opened before this check, so every branch must close it,
        // including the else branch taken when package.json already exists.
        if (!project.exists(path)) {
            try {
        		if (file.exists()) {
        			file.setContents(contentStream, true, true, null);
        		} else {
        			file.create(contentStream, true, null);
        		   }
                
        		/**
        		 * Now create the app.js file
        		 */
                 path = new Path("/app.js");
                 fileName = "app.js";
                 IFile file2 = project.getFile(fileName);
                 
                 if (Logger.INFO) {
                     Logger.println("/debug/info", this, "execute()", "app.js generation: fileName=" + fileName + " file2=" + file2);
                 }
                 
                 // app.js is only generated inside the package.json branch, so a project that
                 // already had package.json never gets an app.js from here.
                 if (!project.exists(path)) {
                     InputStream contentStream2 = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_JAVASCRIPT_TEMPLATE_FILE);
                     try {
                    	 if (file2.exists()) {
                    		 file2.setContents(contentStream2, true, true, null);
                    	 } else {
                    		 file2.create(contentStream2, true, null);
                    	 }
                         // The stream is closed right after writing and again in finally; any
                         // exception from the second close is swallowed by its empty catch.
                         contentStream2.close();
                     } catch (Exception e) {
                         // A failure writing app.js is logged but does not undo the package.json
                         // already written, and the later refresh still runs.
                         if (Logger.ERROR) {
                             Logger.println("/debug/error", this, "execute()", "Could not generate package.json file. Error=" + e);
                         }
                     } finally {
                         if (contentStream2 != null) {
                             try {
                                 contentStream2.close();
                             } catch (Exception anExc) {
                             }
                         }
                     }
                     
                     /**
                      * Refresh
                      */
                     project.refreshLocal(IResource.DEPTH_ONE, monitor);
                     
                 }
             } catch (Exception e) {
                 // Failures inside this block, including one from the nested refresh, are logged
                 // and swallowed, so file-generation errors do not make execute throw; only the
                 // refreshLocal calls outside the block can throw CoreException.
                 if (Logger.ERROR) {
                     Logger.println("/debug/error", this, "execute()", "Could not generate package.json file. Error=" + e);
                 }
             } finally {
                 if (contentStream != null) {
                     try {
                         contentStream.close();
                     } catch (Exception anExc) {
                     }
                 }
             }
             
             /**
              * Refresh
              */
          project.refreshLocal(IResource.DEPTH_ONE, monitor);        
        } else if (contentStream != null) {
            // With package.json present the template is not used, so its stream is closed here.
            try {
                contentStream.close();
            } catch (Exception anExc) {
            }
        }
        
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // The workspace-root refresh at depth one runs on every path, whether or not any files
        // were generated.
        workspace.getRoot().refreshLocal(IResource.DEPTH_ONE, monitor); 
             
        
    } // execute()

} // class
