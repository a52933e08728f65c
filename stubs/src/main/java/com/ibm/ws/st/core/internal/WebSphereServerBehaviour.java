/* Stand-in for the WebSphere Liberty tools core (com.ibm.ws.st.core), a host part: only what the project reaches. */
package com.ibm.ws.st.core.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/** A Liberty server's behaviour: not started here; its publish marks the modules published. */
public class WebSphereServerBehaviour extends ServerBehaviourDelegate {
	protected void initialize(IProgressMonitor monitor) {
		setServerState(IServer.STATE_STOPPED);
	}
}
