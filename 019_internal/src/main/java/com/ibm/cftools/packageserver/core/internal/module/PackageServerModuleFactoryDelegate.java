/*
 * Module factory delegate that creates package-server modules on demand from zip files in a
 * project rather than through the per-project module listing. getPackagedServers scans the project
 * for valid package-server zips. It creates one module per zip, using the cleaned file name as
 * both id and name, and records the file's location so that callers can match a module back to its
 * file. getModuleDelegate pairs any module with a delegate bound to the module's project.
 */
package com.ibm.cftools.packageserver.core.internal.module;

import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;
import com.ibm.cftools.packageserver.core.internal.util.Logger;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.util.ProjectModuleFactoryDelegate;

public class PackageServerModuleFactoryDelegate extends ProjectModuleFactoryDelegate {
	public ModuleDelegate getModuleDelegate(IModule module) {
		return new PackageServerModuleDelegate(module.getProject());
	}

    /**
     * Returns one module per valid zip, in scan order, or null if the project scan throws a
     * CoreException.
     */
    public IModule[] getPackagedServers(IProject project) {
        try {
        	List<IFile> fileList = new ArrayList<IFile>();
        	PackageServerUtils.getAllPackageZipFilesInProject(fileList, project);
        	
        	List<IModule> list = new ArrayList<IModule>();
        	
    		for (IFile file:fileList) {
    			String fileModuleName = PackageServerUtils.getCFSuitableModuleName(file.getName()); 

    			Map<String,String> properties = new HashMap<String,String>();
    			// The absolute file location is what ModuleArtifactAdapter and the delegate's
    			// members use to tie a module back to its zip.
    			properties.put(PackageServerConstants.PROPERTY_FILE_LOCATION, file.getLocation().toString());
    			properties.put(PackageServerConstants.PROPERTY_MODULE_NO_FACET, "true");
    			// Id and name are both the cleaned file name, so "server (1).zip" becomes module
    			// "server-1" with the archive type and version "1.0".
    			IModule module = createModule(fileModuleName,fileModuleName,PackageServerConstants.ID_PACKAGE_SERVER_ARCHIVE,"1.0",project,properties);
    			list.add(module);
            }
                        
            return list.toArray(new IModule[list.size()]);
        } catch (CoreException e) {
            if (Logger.INFO)
            	Logger.println("/debug/info", this, "getModules(IProject)", e.getLocalizedMessage());
        }
        return null;
    }
    
    /**
     * Returns no modules for any project, so package-server modules exist only through
     * getPackagedServers.
     */
    public IModule[] getModules(IProject project) {
    	return null;
    }
}
