/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui.internal.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.ui.IServerModule;

/** Reads the selected server, or server module, from the event's "selection" variable. */
public abstract class BaseCommandHandler extends AbstractHandler {
	protected IServer selectedServer;
	protected IModule selectedModule;

	protected void initializeSelection(ExecutionEvent event) {
		selectedServer = null;
		selectedModule = null;
		Object context = event.getApplicationContext();
		Object selection = context instanceof IEvaluationContext ? ((IEvaluationContext) context).getVariable("selection") : null;
		Object element = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		if (element instanceof IServer) {
			selectedServer = (IServer) element;
		} else if (element instanceof IServerModule) {
			IServerModule serverModule = (IServerModule) element;
			selectedServer = serverModule.getServer();
			IModule[] module = serverModule.getModule();
			selectedModule = module[module.length - 1];
		}
	}
}
