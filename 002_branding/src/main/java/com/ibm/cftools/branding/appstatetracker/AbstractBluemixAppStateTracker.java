package com.ibm.cftools.branding.appstatetracker;

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.LoggregatorListener;
import com.ibm.cftools.branding.internal.Trace;

import java.util.List;

import org.cloudfoundry.client.lib.CloudFoundryOperations;
import org.cloudfoundry.client.lib.StreamingLogToken;
import org.cloudfoundry.client.lib.domain.CloudApplication;
import org.cloudfoundry.client.lib.domain.InstanceInfo;
import org.cloudfoundry.client.lib.domain.InstanceState;
import org.cloudfoundry.client.lib.domain.InstancesInfo;
import org.eclipse.cft.server.core.AbstractAppStateTracker;
import org.eclipse.cft.server.core.ICloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.spaces.CloudFoundrySpace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServer;

/**
 * Two threads race to detect startup: one polls instance states and one watches log messages.
 * Whichever sees it first sets appState to STARTED, which ends both loops. appState is never set
 * back to STARTING, so threads from a later startTracking call on the same tracker exit at their
 * first check.
 */
public abstract class AbstractBluemixAppStateTracker extends
		AbstractAppStateTracker {

	// IServer.STATE_STARTING, then IServer.STATE_STARTED
	protected int appState = IServer.STATE_STARTING;
	/**
	 * Milliseconds to wait before each poll or log check, so the first query happens 500 ms after
	 * tracking starts.
	 */
	protected final int CHECK_INTERVAL = 500;
	/**
	 * Guards appState, which the tracking threads write and callers read from other threads.
	 */
	protected Object appStateLock = new Object();

	/**
	 * Set by stopTracking to end both tracking threads; startTracking clears it.
	 */
	protected volatile boolean trackingStopped = false;

	/**
	 * Returning null skips log watching, leaving only the instance polling.
	 */
	protected abstract String getAppStartedPattern();

	@Override
	public int getApplicationState(ICloudFoundryApplicationModule appModule) {
		synchronized (appStateLock) {
			return appState;
		}
	}

	@Override
	public void startTracking(CloudFoundryApplicationModule appModule) {
		startTracking(appModule, new NullProgressMonitor());
	}

	@Override
	public void stopTracking(CloudFoundryApplicationModule appModule) {
		stopTracking(appModule, new NullProgressMonitor());
	}

	/**
	 * Method implemented to retrieve detected application states using selected
	 * tracker
	 * 
	 */
	@Override
	public void startTracking(CloudFoundryApplicationModule appModule,
			IProgressMonitor monitor) {
		Trace.trace((byte) 0, "Start tracking called. server=" + server
				+ " appModule=" + appModule);

		// get the server and retrieve the application module from it
		if (server == null || appModule == null) {
			return;
		}
		trackingStopped = false;

		// Only Bluemix servers are tracked; for any other server no thread is started.
		final CloudFoundryBluemixServer bluemixServer = server
				.getAdapter(CloudFoundryBluemixServer.class);
		if (bluemixServer != null) {
			// Check app instance state and update the app state accordingly
			Thread appStateInstanceThread = new Thread() {
				public void run() {
					Trace.trace((byte) 0,
							"Start running thread for checking the instance state");
					CloudFoundrySpace space = bluemixServer
							.getCloudFoundrySpace();
					Trace.trace((byte) 0, "Space = " + space);
					if (space != null) {
						String orgName = space.getOrgName();
						Trace.trace((byte) 0, "Organization name = " + orgName);
					    try {
					    	// Get cloud foundry operations instance
							CloudFoundryOperations operations = bluemixServer.getBehaviour().getClient(new NullProgressMonitor());
							if (operations != null) {
								// Ends only when appState is STARTED, tracking is stopped or the monitor
								// is canceled. If
								// lookups keep failing, the exceptions are caught and polling goes
								// on indefinitely.
								while (true) {
									try {
										synchronized (appStateLock) {
											// The started state acts as a flag
											// for terminating the thread
											if (appState == IServer.STATE_STARTED) {
												break;
											}
										}
										// Check the monitor state
										if (trackingStopped || monitor != null && monitor.isCanceled()) {
											break;
										}
										
										Thread.sleep(CHECK_INTERVAL);
										
										// Get the application instance info
										String deployedAppName = appModule.getDeployedApplicationName();
										CloudApplication appl = operations.getApplication(deployedAppName);
										InstancesInfo instancesInfo = operations.getApplicationInstances(appl);
										if (instancesInfo != null) {
											List<InstanceInfo> instanceList = instancesInfo.getInstances();
											if (instanceList != null) {
												for (InstanceInfo info : instanceList) {
													InstanceState state = info.getState();
													
													// If found one instance is running => set the app state to be running
													if (state.equals(InstanceState.RUNNING)) {
														synchronized (appStateLock) {
															appState = IServer.STATE_STARTED;
															Trace.trace(
																	(byte) 0,
																	"Found app instance state as RUNNING");
															// Leaves only the instance loop; the outer loop ends
															// at its next appState check.
															break;
														}
													}
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								Trace.trace((byte) 0, "App instance state monitoring terminated");
							}
						} catch (CoreException e) {
							// Failing to get a client ends this thread without changing appState.
							e.printStackTrace();
						}
					}
				}
			};
			appStateInstanceThread.start();

			// In parallel, watch the loggregator messages for the started pattern
			String pattern = getAppStartedPattern();
			Trace.trace((byte) 0, "Pattern = " + pattern);
			if (pattern != null) {
				Thread appStateLoggregatorThread = new Thread() {
					public void run() {
						// Read again inside the thread; this value is the one the listener
						// matches.
						String pattern = getAppStartedPattern();
						Trace.trace((byte) 0,
								"Start running thread for checking the loggregator message");
						CloudFoundryBluemixServerBehaviour behaviour = bluemixServer.getBehaviour();
						if (behaviour != null) {
							// Create a listener used for loggregator monitoring
							LoggregatorListener loggregatorListener = new LoggregatorListener(pattern);
							StreamingLogToken loggregatorToken = null;
							// Exceptions are swallowed, so a failed listener registration is
							// retried on the next pass.
							while (true) {
								try {
									synchronized (appStateLock) {
										// Stop once the application is started
										if (appState == IServer.STATE_STARTED) {
											break;
										}
									}
									if (trackingStopped || monitor != null && monitor.isCanceled()) {
										break;
									}
									Thread.sleep(CHECK_INTERVAL);
									
									// Registers the listener once; the token is kept so it can be
									// canceled after the loop.
									if (loggregatorToken == null) {
										loggregatorToken = behaviour.addApplicationLogListener(appModule.getDeployedApplicationName(), loggregatorListener);
									}
									
									if (loggregatorListener.foundMessage()) {
										// Set application state to running
										synchronized (appStateLock) {
											appState = IServer.STATE_STARTED;
											Trace.trace((byte) 0, "Found message from loggregator");
											break;
										}
									}
								} catch (Exception e) {
								}
							}
							Trace.trace((byte) 0, "Loggregator monitoring terminated");
							// Runs however the loop ended, so the log stream is closed on cancel
							// as well as on success.
							if (loggregatorToken != null) {
								// cancel the loggregator monitoring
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
	 * The tracking threads end at their next check.
	 */
	@Override
	public void stopTracking(CloudFoundryApplicationModule appModule,
			IProgressMonitor monitor) {
		Trace.trace((byte) 0, "Stop tracking called");
		trackingStopped = true;
	}
}
