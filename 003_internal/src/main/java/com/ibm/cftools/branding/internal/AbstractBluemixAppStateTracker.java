package com.ibm.cftools.branding.internal;

import java.net.URL;
import java.util.List;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.cloudfoundry.client.lib.StreamingLogToken;
import org.cloudfoundry.client.lib.domain.InstanceInfo;
import org.cloudfoundry.client.lib.domain.InstanceState;
import org.cloudfoundry.client.lib.domain.InstancesInfo;
import org.eclipse.cft.server.core.AbstractAppStateTracker;
import org.eclipse.cft.server.core.ICloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.spaces.CloudFoundrySpace;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServer;

/**
 * Two polling threads race to set appState to STARTED, one reading instance states and one watching
 * log messages. Each checks appState at the top of its loop, so whichever sees the start first ends
 * both; stopTracking ends both too.
 */
public abstract class AbstractBluemixAppStateTracker extends AbstractAppStateTracker {
	/*
	 * Application state (IServer.STATE_STARTING, then IServer.STATE_STARTED)
	 */
	protected int appState = IServer.STATE_STARTING;

	/**
	 * Milliseconds slept before each poll.
	 */
	protected final int CHECK_INTERVAL = 500;

	/**
	 * Guards appState, which both polling threads and getApplicationState read or write.
	 */
	protected Object appStateLock = new Object();

	/**
	 * Set by stopTracking to end both polling threads; startTracking clears it.
	 */
	protected volatile boolean trackingStopped = false;

	protected abstract String getAppStartedPattern();

	public int getApplicationState(ICloudFoundryApplicationModule appModule) {
		synchronized (appStateLock) {
			return appState;
		}
	}

	/**
	 * This method periodically uses either the getApplicationInstances of the
	 * cloudfoundry client or the loggregator, depending on what is available,
	 * to determine the deployment state of an application
	 */
	public void startTracking(final CloudFoundryApplicationModule appModule) {
		startTracking(appModule, new NullProgressMonitor());
	}

	public void stopTracking(final CloudFoundryApplicationModule appModule) {
		stopTracking(appModule, new NullProgressMonitor());
	}

	public void startTracking(final CloudFoundryApplicationModule appModule, IProgressMonitor monitor) {
		Trace.trace((byte) 0, "Start tracking called. server=" + server + " appModule=" + appModule);
		if (server == null || appModule == null) {
			return;
		}
		trackingStopped = false;
		
		final CloudFoundryBluemixServer bluemixServer = server
				.getAdapter(CloudFoundryBluemixServer.class);
		// Servers without the Bluemix adapter start no threads, and the state stays STARTING.
		if (bluemixServer != null) {
			/*
			 * Use the cloudfoundry client and get the list of application
			 * instances for the app
			 */
			Thread appStateInstanceThread = new Thread() {
				public void run() {
					Trace.trace((byte) 0, "Start running thread for checking the instance state");
					CloudFoundrySpace space = bluemixServer.getCloudFoundrySpace();
					Trace.trace((byte) 0, "Space = " + space);
					if (space != null) {
						String orgName = space.getOrgName();
						Trace.trace((byte) 0, "Organization name = " + orgName);
						CloudCredentials creds = new CloudCredentials(bluemixServer.getUsername(),
								bluemixServer.getPassword());

						Trace.trace((byte) 0, "Creds = " + creds);
						
						if (creds != null) {
							URL cfUrl = null;
							try {
								cfUrl = new URL(bluemixServer.getUrl());
							} catch (Exception e) {
								Trace.logError("Failed to create URL", e);
							}
							CloudFoundryClient client = new CloudFoundryClient(creds, cfUrl, orgName,
									space.getSpaceName(), false);
							
							Trace.trace((byte) 0, "Client = " + client);
							
							if (client != null) {
								while (true) {
									// Any exception, including a lookup failure or a null state,
									// is swallowed and the poll retries. The loop ends when
									// appState is STARTED, tracking is stopped or the monitor is cancelled.
									try {
										synchronized (appStateLock) {
											if (appState == IServer.STATE_STARTED) {
												break;
											}
										}
										// A NullProgressMonitor is never cancelled, so with the
										// one-argument overloads stopTracking or a STARTED appState
										// stops polling.
										if (trackingStopped || monitor != null && monitor.isCanceled()) {
											break;
										}
										Thread.sleep(CHECK_INTERVAL);
										InstancesInfo instancesInfo = client.getApplicationInstances(client
												.getApplication(appModule.getDeployedApplicationName()));
										if (instancesInfo != null) {
											List<InstanceInfo> instanceList = instancesInfo.getInstances();
											if (instanceList != null) {
												for (InstanceInfo info : instanceList) {
													InstanceState state = info.getState();
													if (state.equals(InstanceState.RUNNING)) {
														synchronized (appStateLock) {
															appState = IServer.STATE_STARTED;
															Trace.trace((byte) 0, "Found app instance state as RUNNING");
															// This break leaves only the for loop. The while
															// loop then exits at its next appState check, before
															// sleeping again.
															break;
														}
													}
												}
											}
										}
									} catch (Exception e) {
										// Continue scanning for hits
									}
								}
								Trace.trace((byte) 0, "App instance state monitoring terminated");
							}
						}
					}
				}
			};
			appStateInstanceThread.start();
			
			/*
			 * Periodically check the loggregator messages for the
			 * application. The message to parse for determining the
			 * application state will be specific for each runtime
			 */
			String pattern = getAppStartedPattern();
			Trace.trace((byte) 0, "Pattern = " + pattern );
			// With no pattern, only instance polling runs.
			if (pattern != null) {
				Thread appStateLoggregatorThread = new Thread() {
					public void run() {
						String pattern = getAppStartedPattern();
						Trace.trace((byte) 0, "Start running thread for checking the loggregator message");
						CloudFoundryBluemixServerBehaviour behaviour = bluemixServer.getBehaviour();
						
						if (behaviour != null) {
							LoggregatorListener loggregatorListener = new LoggregatorListener(pattern);
							StreamingLogToken loggregatorToken = null; 
							while (true) {
								try {
									synchronized (appStateLock) {
										if (appState == IServer.STATE_STARTED) {
											break;
										}
									}
									if (trackingStopped || monitor != null && monitor.isCanceled()) {
										break;
									}
									Thread.sleep(CHECK_INTERVAL);
									
									// The log listener is registered once, after the first sleep.
									// Its token is kept so the stream can be cancelled after the
									// loop.
									if (loggregatorToken == null)
										loggregatorToken = behaviour.addApplicationLogListener(appModule.getDeployedApplicationName(), loggregatorListener);
									
									if (loggregatorListener.foundMessage()) {
										synchronized (appStateLock) {
											appState = IServer.STATE_STARTED;
											Trace.trace((byte) 0, "Found message from loggregator");
											break;
										}
	
									}
								} catch (Exception e) {
									// Continue scanning for hits
								}
							}
							Trace.trace((byte) 0, "Loggregator monitoring terminated");
							// The stream is closed however the loop ended: a match, the other
							// thread, stopTracking or cancellation.
							if (loggregatorToken != null) {
								loggregatorToken.cancel();
								loggregatorToken = null;
							}
						}
					}
				};
				appStateLoggregatorThread.start();
			}
		}

	}

	/**
	 * Running threads end at their next check. appState is never reset in this class, so once it
	 * is STARTED, new threads exit on their first check.
	 */
	public void stopTracking(final CloudFoundryApplicationModule appModule, IProgressMonitor monitor) {
		Trace.trace((byte) 0, "Stop tracking called");
		trackingStopped = true;
	}
}
