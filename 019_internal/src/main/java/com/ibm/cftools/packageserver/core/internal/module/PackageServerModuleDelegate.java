/*
 * Module delegate that lists a packaged-server module's deployable resources. When the module is
 * tied to a project, members walks the whole project and returns every valid package-server zip as
 * a module file. When there is no project, it builds at most one module file from the
 * file-location property stored on the module. It reports no child modules and no module path.
 */
package com.ibm.cftools.packageserver.core.internal.module;

import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.util.ModuleFile;
import org.eclipse.wst.server.core.util.ProjectModule;

public class PackageServerModuleDelegate extends ProjectModule {

	public PackageServerModuleDelegate() {
		super();
	}

	public PackageServerModuleDelegate(IProject project) {
		super(project);
	}
      
	@Override
	public IStatus validate() {
		return super.validate();
	}

	@Override
    public IModule[] getChildModules() {
    	return null;
     }
    
    /**
     * The result array is built fresh on each call from a list, so its length equals the number of
     * files found.
     */
    public IModuleResource[] members() throws CoreException {
        IProject project = getProject();
        if (project != null) {
	        List<IModuleResource> list = new ArrayList<IModuleResource>();
			// Recurses through all folders and keeps only files that open as a zip with a servers
			// folder containing server.xml and no bin folder.
			PackageServerUtils.getAllModuleResources(list, project);
	        IModuleResource[] moduleResources = new IModuleResource[list.size()];
	        list.toArray(moduleResources);
	        return moduleResources;
        } else {
        	IModule module = getModule();
        	// Without a project the only source is the file-location property, so the list holds
        	// at most one entry; a module that is not an IModule2 yields an empty array.
        	List<IModuleResource> list = new ArrayList<IModuleResource>(1);
			if (module instanceof IModule2) {
				String fileLocation = ((IModule2)module).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION);
				File file = new File(fileLocation);
				// The module's name becomes the resource name, and the stored absolute path serves
				// as its path.
				list.add(new ModuleFile(file, module.getName(), new Path(fileLocation)));				
			}

			IModuleResource[] moduleResources = new IModuleResource[list.size()];
			list.toArray(moduleResources);
			return moduleResources;
       }
    }

    public String getName() {
        return getProject().getName();
    }
    
	public String getPath(IModule m) {
		return null;
	}
}
