/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public abstract class AbstractAppStateTracker {
	protected IServer server;

	public void setServer(IServer server) {
		this.server = server;
	}

	public abstract int getApplicationState(ICloudFoundryApplicationModule appModule);

	public void startTracking(IModule appModule) {
		startTracking(appModule, new NullProgressMonitor());
	}

	public void stopTracking(IModule appModule) {
		stopTracking(appModule, new NullProgressMonitor());
	}

	public void startTracking(IModule appModule, IProgressMonitor monitor) {
	}

	public void stopTracking(IModule appModule, IProgressMonitor monitor) {
	}
}
