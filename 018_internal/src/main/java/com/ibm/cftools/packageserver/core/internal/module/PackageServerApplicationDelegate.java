package com.ibm.cftools.packageserver.core.internal.module;

import com.ibm.cftools.packageserver.core.internal.Messages;
import com.ibm.cftools.packageserver.core.internal.PackageServerConstants;
import com.ibm.cftools.packageserver.core.internal.util.Logger;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.cloudfoundry.client.lib.archive.ApplicationArchive;
import org.cloudfoundry.client.lib.archive.ZipApplicationArchive;
import org.eclipse.cft.server.core.AbstractApplicationDelegate;
import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.internal.ApplicationUrlLookupService;
import org.eclipse.cft.server.core.internal.CloudApplicationURL;
import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.model.IModuleResource;

/**
 * 
 * Application delegate for mapping local projects to their deployment info and
 * application archive, used when publishing a module to Cloud Foundry.
 *
 */
public class PackageServerApplicationDelegate extends AbstractApplicationDelegate {

	/**
	 * @return true always.
	 */
	public boolean requiresURL() {
		return true;
	}

	/**
	 * @return true always.
	 */
	public boolean providesApplicationArchive(IModule cloudModule) {
		return true;
	}

	@Override
	/**
	 * Returns an archive of the zip file found among the module resources if there is one.
	 * Otherwise, the method returns an archive of the zip file at the local module's file location.
	 */
	public ApplicationArchive getApplicationArchive(CloudFoundryApplicationModule module,
			CloudFoundryServer cloudServer, IModuleResource[] resources, IProgressMonitor monitor)
			throws CoreException {
		
		// The loop breaks only when both the CF-suitable resource name equals the module name and
		// the resource location equals the module's file-location property.
		Object resource = null;
		String moduleName = module.getName();

		int length = resources.length;
		for (int i = 0; i < length; i++) {
			// for IFile
			resource = resources[i].getAdapter(IFile.class);
			String locationOfResource = null;
			if (resource != null) {
				// Workspace files are compared by workspace full path. External files are compared
				// by OS path with backslashes turned to forward slashes, e.g. "C:\a\s.zip" becomes
				// "C:/a/s.zip".
				locationOfResource = ((IFile)resource).getFullPath().toString();
			}
			else {
				//for files in external location other than workspace
				resource = resources[i].getAdapter(File.class);
				if (resource != null) {
					locationOfResource = ((File)resource).getPath().replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			
			// Stop at the resource whose location matches the module's file location
			if (moduleName.equals(PackageServerUtils.getCFSuitableModuleName(resources[i].getName()))) {
				IModule appModule = module.getLocalModule();
				if (appModule instanceof IModule2 && resource != null) {
					String locationOfModule = ((IModule2) appModule).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION);
					if (locationOfModule != null && locationOfModule.equals(locationOfResource)) {
						break;
					}
				}
			}
			// Without a match no resource is kept, so the module's file location is used below.
			resource = null;
		}
		// A workspace file is opened through its file system location, since its full path is
		// relative to the workspace.
		if (resource != null) {
			ZipFile packageServerFile = null;
			try {
				if (resource instanceof IFile) {
					packageServerFile = new ZipFile(((IFile) resource).getLocation().toString());
				} else if (resource instanceof File) {
					packageServerFile = new ZipFile(((File) resource).getPath());
				}

				return new ZipApplicationArchive(packageServerFile);
			} catch (IOException ioe) {
				if (Logger.INFO) {
					Logger.println("/debug/info", this, "getApplicationArchive()", //$NON-NLS-1$ //$NON-NLS-2$
							ioe.getLocalizedMessage());
				}
				return null;
			}
		}
		
		// No matching resource: use the local module's file location
		try {
			// The module id is used as the path only when the module does not implement IModule2.
			// Otherwise the file-location property is used.
			String pathToFile = module.getLocalModule().getId();
			if (module.getLocalModule() instanceof IModule2) {
				pathToFile = ((IModule2)module.getLocalModule()).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION);
			}
			ZipFile packageServerFile = new ZipFile(pathToFile);
			return new ZipApplicationArchive(packageServerFile);
		} catch (IOException ioe) {
			if (Logger.INFO) {
				Logger.println("/debug/info", this, "getApplicationArchive()", //$NON-NLS-1$ //$NON-NLS-2$
						ioe.getLocalizedMessage());
			}
			return null;
		}
	}

	@Override
	public IStatus validateDeploymentInfo(ApplicationDeploymentInfo info) {

		IStatus bes = super.validateDeploymentInfo(info);

		// URLs are required because requiresURL returns true, so an otherwise valid info with no
		// URIs is rejected.
		if (bes.isOK() && (info.getUris() == null || info.getUris().isEmpty())) {
			bes = CloudFoundryPlugin.getErrorStatus(Messages.E_ValidateDeploymentInfo);
		}

		return bes;
	}

	@Override
	public ApplicationDeploymentInfo resolveApplicationDeploymentInfo(CloudFoundryApplicationModule module,
			CloudFoundryServer cloudServer) {
		return super.resolveApplicationDeploymentInfo(module, cloudServer);
	}

	/**
	 * Returns default deployment info for this module. This will be called only
	 * when the default info needs to be computed. If the existing default
	 * application is valid, this method is not called.
	 */
	@Override
	public ApplicationDeploymentInfo getDefaultApplicationDeploymentInfo(CloudFoundryApplicationModule appModule,
			CloudFoundryServer cloudServer, IProgressMonitor monitor) throws CoreException {

		ApplicationDeploymentInfo info = super.getDefaultApplicationDeploymentInfo(appModule, cloudServer, monitor);

		String name = info.getDeploymentName();
		// The deployment name is converted with getCFSuitableModuleName before it is used to look
		// up the default URL.
		info.setDeploymentName(PackageServerUtils.getCFSuitableModuleName(name));

		List<String> urls = new ArrayList<String>();

		CloudApplicationURL applicationUrl = null;

		// A default URL is looked up only when the base info has no URIs and a deployment name
		// exists.
		if ((info.getUris() == null || info.getUris().isEmpty()) && info.getDeploymentName() != null) {
			ApplicationUrlLookupService urlProvider = ApplicationUrlLookupService.getCurrentLookup(cloudServer);
			if (urlProvider != null) {
				urlProvider.refreshDomains(monitor);
				applicationUrl = urlProvider.getDefaultApplicationURL(info.getDeploymentName());

				if (applicationUrl != null) {
					urls.add(applicationUrl.getUrl());
				}
			}
		}

		// This list always replaces the URIs. It is empty when the lookup service or default URL
		// is unavailable.
		info.setUris(urls);
		return info;
	}

}
