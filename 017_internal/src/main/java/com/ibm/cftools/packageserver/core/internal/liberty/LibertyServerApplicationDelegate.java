/*
 * Builds the Cloud Foundry application archive for a Liberty server and makes every deployment
 * carry a URL. getApplicationArchive finds the workspace server whose name equals the module name
 * and publishes it, turning loose configuration off for the duration if it is on. It then runs a
 * package-server command that writes a zip into the Cloud server's temp directory and wraps that
 * zip as a ZipArchive. getDefaultApplicationDeploymentInfo fills in a default URL when none is
 * set, and validateDeploymentInfo rejects a deployment that has no URL.
 */
package com.ibm.cftools.packageserver.core.internal.liberty;

import com.ibm.cftools.packageserver.core.internal.Messages;
import com.ibm.cftools.packageserver.core.internal.command.CommandScript;
import com.ibm.cftools.packageserver.core.internal.command.PackageServerCommand;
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
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.application.ApplicationDelegate;
import org.eclipse.cft.server.core.internal.application.ZipArchive;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResource;

public class LibertyServerApplicationDelegate extends ApplicationDelegate {
	
	/**
	 * WAS Liberty server property for loose configuration. When this property
	 * is set to true, the server is setup to run from the loose configuration
	 * located in the runtime. When set to false, the server runs with packaged
	 * server.
	 */
	public static final String PROP_LOOSE_CONFIG = "looseConfig";
	
	boolean zipCreated = false;
	
	@Override
	public boolean requiresURL() {
		return true;
	}
	
	@Override
	public boolean providesApplicationArchive(IModule module){
		// Claims every module, whatever its type, so archives for all modules come from
		// getApplicationArchive.
		return true;
	}
	
	@Override
	public CFApplicationArchive getApplicationArchive (IModule newModule, IServer cloudIServer, IModuleResource[] moduleResources, IProgressMonitor progressMonitor) throws CoreException{
		SubMonitor monitor = SubMonitor.convert(progressMonitor);
		// Progress budget of 100: 10 after clearing the old zip and up to 30 for save and publish.
		// Then setWorkRemaining(60) gives 25 to the command and 5 to opening the zip, leaving 30
		// for the 5 + 25 restore children in the finally block.
		monitor.beginTask(Messages.packageServerTask, 100);
		try{
		    String moduleName = newModule.getName();
		    CloudFoundryServer cloudServer = getCloudServer(cloudIServer);
		    IServer server = cloudServer.getServer();
		    // Get the temporary location
		    IPath tempFolder = ((Server) server).getTempDirectory(true);
			
			//Create file to hold the archive
			IPath filename = tempFolder.append(PackageServerUtils.getCFSuitableModuleName(moduleName) + ".zip");
			File zipFile = filename.toFile();
			
			// Delete a file if one already exists
			ZipArchive zip = null;

			// Removes a zip left by an earlier run so the command writes a fresh one; a thrown
			// failure is only logged.
			if (zipFile.exists() ) {
				try {
					zipFile.delete();
				} catch (Exception e) {
					if (Logger.INFO)
						Logger.println("/debug/info", this, "getApplicationArchive()", "Delete existing zip failed: " + filename.toString());
				}
			}
			// Cancellation returns null rather than throwing, here and at each later check.
			if (monitor.isCanceled()) {
				return null;
			}
			monitor.worked(10);
			IServer[] servers = ServerCore.getServers();
			int numOfServers = servers.length;
				
			// The first server whose name equals the module name decides the result. If it has no
			// runtime, null is returned without checking any further servers.
			for (int i=0; i<numOfServers; i++) {
				IServer iServer = servers[i];
				if (iServer.getName().equals(moduleName)){
					IRuntime wsRuntime = iServer.getRuntime();
					if (wsRuntime != null) {
						String newModuleName = PackageServerUtils.getWebSphereServerName(iServer);
						CommandScript command = new PackageServerCommand(wsRuntime, newModuleName, zipFile, "usr");
						// Defaults to false when the server has no loose-config attribute.
						boolean isLooseConfig = iServer.getAttribute(PROP_LOOSE_CONFIG, false);
						try {
							if (isLooseConfig){
								// Turns loose configuration off and saves it, so the publish and
								// the package command work on the packaged server. iServer now
								// refers to the saved server.
								IServerWorkingCopy wc = iServer.createWorkingCopy();
								wc.setAttribute(PROP_LOOSE_CONFIG, false);
								iServer = wc.save(true, monitor.newChild(5));
								if (monitor.isCanceled()) {
									return null;
								}

								// If there are changes we need to publish before running the Package Server command
								iServer.publish(IServer.PUBLISH_INCREMENTAL, monitor.newChild(25));
								if (monitor.isCanceled()) {
									return null;
								}
								
							} else {
							// Make sure the server is published before running the Package Server command
								if (iServer.getServerPublishState()!=IServer.PUBLISH_STATE_NONE) {
									iServer.publish(IServer.PUBLISH_INCREMENTAL, monitor.newChild(25));
									if (monitor.isCanceled()) {
										return null;
									}
								}
							}
							monitor.setWorkRemaining(60);
							IStatus status = command.run();
							// A failed command surfaces as a CoreException, and the finally block
							// below still restores loose configuration.
							if(!status.isOK()){
								throw new CoreException(status);
							}
							if (monitor.isCanceled()) {
								return null;
							}
							monitor.worked(25);
							try{
								// The open ZipFile is handed to the returned ZipArchive and is not
								// closed here.
								zip = new ZipArchive(new ZipFile(zipFile));
								monitor.worked(5);
								return zip;
							}catch (IOException ioe){
								if (Logger.INFO)
									Logger.println("/debug/info", this, "getApplicationArchive()", ioe.getLocalizedMessage());
								throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.packageserver.core", Messages.MSG_PACKAGE_SERVER_APPLICATION_CREATION_FAILED,ioe));
							}
						} finally {
							// Runs on every exit from the try, including cancellation returns and
							// thrown exceptions. It sets loose configuration back to true and
							// republishes. An exception thrown here replaces any exception already
							// propagating.
							if (isLooseConfig) {
								// Restore the loose configuration
								IServerWorkingCopy wc = iServer.createWorkingCopy();
								wc.setAttribute(PROP_LOOSE_CONFIG, true);
								iServer = wc.save(true, monitor.newChild(5));
								iServer.publish(IServer.PUBLISH_INCREMENTAL, monitor.newChild(25));
							}
						}
					} else {
						return null;
						}
				}
			}
			// No server in the workspace is named after the module.
			return null;
		} finally {
			monitor.done();
		}
	}

	/**
	 * This validates that a URL is provided for the application
	 */
	@Override
	public IStatus validateDeploymentInfo(ApplicationDeploymentInfo deploymentInfo) {
		IStatus status = super.validateDeploymentInfo(deploymentInfo);
		// Adds its own check only when the inherited validation passed. A null or empty URI list
		// then becomes an error status.
		if (status.isOK() && (deploymentInfo.getUris() == null || deploymentInfo.getUris().isEmpty())) {
			status = new Status(IStatus.ERROR, "com.ibm.cftools.packageserver.core", Messages.E_ValidateDeploymentInfo);
		}
		return status;
	}

	@Override
	public ApplicationDeploymentInfo getDefaultApplicationDeploymentInfo(IModule appModule, IServer cloudIServer, IProgressMonitor monitor)
			throws CoreException {
		ApplicationDeploymentInfo deploymentInfo = super.getDefaultApplicationDeploymentInfo(appModule, cloudIServer, monitor);
	
		CloudFoundryServer cloudServer = getCloudServer(cloudIServer);
		String name = deploymentInfo.getDeploymentName();
		// Every later use, including the URL lookup, sees the CF-suitable form of the name.
		deploymentInfo.setDeploymentName(PackageServerUtils.getCFSuitableModuleName(name));
		List<String> urls = new ArrayList<String>();

		CloudApplicationURL url = null;
		
		// A default URL is looked up only when the deployment info has no URIs yet.
		if (deploymentInfo.getUris() == null || deploymentInfo.getUris().isEmpty()) {
			if (deploymentInfo.getDeploymentName() != null) {
				ApplicationUrlLookupService urlLookup = ApplicationUrlLookupService.getCurrentLookup(cloudServer);
				
				if (urlLookup != null){
					// Domains are refreshed first so the default URL is built from the current
					// domain list.
					urlLookup.refreshDomains(monitor);
					// The lookup uses the normalized deployment name, with any dots removed.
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
