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

import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.CFApplicationArchive;
import org.eclipse.cft.server.core.internal.ApplicationUrlLookupService;
import org.eclipse.cft.server.core.internal.CloudApplicationURL;
import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.application.ApplicationDelegate;
import org.eclipse.cft.server.core.internal.application.ZipArchive;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleResource;

public class PackageServerApplicationDelegate extends ApplicationDelegate {

	@Override
	public boolean requiresURL() {
		return true;
	}
	
	@Override
	public boolean providesApplicationArchive(IModule module) {
		return true;
	}
	
	@Override
	public CFApplicationArchive getApplicationArchive(IModule newModule, IServer cloudIServer, IModuleResource[] moduleResources, IProgressMonitor monitor)
			throws CoreException {
		CloudFoundryApplicationModule cfam = getCloudFoundryApplicationModule(newModule, cloudIServer);
		Object resource = null;
		String moduleName = cfam.getName();
		int length = moduleResources.length;
		for (int i=0; i<length; i++){
			resource = moduleResources[i].getAdapter(IFile.class);
			String locationOfSource = null;
			if (resource != null){
				// The file-location property holds the file system location, so that is what is compared.
				locationOfSource= ((IFile)resource).getLocation().toString();
			}else{
			 	// Backslashes become forward slashes so a file-system path compares equal to the
			 	// stored location.
			 	resource = moduleResources[i].getAdapter(File.class);
			 	if (resource != null){
			 		locationOfSource = ((File)resource).getPath().replace("\\", "/");
			 	}
			}
			String moduleResourceName = PackageServerUtils.getCFSuitableModuleName(moduleResources[i].getName());
				
			// The loop stops only when the resource name, in its CF-suitable form, matches the
			// module and its location equals the module's file-location property. Without such a
			// match, resource is null after the loop.
			if (moduleName.equals(moduleResourceName)){
				IModule localModule = cfam.getLocalModule();
				if (localModule  instanceof IModule2 && resource != null){
					String fileLocation = ((IModule2)localModule).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION);
					if (fileLocation != null){
						
						if (fileLocation.equals(locationOfSource)){
							break;
						}
					}
				}
			}
			resource = null;
		}

		if (resource != null){
			ZipFile zipFile = null;
			try {
				// For a workspace file the ZipFile opens its local file-system location.
				if (resource instanceof IFile){
					zipFile = new ZipFile(((IFile)resource).getLocation().toString());
				}else if (resource instanceof File){
					zipFile = new ZipFile(((File)resource).getPath());
				}
				return new ZipArchive(zipFile);
			} catch (IOException e) {
				if (Logger.INFO)
					Logger.println("/debug/info", this, "getApplicationArchive()", e.getLocalizedMessage());
				// An unreadable archive is logged and gives null, not an exception.
				return null;
			}
		}else{
			try {
				// Fall back to the local module's file location
				String path = cfam.getLocalModule().getId();
				
				// The module id is the path unless the module exposes the file-location property
				// through IModule2.
				if(cfam.getLocalModule() instanceof IModule2){
					path = ((IModule2)cfam.getLocalModule()).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION);
				}
				ZipFile zipFile = new ZipFile(path);
				return new ZipArchive(zipFile);
			} catch (IOException e) {
				if (Logger.INFO)
					Logger.println("/debug/info", this, "getApplicationArchive()", e.getLocalizedMessage());
			}
		}
		return null;
	}

	/**
	 * This validates that a URL is provided for the application
	 */
	@Override
	public IStatus validateDeploymentInfo(
			ApplicationDeploymentInfo deploymentInfo) {
		IStatus status = super.validateDeploymentInfo(deploymentInfo);
		// Fails when the base validation passes but the URI list is null or empty, since a URL is
		// required.
		if (status.isOK() && (deploymentInfo.getUris()==null || deploymentInfo.getUris().isEmpty())){
			status = CloudFoundryPlugin.getErrorStatus(Messages.E_ValidateDeploymentInfo);
		}
		return status;
	}

	@Override
	public ApplicationDeploymentInfo getDefaultApplicationDeploymentInfo(
			IModule appModule, IServer cloudServer, IProgressMonitor monitor)
			throws CoreException {
		ApplicationDeploymentInfo deploymentInfo = super.getDefaultApplicationDeploymentInfo(appModule, cloudServer, monitor);
		CloudFoundryServer cfServer = getCloudServer(cloudServer);
		String name = deploymentInfo.getDeploymentName();
		deploymentInfo.setDeploymentName(PackageServerUtils.getCFSuitableModuleName(name));
		List<String> urls = new ArrayList<String>();

		CloudApplicationURL url = null;

		if (deploymentInfo.getUris() == null || deploymentInfo.getUris().isEmpty()) {
			if (deploymentInfo.getDeploymentName() != null) {
				ApplicationUrlLookupService urlLookup = ApplicationUrlLookupService.getCurrentLookup(cfServer);
				
				if (urlLookup != null){
					urlLookup.refreshDomains(monitor);
					// The URL lookup uses the normalized deployment name, with any dots removed.
					name = deploymentInfo.getDeploymentName().replace(".", "");
					url = urlLookup.getDefaultApplicationURL(name);
					if (url != null) {
						urls.add(url.getUrl());
					}
					
				}
			}	
			// The list holds at most one default URL. It is empty when there is no lookup service
			// or no default URL. URIs the deployment info already has are kept.
			deploymentInfo.setUris(urls);
		}
		return deploymentInfo;
	}
	
}
