/*
 * Module delegate for a Liberty server module. It finds the server from the module's project and
 * name, and exposes that server's deployed modules as children. It also builds the module's
 * resources from the runtime project. members walks each visible top-level folder except shared,
 * takes the first child folder named after the server, and returns it with its whole subtree as a
 * ModuleFolder.
 */
package com.ibm.cftools.packageserver.core.internal.liberty;

import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.util.ModuleFolder;
import org.eclipse.wst.server.core.util.ProjectModule;

public class LibertyServerModuleDelegate extends ProjectModule {
	
	/**
	 * Validation always succeeds, so no server-side checks apply to these modules.
	 */
	@Override
	public IStatus validate() {
		// Unnecessary to validate it with the server validator.
		return Status.OK_STATUS;
	}

    @Override
    public IModule[] getChildModules() {
        IServer server = getServer();
        if (server != null) {
            return server.getModules();
        }
        // With no resolvable server, an empty array is returned rather than null.
        return new IModule[0];
    }
    
	public boolean isServerStopped()
	{
		IServer server = getServer();
		if (server != null) {
			return server.getServerState() == IServer.STATE_STOPPED;
		}
		// An unresolved server counts as not stopped.
		return false;
	}
	
	private IServer getServer() {
        IModule module = getModule();
        if (module != null) {
            IProject project = module.getProject();
            if (project != null) {
                return PackageServerUtils.getLibertyServer(project, module.getName());
            }
        }
        return null;
    }
	
	@Override
    public IModuleResource[] members() throws CoreException {
		// Stays null when the module, its project or its server cannot be resolved, so callers can
		// receive null here instead of an empty array.
		IModuleResource[] mr = null;
		
        IModule module = getModule();
        if (module != null) {
            IProject project = module.getProject();
            if (project != null) {
                IServer server = PackageServerUtils.getLibertyServer(project, module.getName());
                if (server != null) {
                	// The server's folder is shown in the package, so get the server name to match it.
                	String serverName = PackageServerUtils.getWebSphereServerName(server);
                	
                	// On a project that does not exist or is not open, this throws a
                	// CoreException, which propagates out of members.
                	IResource[] resources = project.members();
                	if (resources != null) {
                		int size = resources.length;
                		List<IModuleResource> list = new ArrayList<IModuleResource>(size);
                		for (int i=0; i < size; i++) {
                			IResource resource = resources[i];
                			if (resource != null) {
                				boolean isExistImage = resource.exists();
                				if (isExistImage && resource instanceof IContainer) {
                					IContainer container = (IContainer) resource;
                					String containerName = container.getName();
                					// Hidden folders starting with a dot and the shared folder are
                					// skipped; for example, with folders .settings, shared and
                					// servers, only servers is searched.
                					if (!containerName.startsWith(".") && !containerName.equals("shared")) { //$NON-NLS-1$//$NON-NLS-2$
                						
                						// Look for the folder named after the server.
                						IResource[] members = container.members();
                						for (int j=0; j < members.length; j++) {
                							IResource memberResource = members[j];
                							String memberName = memberResource.getName();
                							if (memberResource instanceof IContainer && !containerName.startsWith(".")) { //$NON-NLS-1$
                								if (memberName.equals(serverName)) {
                									
                									// The parent container's full workspace path is
                									// passed as this folder's path, and its contents are
                									// gathered recursively from the server folder
                									// itself.
                									ModuleFolder mf = new ModuleFolder((IContainer)memberResource, memberName, container.getFullPath());
                									mf.setMembers(getModuleResources(memberResource.getFullPath(), (IContainer) memberResource));
                									list.add(mf);
                									// Only the first match in each top-level folder is
                									// taken, but several top-level folders can each add
                									// one.
                									break;
                								}
                							
                							}
                						}
                					}
                				}
                			}
                		}
                		
                		// Convert the list to the array.
                		mr = new IModuleResource[list.size()];
                		list.toArray(mr);
                		
                	} else {
                		mr = new IModuleResource[0];
                	}
                	
                	
                }
            }
        }		
		return mr;
	}
}
