/*
 * Handles a menu command that turns on SSH for the selected Cloud Foundry application. execute
 * resolves the server and its existing application module, and enableSsh schedules a background
 * job that runs the SSH update operation and then refreshes the module until its run state is no
 * longer UNKNOWN. The update operation is looked up by name through
 * EnableDiegoCommand.invokeMethod, so its failures arrive as unchecked exceptions and not through
 * the CoreException handler.
 */
package com.ibm.cftools.branding.ui.internal;

import com.ibm.cftools.branding.internal.Messages;

import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.application.ApplicationRunState;
import org.eclipse.cft.server.core.internal.client.CloudBehaviourOperations;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.ICloudFoundryOperation;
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

@SuppressWarnings("restriction")
public class EnableSshCommand extends BaseCommandHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		initializeSelection(event);
		if (selectedServer != null) {

			CloudFoundryServer cloudServer = (CloudFoundryServer) selectedServer.loadAdapter(CloudFoundryServer.class,
					null);

			CloudFoundryApplicationModule cloudModule = getSelectedCloudAppModule();

			if (cloudModule != null) {
				// Nothing runs when no existing cloud module matches the selection.
				doRun(cloudServer, cloudModule, true);
			}
		}
		return null;
	}

	protected void doRun(CloudFoundryServer server, CloudFoundryApplicationModule appModule, boolean enableSsh) {
		enableSsh(server, appModule, enableSsh);
	}

	public static void enableSsh(CloudFoundryServer server, CloudFoundryApplicationModule appModule, boolean enableSsh) {
		final CloudFoundryServer cloudServer = server;

		Job job = new Job(Messages.EnableSshCommand_ENABLE_JOB_NAME) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				SubMonitor subProgress = SubMonitor.convert(monitor, 100);
				try {
					CloudBehaviourOperations operations = cloudServer.getBehaviour().operations();

					// The reflective result is cast to ICloudFoundryOperation so it can be run
					// directly; a different return type would fail here with a ClassCastException.
					ICloudFoundryOperation operation = (ICloudFoundryOperation) EnableDiegoCommand.invokeMethod(operations,
							"updateApplicationEnableSsh", appModule, true); //$NON-NLS-1$

					operation.run(subProgress.newChild(25));

					// Polls every 5 seconds, twice the Diego command's interval, and stops on
					// cancellation or once the run state is known; an interrupted sleep aborts the
					// job with an unchecked exception.
					do {
						try {
							Thread.sleep(5000);
							ICloudFoundryOperation op = cloudServer.getBehaviour().operations().updateModule(appModule.getLocalModule());
							op.run(new NullProgressMonitor());

						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					} while (!monitor.isCanceled() && appModule.getRunState() == ApplicationRunState.UNKNOWN);
				} catch (CoreException e) {

					// The failure is logged as an error, but the job itself returns CANCEL_STATUS
					// rather than an error status.
					CloudFoundryPlugin.getDefault()
							.getLog()
							.log(new Status(IStatus.ERROR, CloudFoundryPlugin.PLUGIN_ID, "Unable to enable ssh on application", e)); //$NON-NLS-1$
					return Status.CANCEL_STATUS;
				} finally {
					subProgress.done();
				}
				return Status.OK_STATUS;

			}

		};

		job.schedule();
	}

	private CloudFoundryApplicationModule getSelectedCloudAppModule() {

		// Relies on selectedServer being set; execute calls this only after its null check.
		CloudFoundryServer cloudServer = (CloudFoundryServer) selectedServer.loadAdapter(CloudFoundryServer.class, null);

		return cloudServer.getExistingCloudModule(selectedModule);
	}
}
