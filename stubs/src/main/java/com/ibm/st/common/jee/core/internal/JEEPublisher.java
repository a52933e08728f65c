/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.jee.core.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ModuleDelegate;

import com.ibm.st.common.core.internal.ApplicationPublisher;
import com.ibm.st.common.core.internal.PublishUnit;

/** Publishes the changed files of Java EE modules. */
public class JEEPublisher extends ApplicationPublisher {
	/** A module path can be published when its deepest module has content. */
	public static boolean canPublishModule(IModule[] module) {
		return module != null && module.length > 0 && module[module.length - 1].loadAdapter(ModuleDelegate.class, null) != null;
	}

	public void prePublishApplication(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
	}

	public void publishModuleAndChildren(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
		for (IModule[] module : pu.getModuleList()) {
			behaviour.setModulePublishState(IServer.PUBLISH_STATE_NONE, module);
		}
	}

	public void postPublishApplication(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
	}

	public boolean requireAppNotificationBeforeComplete(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
		return pu.hasChanges();
	}
}
