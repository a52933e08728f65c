/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CloudErrorUtil {
	public static CoreException toCoreException(String message) {
		return new CoreException(new Status(IStatus.ERROR, CloudFoundryPlugin.PLUGIN_ID, message));
	}

	public static CoreException toCoreException(Throwable t) {
		if (t instanceof CoreException) {
			return (CoreException) t;
		}
		return new CoreException(new Status(IStatus.ERROR, CloudFoundryPlugin.PLUGIN_ID, String.valueOf(t.getMessage()), t));
	}
}
