/*
 * Turns Cloud Foundry application notifications into server-side bookkeeping for one application,
 * whose name is the key for everything here. Each callback either records a numeric code in the
 * behaviour's appStateTracker under that name, or sets the WTP state of the server module whose
 * name equals it, or both. handleState is synchronized, so transitions reported from different
 * threads are applied one at a time on this listener. If no server module has that name, module
 * states stay as they were.
 */
package com.ibm.cftools.branding.internal;

import com.ibm.st.common.core.internal.connection.IApplicationNotificationListener;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public class BluemixApplicationNotificationListener implements IApplicationNotificationListener {

	private String appName;
	private CloudFoundryBluemixServerBehaviour behaviour;

	public BluemixApplicationNotificationListener(String appName, CloudFoundryBluemixServerBehaviour behaviour) {
		this.appName = appName;
		this.behaviour = behaviour;
	}

	public String getAppName() {
		return appName;
	}

	@Override
	public void handleApplicationUpdated() {
		behaviour.appStateTracker.addApplicationState(appName, 2);
	}

	@Override
	public void handleApplicationUpdateFailed() {
		behaviour.appStateTracker.addApplicationState(appName, 32);
	}

	@Override
	public synchronized void handleState(State oldState, State newState) {
		// The trace line shows both states, so every notification is visible even when none of the
		// branches below match.
		if (Trace.ENABLED) Trace.trace((byte) 8, "\tApplication <" + appName + ">: " + oldState + " -> " + newState);
		
		if (newState == State.STARTED) {
			// Leaving UNKNOWN only updates the module state; tracker codes are recorded only when
			// the previous state was known, and for STARTED they are added in the order 1 then 2.
			if (oldState != State.UNKNOWN) {
				behaviour.appStateTracker.addApplicationState(appName, 1);
				behaviour.appStateTracker.addApplicationState(appName, 2);
			}
			// The module is marked started even when the previous state was UNKNOWN.
			setModuleState(IServer.STATE_STARTED);
		}
		
		if (newState == State.STOPPED) {
			if (oldState != State.UNKNOWN) {
				behaviour.appStateTracker.addApplicationState(appName, 4);
			}
			// The first module whose name equals appName is marked stopped, and the loop ends
			// there.
			IModule[] modules = behaviour.getServer().getModules();
			for (IModule module : modules) {
				if (module.getName().equals(appName)) {
					behaviour.setModuleStateImpl(new IModule[] { module }, IServer.STATE_STOPPED);
					break;
				}
			}
		}
		/**
		 * Mark the module as stopping while the application goes down
		 */
		if (oldState == State.STARTED && newState == State.STOPPING) {
			IModule[] modules = behaviour.getServer().getModules();
			for (IModule module : modules) {
				if (module.getName().equals(appName)) {
					behaviour.setModuleStateImpl(new IModule[] { module }, IServer.STATE_STOPPING);
					break;
				}
			}			
		}
		
		/**
		 * Mark the module as starting while the application comes up
		 */
		if (oldState == State.STOPPED && newState == State.STARTING) {
			IModule[] modules = behaviour.getServer().getModules();
			for (IModule module : modules) {
				if (module.getName().equals(appName)) {
					behaviour.setModuleStateImpl(new IModule[] { module }, IServer.STATE_STARTING);
					break;
				}
			}		
		}
		
		// A start that ends in INSTALLED instead of STARTED records code 8 and resets the module
		// to unknown, so it does not stay shown as starting.
		if (oldState == State.STARTING && newState == State.INSTALLED) {
			behaviour.appStateTracker.addApplicationState(appName, 8);
			setModuleState(IServer.STATE_UNKNOWN);
		}
		// Same handling as the INSTALLED case when a start ends in UNKNOWN.
		if (oldState == State.STARTING && newState == State.UNKNOWN) {
			behaviour.appStateTracker.addApplicationState(appName, 8);
			setModuleState(IServer.STATE_UNKNOWN);
		}
	}
	
	/**
	 * Scans the server's modules in order and passes only the first one whose name matches, as a
	 * one-element array. Modules that share the name after it are left unchanged.
	 */
	protected void setModuleState(int state) {
		IModule[] modules = behaviour.getServer().getModules();
		for (IModule module : modules) {
			if (module.getName().equals(appName)) {
				behaviour.setModuleStateImpl(new IModule[] { module }, state);
				break;
			}
		}
	}
}
