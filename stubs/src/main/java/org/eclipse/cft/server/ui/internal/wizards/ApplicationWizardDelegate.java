/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui.internal.wizards;

import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public abstract class ApplicationWizardDelegate {
	public abstract List<IWizardPage> getWizardPages(ApplicationWizardDescriptor descriptor, IServer server, IModule module);
}
