/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;

import com.ibm.st.common.core.internal.connection.ServerConnection;

/** What a publisher asks of the server behaviour it publishes through. */
public interface ExtendedServerBehaviourDelegate {
	IModuleResource[] getResources(IModule[] module);

	IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module);

	void setModulePublishState(int state, IModule[] module);

	IPath getRootPublishPath(boolean shared);

	IPath getRootDeployPath(ServerConnection conn, boolean shared);

	String getAppDeployName(PublishUnit pu, ApplicationPublisher publisher);

	boolean isLooseConfigSupported();

	boolean appHasState(String applicationName, int state);
}
