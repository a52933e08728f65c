/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDelegate;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/** The default application wizard has no pages of its own here. */
public class DefaultApplicationWizardDelegate extends ApplicationWizardDelegate {
	public List<IWizardPage> getWizardPages(ApplicationWizardDescriptor descriptor, IServer server, IModule module) {
		return new ArrayList<IWizardPage>();
	}
}
