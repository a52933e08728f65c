/*
 * Restores saved per-module dev and debug modes after a Bluemix server starts. On a state change
 * to STARTED, and only when the cache file exists, it schedules a Job. For each module with a
 * cached entry, the Job applies dev mode at once through setDevMap. It then waits for the cloud
 * module to exist, and if debug mode was saved it starts a debug launch of the branding launch
 * configuration type for that server and module.
 */
package com.ibm.cftools.branding.internal;

import com.ibm.cftools.branding.internal.util.CacheUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerListener;
import org.eclipse.wst.server.core.ServerEvent;

public class BluemixServerListener implements IServerListener {
	private static final String LaunchConfigID = "com.ibm.cftools.branding.ui.internal.debug.debugconfigurationtype"; //$NON-NLS-1$
	private static final String SELECTED_SERVER = "selectedServer"; // $NON-NLS-1$
	private static final String SELECTED_MODULE = "selectedModule"; // $NON-NLS-1$
	/**
	 * The poll interval and the budget are in milliseconds. With 2000 and 30000, each module waits
	 * through at most 15 sleeps.
	 */
	private static final int sleeptime = 2000;
	private static final int timeout = 30000;

	@Override
	public void serverChanged(final ServerEvent event) {
		int kind = event.getKind();
		// Both the SERVER_CHANGE and STATE_CHANGE bits must be set in the event kind.
		if ((kind & ServerEvent.SERVER_CHANGE) != 0) {
			if ((kind & ServerEvent.STATE_CHANGE) != 0) {
				int curState = event.getState();
				if (!CacheUtil.getCacheFile().exists()) {
					return;
				}
				if (curState == IServer.STATE_STARTED) {
					if (Trace.ENABLED) {
						Trace.trace((byte) 0, "Detected server is added, attempting to retrieve the module dev/debug state");
					}
					
					// The work runs in a Job because the polling below sleeps, and that must not
					// block the thread that delivers the event.
					final Job job = new Job(Messages.messageRetrieveStates) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							IServer server = event.getServer();
							CloudFoundryBluemixServer cfserver = (CloudFoundryBluemixServer) server
									.loadAdapter(CloudFoundryBluemixServer.class, null);
							CloudFoundryBluemixServerBehaviour behaviour = null;
							boolean devMode;
							boolean debugMode;
							if (cfserver != null) {
								behaviour = cfserver.getBehaviour();
								for (IModule module : server.getModules()) {
									// The cached strings are read as booleans, dev mode at index 0
									// and debug mode at index 1. A null or empty result skips the
									// module.
									String[] modes = CacheUtil.getModuleState(server.getId(), module.getId());
									if(modes != null && modes.length>0){
										devMode = Boolean.parseBoolean(modes[0]);
										if (Trace.ENABLED) {
											Trace.trace((byte) 0, "Setting dev mode for " + module.getName() + " to: " + devMode);
										}
										behaviour.setDevMap(module, devMode);
										debugMode = Boolean.parseBoolean(modes[1]);
										// Wait until the cloud module is available, or the timeout runs out
										int timeOut = timeout;
										// Exits as soon as the cloud module appears. An
										// interrupted sleep is only logged and does not reduce
										// timeOut.
										while (timeOut > 0 && cfserver.getExistingCloudModule(module) == null) {
											try {
												Thread.sleep(sleeptime);
												timeOut -= sleeptime;
											} catch (InterruptedException e) {
												if (Trace.ENABLED) {
													Trace.logError("Error waiting for cloud module: " + module.getName() + " status", e);
												}
											}
										}
										
										// The cloud module is checked again because the loop may
										// have ended by running out of time.
										if (debugMode && cfserver.getExistingCloudModule(module) != null) {
											if (Trace.ENABLED) {
												Trace.trace((byte) 0, "Setting debug mode for " + module.getName() + " to: " + debugMode);
											}
											try {
												ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
												ILaunchConfigurationType launchConfigurationType = launchManager
														.getLaunchConfigurationType(LaunchConfigID);
												ILaunchConfigurationWorkingCopy config = null;
												if (launchConfigurationType != null) {
													// Creates an unsaved working copy, with no
													// container, named after the module.
													config = launchConfigurationType.newInstance(null, module.getName());
												}
		
												if (config != null) {
													config.setAttribute(SELECTED_SERVER, server.getName());
													config.setAttribute(SELECTED_MODULE, module.getName());
												
													// The launch gets 100 ticks of the Job's monitor.
													// Any exception is only traced, and the remaining
													// modules are still processed.
													config.launch("debug", new SubProgressMonitor(monitor, 100));
												}
											} catch (Exception e) {
												if (Trace.ENABLED) {
													Trace.logError("Error while retrieving debug state for module: " + module.getName(), e);
												}
											}
										} else {
											if (Trace.ENABLED) {
												Trace.trace((byte) 1, "Unable to refresh cloud module status for " + module.getName() + ", debug mode not synced");
											}
										}
									}
								}
							}
							// The Job reports OK whatever happened to individual modules.
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				}
			}
		}
	}
}
