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
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/**
 * This is the abstract class used for checking the live state of an application
 * running in a bluemix server. It polls the instance state of the application
 * and receives input from Loggregator, and stops checking once an instance is
 * RUNNING or Loggregator reports the expected message. This abstract class
 * should be extended by classes that provide a specific String pattern to
 * search for in Loggregator messages. If no String pattern is provided, then
 * loggregator state tracking will be disregarded.
 */
public abstract class AbstractBluemixAppStateTracker extends
		AbstractAppStateTracker {

	/**
	 * Shared by the caller and both polling threads, so read and write it only while holding
	 * appStateLock. It starts at STARTING and is set to STARTED once an instance is RUNNING or the
	 * log pattern is seen.
	 */
	protected int appState;
	/**
	 * Pause in milliseconds before each poll, so the first check comes half a second after
	 * tracking starts.
	 */
	protected final int CHECK_INTERVAL = 500;
	protected Object appStateLock;
	/**
	 * Set by stopTracking to end both polling threads; startTracking clears it.
	 */
	protected volatile boolean trackingStopped;

	public AbstractBluemixAppStateTracker() {
		this.appState = IServer.STATE_STARTING;
		this.appStateLock = new Object();
	}

	/**
	 * Subclasses should provide the specific String pattern that they want to
	 * search for in Loggregator to determine if the app has been deployed.
	 * A return of null indicates that loggregator tracking should be
	 * disregarded.
	 * 
	 * @return String pattern
	 */
	protected abstract String getAppStartedPattern();

	@Override
	public int getApplicationState(ICloudFoundryApplicationModule appModule) {
		synchronized (this.appStateLock) {
			return this.appState;
		}
	}

	@Override
	public void startTracking(IModule appModule) {
		this.startTracking(appModule, new NullProgressMonitor());
	}

	@Override
	public void stopTracking(IModule appModule) {
		this.stopTracking(appModule, new NullProgressMonitor());
	}

	@Override
	public void startTracking(final IModule oldAppModule,
			IProgressMonitor monitor) {
		Trace.trace((byte) 0, "Start tracking called. server=" + this.server
				+ " appModule=" + oldAppModule);
		// Without a server or module nothing is tracked and appState keeps its current value.
		if (this.server == null || oldAppModule == null) {
			return;
		}
		final CloudFoundryBluemixServer bluemixServer = this.server
				.getAdapter(CloudFoundryBluemixServer.class);
		if (bluemixServer == null) {
			return;
		}
		this.trackingStopped = false;

		final CloudFoundryApplicationModule appModule = bluemixServer
				.getExistingCloudModule(oldAppModule);

		// Task for checking the instance state of the deployed app
		Thread appStateInstanceThread = new Thread() {
			public void run() {
				Trace.trace((byte) 0,
						"Start running thread for checking the instance state");

				CloudFoundrySpace space = bluemixServer.getCloudFoundrySpace();
				Trace.trace((byte) 0, "Space = " + space);
				if (space == null) {
					return;
				}
				String orgName = space.getOrgName();
				Trace.trace((byte) 0, "Organization name = " + orgName);

				// A CoreException from getClient ends this thread before any polling, while the
				// log thread still runs.
				try {
					CloudFoundryOperations operations = bluemixServer
							.getBehaviour().getClient(new NullProgressMonitor());

					// Runs until either thread sets appState to STARTED, tracking is stopped or the
					// monitor is canceled. An
					// exception in one pass is dropped, and the next pass retries after the sleep.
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

							CloudApplication cloudApp = operations
									.getApplication(appModule
											.getDeployedApplicationName());

							InstancesInfo instancesInfo = operations
									.getApplicationInstances(cloudApp);
							if (instancesInfo == null) {
								continue;
							}

							List<InstanceInfo> instanceList = instancesInfo
									.getInstances();
							if (instanceList == null) {
								continue;
							}

							boolean terminateLoop = false;
							// One RUNNING instance is enough to end tracking for both threads.
							for (InstanceInfo info : instanceList) {
								InstanceState state = info.getState();
								if (state.equals(InstanceState.RUNNING)) {
									synchronized (appStateLock) {
										appState = IServer.STATE_STARTED;
										terminateLoop = true;
										Trace.trace((byte) 0,
												"Found app instance state as RUNNING");
									}
									break;
								}
							}

							if (terminateLoop) {
								break;
							}
						} catch (Exception e) {
						}
					}
					Trace.trace((byte) 0,
							"App instance state monitoring terminated");

				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		};
		appStateInstanceThread.start();

		final String pattern = this.getAppStartedPattern();
		Trace.trace((byte) 0, "Pattern = " + pattern);
		// With a null pattern, only the instance poll can end tracking.
		if (pattern != null) {
			// If pattern is not null, then start checking Loggregator messages
			Thread appStateLoggregatorThread = new Thread() {

				public void run() {
					final String pattern = AbstractBluemixAppStateTracker.this
							.getAppStartedPattern();

					Trace.trace((byte) 0,
							"Start running thread for checking the loggregator message");
					CloudFoundryBluemixServerBehaviour behaviour = bluemixServer
							.getBehaviour();

					if (behaviour == null) {
						return;
					}

					LoggregatorListener loggregatorListener = new LoggregatorListener(
							pattern);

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

							// Registered once, inside the loop, so a failed registration leaves
							// the token null and is retried on the next pass.
							if (loggregatorToken == null) {
								loggregatorToken = behaviour
										.addApplicationLogListener(
												appModule
														.getDeployedApplicationName(),
												loggregatorListener);
							}

							if (loggregatorListener.foundMessage()) {
								synchronized (appStateLock) {
									appState = IServer.STATE_STARTED;
									Trace.trace((byte) 0,
											"Found message from loggregator");
								}
								break;
							}
						} catch (Exception e) {
						}
					}
					Trace.trace((byte) 0,
							"Loggregator monitoring terminated");
					// Cancels the log stream on every exit from the loop, including stopTracking
					// and monitor cancellation.
					if (loggregatorToken != null) {
						loggregatorToken.cancel();
						loggregatorToken = null;
					}
				}
			};
			appStateLoggregatorThread.start();
		}
	}

	@Override
	public void stopTracking(IModule appModule, IProgressMonitor monitor) {
		Trace.trace((byte) 0, "Stop tracking called");
		// Running threads end at their next check.
		this.trackingStopped = true;
	}

}
