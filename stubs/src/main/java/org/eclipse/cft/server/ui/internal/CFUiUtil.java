/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui.internal;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cloudfoundry.client.lib.CloudCredentials;
import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.cloudfoundry.client.lib.domain.CloudSpace;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.cft.server.core.internal.spaces.CloudFoundrySpace;
import org.eclipse.cft.server.core.internal.spaces.CloudOrgsAndSpaces;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;

public class CFUiUtil {
	private static final List<String> openedUrls = new ArrayList<String>();

	/** The browser of this stand-in: records the URL and prints it. */
	public static void openUrl(String location) {
		synchronized (openedUrls) {
			openedUrls.add(location);
		}
		System.out.println("Browser opens: " + location);
	}

	public static List<String> getOpenedUrls() {
		synchronized (openedUrls) {
			return new ArrayList<String>(openedUrls);
		}
	}

	/** The orgs and spaces the user sees on the cloud at the URL. */
	public static CloudOrgsAndSpaces getCloudSpaces(String userName, String password, String url, boolean displayURL, boolean selfSigned, IRunnableContext context)
			throws CoreException {
		try {
			CloudFoundryClient client = new CloudFoundryClient(new CloudCredentials(userName, password), new URL(url), selfSigned);
			List<CloudFoundrySpace> spaces = new ArrayList<CloudFoundrySpace>();
			for (CloudSpace space : client.getSpaces()) {
				spaces.add(new CloudFoundrySpace(space.getOrganization().getName(), space.getName()));
			}
			return new CloudOrgsAndSpaces(spaces);
		} catch (Exception e) {
			throw CloudErrorUtil.toCoreException(e);
		}
	}

	/** Runs the runnable on this thread; its failure comes back as the status. */
	public static IStatus runForked(ICoreRunnable coreRunner, IWizard wizard) {
		try {
			coreRunner.run(new NullProgressMonitor());
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	public static void runForked(ICoreRunnable runnable, IWizardContainer container) throws OperationCanceledException, CoreException {
		runnable.run(new NullProgressMonitor());
	}
}
