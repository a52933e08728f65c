/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.wst.server.core.IModule;

import com.ibm.st.common.core.internal.connection.ServerConnection;

/** Publishes one application through a server behaviour and its connection. */
public abstract class ApplicationPublisher {
	protected ExtendedServerBehaviourDelegate behaviour;
	protected ServerConnection connection;

	public void init(ExtendedServerBehaviourDelegate behaviour, ServerConnection connection) {
		this.behaviour = behaviour;
		this.connection = connection;
	}

	public String getAppDeployName(IModule module, String appName) {
		return appName;
	}

	public abstract void prePublishApplication(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor);

	public abstract void publishModuleAndChildren(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor);

	public abstract void postPublishApplication(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor);

	public abstract boolean requireAppNotificationBeforeComplete(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor);
}
