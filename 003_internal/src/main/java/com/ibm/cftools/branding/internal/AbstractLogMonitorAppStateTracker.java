package com.ibm.cftools.branding.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cft.server.core.AbstractAppStateTracker;
import org.eclipse.cft.server.core.ICloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.wst.server.core.IServer;

public abstract class AbstractLogMonitorAppStateTracker extends AbstractAppStateTracker{
	
	// IServer.STATE_STARTING, then IServer.STATE_STARTED
	protected int appState = IServer.STATE_STARTING;

	// Set by stopTracking to end the polling in startTracking
	protected volatile boolean trackingStopped = false;
	
	protected abstract String getLogName();
	
	protected abstract String getAppStartedPattern();

	public int getApplicationState(ICloudFoundryApplicationModule appModule) {
		return appState;
	}
	
	/**
	 * Blocks the calling thread until the started pattern appears in the log, or until
	 * stopTracking is called. Returns at once if the server or module is null, or if the server
	 * has no Bluemix adapter or behaviour.
	 */
	public void startTracking(CloudFoundryApplicationModule appModule) {
		Trace.trace((byte) 0, "Start tracking called. server=" + server + " appModule=" + appModule);
		
		if (server == null || appModule == null){
			return;
		}
		trackingStopped = false;
			
		CloudFoundryBluemixServer bluemixServer = server.getAdapter(CloudFoundryBluemixServer.class);
		if (bluemixServer != null){
			String appName = appModule.getDeployedApplicationName();
			int offset = 0, index = 0;
			// The log read so far, so a line that arrives in two reads still matches
			String logSoFar = "";
			String logName = getLogName();
			Trace.trace((byte) 0, "Log name=" + logName);
			String regex = getAppStartedPattern();
			Trace.trace((byte) 0, "App started pattern=" + regex);
			Pattern pattern = Pattern.compile(regex);
			CloudFoundryBluemixServerBehaviour behaviour = bluemixServer.getBehaviour();
			if (behaviour != null){
				// Poll the log until the started pattern shows up
				while(appState != IServer.STATE_STARTED && !trackingStopped){
					String logContents;
					try {
						// offset grows by each read's length, so each poll fetches only new text.
						// For example, reads of 120 then 80 characters start the next read at 200.
						logContents = bluemixServer.getBehaviour().getFile(appName, index, logName, offset, null);
						if (logContents != null) {
							offset += logContents.length();
							logSoFar += logContents;
						}
						
						Matcher matcher = pattern.matcher(logSoFar);
						boolean found = matcher.find();
						Trace.trace((byte) 0, "Pattern found=" + found);
						Trace.trace((byte) 7, "Log contents=" + logContents);
						// Nothing here resets appState to STARTING, so later calls skip the loop.
						if (found){
							appState = IServer.STATE_STARTED;
							break;
						}
						Thread.sleep(200);
					} catch (Exception e) {
						// keep polling
					}
				}
			}
		}
		
	}
	
	public void stopTracking(CloudFoundryApplicationModule appModule){
		Trace.trace((byte) 0, "Stop tracking called");
		trackingStopped = true;
	}
}
