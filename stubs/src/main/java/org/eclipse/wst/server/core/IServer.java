/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IServer extends IServerAttributes {
	int STATE_UNKNOWN = 0, STATE_STARTING = 1, STATE_STARTED = 2, STATE_STOPPING = 3, STATE_STOPPED = 4;
	int PUBLISH_STATE_UNKNOWN = 0, PUBLISH_STATE_NONE = 1, PUBLISH_STATE_INCREMENTAL = 2, PUBLISH_STATE_FULL = 3;
	int PUBLISH_INCREMENTAL = 1, PUBLISH_FULL = 2, PUBLISH_AUTO = 3, PUBLISH_CLEAN = 4;

	interface IOperationListener {
		void done(IStatus result);
	}

	int getServerState();

	int getModuleState(IModule[] module);

	int getServerPublishState();

	void addServerListener(IServerListener listener);

	IStatus publish(int kind, IProgressMonitor monitor);

	void publish(int kind, List<IModule[]> modules, IAdaptable info, IOperationListener listener);

	IServerWorkingCopy createWorkingCopy();

	void delete() throws CoreException;
}
