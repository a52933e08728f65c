/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.jee.core.internal;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ModuleDelegate;

import com.ibm.st.common.core.internal.ApplicationPublisher;
import com.ibm.st.common.core.internal.PublishUnit;

/** Publishes the files of Java EE modules changed since their last publish through the connection. */
public class JEEPublisher extends ApplicationPublisher {
	private int sent;
	private boolean failed;

	/** A module path can be published when its deepest module has content. */
	public static boolean canPublishModule(IModule[] module) {
		return module != null && module.length > 0 && module[module.length - 1].loadAdapter(ModuleDelegate.class, null) != null;
	}

	public void prePublishApplication(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
		sent = 0;
		failed = false;
	}

	public void publishModuleAndChildren(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
		for (IModule[] module : pu.getModuleList()) {
			for (IModuleResourceDelta delta : behaviour.getPublishedResourceDelta(module)) {
				IModuleResource resource = delta.getModuleResource();
				String path = resource.getModuleRelativePath().append(resource.getName()).makeRelative().toString();
				try {
					boolean ok;
					if (delta.getKind() == IModuleResourceDelta.REMOVED) {
						ok = connection.deleteFile(path);
					} else {
						try (InputStream in = resource.getAdapter(IFile.class).getContents(true)) {
							ok = connection.putFile(path, in.readAllBytes());
						}
					}
					sent++;
					failed |= !ok;
				} catch (IOException | CoreException e) {
					status.add(new Status(IStatus.ERROR, "com.ibm.st.common.jee.core", "Cannot publish " + path, e));
				}
			}
			behaviour.setModulePublishState(IServer.PUBLISH_STATE_NONE, module);
		}
	}

	public void postPublishApplication(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
		if (sent > 0) {
			connection.notifyApplicationUpdated(!failed);
		}
	}

	public boolean requireAppNotificationBeforeComplete(int kind, PublishUnit pu, MultiStatus status, IProgressMonitor monitor) {
		return sent > 0;
	}
}
