package com.ibm.cftools.nodejs.ui.internal.launchers;

import com.ibm.cftools.nodejs.core.internal.modules.NodejsApplicationDelegate;
import com.ibm.cftools.nodejs.core.util.CommonConstants;
import com.ibm.cftools.nodejs.ui.internal.util.Logger;
import com.ibm.cftools.nodejs.ui.internal.util.NodeJsAppStateTracker;
import com.ibm.cftools.nodejs.ui.launchers.NodejsLaunchable;

import java.net.URL;

import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.cloudfoundry.client.lib.domain.Staging;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.cft.server.core.internal.client.DeploymentInfoWorkingCopy;
import com.ibm.cftools.compatibility.CloudUiUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.model.ClientDelegate;

/**
 * handle launching/running of an NodejsLaunchableClient
 */
public class NodejsLaunchableClient extends ClientDelegate {

	@Override
	public IStatus launch(IServer server, Object launchable, String launchMode, ILaunch launch) {
		if(launchable instanceof NodejsLaunchable) {
			NodejsLaunchable njsLaunchable = (NodejsLaunchable) launchable;
			// Servers that do not adapt to CloudFoundryServer are left alone, and OK is still
			// returned.
			final CloudFoundryServer cfServer = server.getAdapter(CloudFoundryServer.class);
			if (cfServer != null) {
				IModuleArtifact ma = njsLaunchable.getModuleArtifact();
				if (ma != null) {
					final CloudFoundryApplicationModule cfApp = cfServer.getExistingCloudModule(ma.getModule());
					final String runOnServerFile = NodejsApplicationDelegate.getRunOnServerFile();
					if (Logger.INFO) {
						Logger.println("/debug/info", this, "launch()", "Run on server file: " +runOnServerFile); //$NON-NLS-1$ //$NON-NLS-2$
					}
					String deploymentInfoCommand = null;
					// Any failure here leaves deploymentInfoCommand null, which skips the redeploy
					// below.
					try {
						// get the current deployment info command (if this call fails, just assume it is null)
						deploymentInfoCommand = cfApp.getDeploymentInfo().getStaging().getCommand();
					} catch( Exception e ) {
						if (Logger.ERROR) {
							Logger.println("/debug/error", this, "launch()", "Failed to get the deployment info command", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					if (Logger.INFO) {
						Logger.println("/debug/info", this, "launch()", "deploymentInfoCommand: " +deploymentInfoCommand); //$NON-NLS-1$ //$NON-NLS-2$
					}
					//If the deployment info command is not the currently selected server\manifest file,
					// we must do a full re-deploy
					String rosCmd = CommonConstants.NODE_COMMAND +" " +runOnServerFile;
					// A redeploy happens only when a file was selected and the stored command is
					// known and differs, ignoring case, from the node command for that file. A null
					// command, including one left by a failed lookup, only opens the browser.
					if( runOnServerFile != null && !rosCmd.equalsIgnoreCase(deploymentInfoCommand) && deploymentInfoCommand != null ) {
						
						//First update the deployment info to the new command
						//Then do uninstall and re-install
						Runnable r = new Runnable() {
							public void run() {
								// set the deployment info command to the new selected file
								try {
									DeploymentInfoWorkingCopy wc = cfApp.resolveDeploymentInfoWorkingCopy(null);
									// Only the start command changes; the existing buildpack URL
									// is carried over. The command is the node command, one space,
									// then the run-on-server file.
									wc.setStaging(new Staging(CommonConstants.NODE_COMMAND +" " +runOnServerFile, cfApp.getDeploymentInfo().getStaging().getBuildpackUrl()));
									wc.save();
								} catch( CoreException e ) {
									if (Logger.ERROR) {
										Logger.println("/debug/error", this, "launch()", "Error when saving the deployment info working copy", e); //$NON-NLS-1$ //$NON-NLS-2$
									}
									// Without the new command the app is not redeployed.
									return;
								}
								if( Logger.INFO ) {
									try {
										Logger.println("/debug/info", this, "launch()", "Staging cmd after: " +cfApp.getDeploymentInfo().getStaging().getCommand()); //$NON-NLS-1$ //$NON-NLS-2$
									} catch( Exception ignore ) { }
								}
				
								CloudFoundryServerBehaviour b = cfServer.getBehaviour();
								try {
									IModule[] mods = new IModule[]{cfApp.getLocalModule()};
									
									// The order matters: delete the cloud app, remove the module
									// from the server and publish, then add it back and publish.
									// Each publish is awaited through getPublishStatus before the
									// next step.
									java.util.Set<IModule> deletedModules = new java.util.HashSet<IModule>();
									deletedModules.add(cfApp.getLocalModule());
									cfServer.doDeleteModules(deletedModules);
									
									IServerWorkingCopy wc = b.getServer().createWorkingCopy();
									wc.modifyModules(null, mods, null);
									wc.save(true, null);
									final PublishingOperation publishListener = new PublishingOperation();
									b.getServer().publish(IServer.PUBLISH_INCREMENTAL, null, null, publishListener);
									publishListener.getPublishStatus();
									
									wc = b.getServer().createWorkingCopy();
									wc.modifyModules(mods, null, null);
									wc.save(true, null);
									final PublishingOperation publishListener2 = new PublishingOperation();
									b.getServer().publish(IServer.PUBLISH_INCREMENTAL, null, null, publishListener2);
									publishListener2.getPublishStatus();
				
									CloudFoundryApplicationModule cfApp2 = cfServer.getExistingCloudModule(ma.getModule());
									// wait until the re-installed module is known to the server
									while( true ) {
										Thread.sleep(200);
											
										CloudFoundryApplicationModule app = cfServer.getExistingCloudModule( cfApp2.getLocalModule() );
										if( app != null ) {
											break;
										}
									}
									
									// wait for the app to start
									NodeJsAppStateTracker stateTracker = new NodeJsAppStateTracker();
									stateTracker.setServer(b.getServer());
									stateTracker.startTracking(cfApp);
									boolean isAppStarting = true;
									// Polls every 50 ms while the app is in STARTING; any other
									// state, or an error, ends the wait.
									while( isAppStarting ) {
										try {
											if( stateTracker.getApplicationState(cfApp2) == IServer.STATE_STARTING ) {
												if (Logger.INFO) {
													Logger.println("/debug/info", this, "launch()", "Run on server called on the same browser, so launch the browser"); //$NON-NLS-1$ //$NON-NLS-2$
												}
											
												try {
													Thread.sleep(50);
												} catch( InterruptedException e ) {
													// for now ignore
												}
												continue;
											}
											isAppStarting = false;
										} catch( Exception e ) {
											if (Logger.ERROR) {
												Logger.println("/debug/error", this, "launch()", "Error when detecting if the application has started"); //$NON-NLS-1$ //$NON-NLS-2$
											}
											isAppStarting = false;
										}
									}
									stateTracker.stopTracking(cfApp);

									// now bring the browser up
									final CloudFoundryApplicationModule cfApp3 = cfServer.getExistingCloudModule(ma.getModule());
									// Opening a URL touches the UI, so it is queued on the SWT
									// display thread; nothing opens if the app has no cloud
									// application.
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											CloudApplication ca = cfApp3.getApplication();
											if (ca != null) {
												URL homePageUrl = cfServer.getModuleRootURL(cfApp3);
												CloudUiUtil.openUrl(homePageUrl.toExternalForm());
											}
										}
									});
								} catch( Exception e ) {
									if (Logger.ERROR) {
										Logger.println("/debug/error", this, "launch()", "Error when uninstalling and re-installing the application", e); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
								
							}
						};
						// The redeploy sleeps and waits on publishes, so it runs on its own thread
						// and launch returns at once.
						Thread t = new Thread(r);
						t.start();
					} 
					// The command is already the selected one (or unknown), just launch the browser
					else {
						if( Logger.INFO ) {
							Logger.println("/debug/info", this, "launch()", "Run on server called on the same browser, so launch the browser"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// The module is looked up when the UI thread runs this, not when launch is
						// called.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								CloudFoundryApplicationModule cfApp = cfServer.getExistingCloudModule(ma.getModule());
								CloudApplication ca = cfApp != null ? cfApp.getApplication() : null;
								if (ca != null) {
									URL homePageUrl = cfServer.getModuleRootURL(cfApp);
									CloudUiUtil.openUrl(homePageUrl.toExternalForm());
								}
							}
						});
					}
				}
			}
		}
		// OK is always returned, even when nothing was launched or the background redeploy later
		// fails; those errors are only logged.
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}

	@Override
	public boolean supports(IServer server, Object launchable, String launchMode) {
		// Only the launchable type is checked; the server and launch mode are not.
		return (launchable instanceof NodejsLaunchable);
	}
}
