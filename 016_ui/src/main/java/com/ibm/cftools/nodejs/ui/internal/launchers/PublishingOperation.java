package com.ibm.cftools.nodejs.ui.internal.launchers;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IServer;

/**
 * Listens to one publish and hands its result to the thread waiting for it.
 */
public class PublishingOperation implements IServer.IOperationListener {

	private IStatus status;

	@Override
	public synchronized void done(IStatus result) {
		status = result;
		notifyAll();
	}

	/**
	 * Waits until the publish has ended and returns its status.
	 */
	public synchronized IStatus getPublishStatus() {
		while (status == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return Status.CANCEL_STATUS;
			}
		}
		return status;
	}
}
