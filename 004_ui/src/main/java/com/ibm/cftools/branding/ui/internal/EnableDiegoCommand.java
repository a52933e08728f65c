/*
 * Handles a menu command that switches a selected Cloud Foundry application to the Diego backend
 * and can also enable SSH. The handler asks the user about SSH. enableDiego then schedules a
 * background job that calls the backend-update and SSH operations by method name through
 * invokeMethod, unwraps failures with extractException, and polls the module until its run state
 * is known again. Because the calls are made by name, a renamed or missing operation shows up as a
 * RuntimeException at run time rather than as a compile error.
 */
package com.ibm.cftools.branding.ui.internal;

import com.ibm.cftools.branding.internal.Messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cloudfoundry.client.lib.CloudFoundryException;
import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.application.ApplicationRunState;
import org.eclipse.cft.server.core.internal.client.CloudBehaviourOperations;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.CloudFoundryServerBehaviour;
import org.eclipse.cft.server.ui.internal.actions.BaseCommandHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

@SuppressWarnings("restriction")
public class EnableDiegoCommand extends BaseCommandHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		this.initializeSelection(event);
		if (selectedServer != null) {

			CloudFoundryServer cloudServer = (CloudFoundryServer) selectedServer.loadAdapter(CloudFoundryServer.class,
					null);

			CloudFoundryApplicationModule cloudModule = getSelectedCloudAppModule();

			if (cloudModule != null) {
				// The button order makes index 0 Yes (enable SSH) and index 1 No; any other
				// return, such as Cancel, returns without scheduling anything.
				MessageDialog dialog = new MessageDialog(
						null,
						Messages.EnableDiegoCommand_EnableSsh_Title,
						null,
						Messages.EnableDiegoCommand_EnableSsh_Message,
						MessageDialog.QUESTION_WITH_CANCEL,
						new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL },
						0);

				boolean enableSsh = false;
				int result = dialog.open();
				if (result == 0)
					enableSsh = true;
				else if (result == 1)
					enableSsh = false;
				else
					return null;

				// Diego is always requested here; only the SSH flag depends on the user's answer.
				doRun(cloudServer, cloudModule, true, enableSsh);
			}
		}
		return null;
	}

	protected void doRun(CloudFoundryServer server, CloudFoundryApplicationModule appModule, boolean enableDiego,
			boolean enableSsh) {
		enableDiego(server, appModule, enableDiego, enableSsh);
	}

	/**
	 * Matches on the name only, so with overloads the last method returned by getMethods wins and
	 * argument types are not checked; only public methods are seen. An unknown name or any
	 * invocation failure becomes a RuntimeException, with the original exception wrapped as its
	 * cause.
	 */
	protected static Object invokeMethod(Object obj, String methodName, Object... params) {
		Method match = null;
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(methodName)){
				match = m;
			}
		}
		if (match == null) {
			throw new RuntimeException("Unable to locate " + obj.getClass().getName() + "." + methodName);
		}
		try {
		return match.invoke(obj, params);
		} catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void enableDiego(CloudFoundryServer server, CloudFoundryApplicationModule appModule, boolean enableDiego,
			boolean enableSsh) {
		final CloudFoundryServer cloudServer = server;

		Job job = new Job(Messages.EnableDiegoCommand_ENABLE_JOB_NAME) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// Progress is split into 100 units, with 25 for the backend update and 25 for the
				// SSH update; done() in the finally block completes the monitor whichever path is
				// taken.
				SubMonitor subProgress = SubMonitor.convert(monitor, 100);
				try {
					CloudBehaviourOperations operations = cloudServer.getBehaviour().operations();

					Object operation = invokeMethod(operations, "updateApplicationDiego",
							appModule, enableDiego);
					try {
						invokeMethod(operation, "run", subProgress.newChild(25));
					}
					catch (Exception e)
					{
						// Reflection wraps failures in RuntimeException and
						// InvocationTargetException, so the root cause is dug out before checking
						// whether the server rejected a backend change. That case is logged and
						// returned as an error status; anything else is rethrown unchecked.
						Throwable t = extractException(e);
		
						if (t instanceof CloudFoundryException && ((CloudFoundryException)t).getDescription()!=null && ((CloudFoundryException)t).getDescription().contains("You cannot select the backend on which to run this application")) {
							CloudFoundryException cfe = (CloudFoundryException) t;
							Status error = new Status(IStatus.ERROR, CloudFoundryPlugin.PLUGIN_ID,
									Messages.Error_CloudFoundryServerDoesNotSupportBackendChange, cfe);
							CloudFoundryPlugin.getDefault().getLog().log(error);
							return error;
						}
						else 
						{
							if (t instanceof RuntimeException)
								throw (RuntimeException)t;
							else
								throw new RuntimeException(t);
						}
					}
					// SSH is enabled only when an SSH code can be obtained. If fetching the code
					// fails, the error is printed and the job ends with it.
					if (enableSsh) {
						String sshCode = null;
						try {

						CloudFoundryServerBehaviour cfsb = cloudServer.getBehaviour();
						Object clientSupport = invokeMethod(cfsb, "getSshClientSupport", monitor);
						sshCode = (String) invokeMethod(clientSupport, "getSshCode");
						}
						catch(Exception e)
						{
							e.printStackTrace();
							return new Status(IStatus.ERROR, CloudFoundryPlugin.PLUGIN_ID, extractException(e).getLocalizedMessage(), e);
						}
						// The SSH update runs only when a non-null code came back; a null code
						// skips it without any status.
						if (sshCode != null) {
							CloudBehaviourOperations cbo = cloudServer.getBehaviour().operations();
							operation = invokeMethod(cbo, "updateApplicationEnableSsh", appModule, enableSsh);
							invokeMethod(operation, "run", subProgress.newChild(25));
						}
					}
					// Refreshes the module every 2.5 seconds until its run state leaves UNKNOWN or
					// the job is cancelled; an interrupt during the sleep ends the job with an
					// unchecked exception.
					do {
						try {
							Thread.sleep(2500);
							cloudServer.getBehaviour().operations().updateModule(appModule.getLocalModule())
									.run(new NullProgressMonitor());

						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					} while (!monitor.isCanceled() && appModule.getRunState() == ApplicationRunState.UNKNOWN);
				} catch (CoreException e) {

					// The reflective calls rethrow everything unchecked, so only the directly
					// called operations, such as the polling refresh, can land here; they are
					// logged with the conversion error message.
					Status error = new Status(IStatus.ERROR, CloudFoundryPlugin.PLUGIN_ID,
							Messages.Error_UnableToConvertToDiego, e);
					CloudFoundryPlugin.getDefault().getLog().log(error);

					return error;
				} finally {
					subProgress.done();
				}
				return Status.OK_STATUS;

			}

		};

		job.schedule();
	}

	private CloudFoundryApplicationModule getSelectedCloudAppModule() {

		CloudFoundryServer cloudServer = (CloudFoundryServer) selectedServer.loadAdapter(CloudFoundryServer.class, null);

		return cloudServer.getExistingCloudModule(selectedModule);
	}

	/**
	 * Peels off RuntimeException, CoreException and InvocationTargetException layers until one has
	 * no cause or a different type appears. Example: a RuntimeException wrapping an
	 * InvocationTargetException that wraps an IOException returns the IOException.
	 */
	public static Throwable extractException(Throwable curr) {
		if (curr == null) {
			return null;
		}

		while (curr != null) {

			if (curr instanceof RuntimeException) {
				RuntimeException re = (RuntimeException) curr;

				if (re.getCause() == null) {
					return re;
				}
				curr = re.getCause();
				continue;
			}

			if (curr instanceof CoreException) {
				CoreException re = (CoreException) curr;

				if (re.getCause() == null) {
					return re;
				}
				curr = re.getCause();
				continue;
			}

			if (curr instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) curr;
				if (ite.getCause() == null) {
					return ite;
				}
				curr = ite.getCause();
				continue;
			}
			return curr;
		}

		return null;
	}

}
