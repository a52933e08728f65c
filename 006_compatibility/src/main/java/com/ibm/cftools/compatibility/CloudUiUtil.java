/*
 * Wraps Cloud Foundry tools UI helpers so that callers work with whichever signature of the URL
 * lookup the installed library offers. Most methods pass straight through to CFUiUtil or the
 * workbench. getAllUrls first searches CloudUIUtil by reflection for getAllUrls(String, boolean)
 * and calls it if it is there. Otherwise it runs the one-argument form on the SWT display thread
 * and rethrows whatever that call raised.
 */
package com.ibm.cftools.compatibility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cft.server.core.AbstractCloudFoundryUrl;
import org.eclipse.cft.server.ui.CloudUIUtil;
import org.eclipse.cft.server.ui.internal.CFUiUtil;
import org.eclipse.cft.server.ui.internal.ICoreRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class CloudUiUtil {

	public static Shell getShell() {
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		
		// The modal dialog shell provider gives a shell suited as the parent of a dialog.
		return workbench.getModalDialogShellProvider().getShell();
	}
	
	public static void openUrl(String location) {
		
		CFUiUtil.openUrl(location);
		
	}

	public static IStatus runForked(ICoreRunnable coreRunner, IWizard wizard) {
		return CFUiUtil.runForked(coreRunner, wizard);
	}

	public static void runForked(ICoreRunnable runnable, IWizardContainer container) throws OperationCanceledException, CoreException {

		CFUiUtil.runForked(runnable, container);
	}
	
	
	public static List<AbstractCloudFoundryUrl> getAllUrls(final String serverTypeId, boolean runningOnUIThread) throws CoreException {

		////// Magic to get around API signature change
		Method[] methods = CloudUIUtil.class.getMethods();
		if (methods != null) {
			try {
				for (Method m : methods) {
					if (m.getName().equals("getAllUrls")) {
						Class[] p = m.getParameterTypes();
						if (p.length == 2) {
							// Types are compared by name, and a primitive parameter's class name
							// is the bare keyword "boolean".
							if (p[0].getName().equals(String.class.getName()) && p[1].getName().equals("boolean")) {
								// found it!
								return (List<AbstractCloudFoundryUrl>) m.invoke(null, serverTypeId, runningOnUIThread);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including an exception thrown inside the invoked method, is printed
				// and then falls through to the one-argument path below.
				e.printStackTrace();
			}
		}
		////// Magic is over ...
		
		// No getAllUrls(String, boolean) found: call getAllUrls(String) on the UI thread
		final List<AbstractCloudFoundryUrl> returnVal = new ArrayList<AbstractCloudFoundryUrl>();
		// A one-element array lets the anonymous Runnable hand a throwable back, since it can only
		// capture effectively final locals.
		final Throwable[] thrownException = new Throwable[1];
		
		// syncExec blocks until run() finishes, so returnVal and thrownException are fully set
		// before they are read below.
		Display.getDefault().syncExec( new Runnable() {
			
			@Override
			public void run() {
				try {
					returnVal.addAll(CloudUIUtil.getAllUrls(serverTypeId));
				} catch (Throwable e) {
					thrownException[0] = e;
				}
			}
			
		});
		
		// CoreException and RuntimeException are rethrown unchanged. Anything else, such as an
		// Error, is wrapped in a RuntimeException because this method declares only CoreException.
		if (thrownException[0] != null) {
			if (thrownException[0] instanceof CoreException) {
				throw (CoreException) thrownException[0];
			}
			else if (thrownException[0] instanceof RuntimeException) {
				throw (RuntimeException) thrownException[0];
			}
			else {
				throw new RuntimeException(thrownException[0]);
}
		}
		
		return returnVal;
	}
}
