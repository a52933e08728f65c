/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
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
