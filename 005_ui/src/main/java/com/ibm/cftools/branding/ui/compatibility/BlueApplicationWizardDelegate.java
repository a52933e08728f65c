/*
 * Abstract wizard delegate that adds nothing to ApplicationWizardDelegate except requiring each
 * concrete subclass to supply the application wizard's pages.
 */
package com.ibm.cftools.branding.ui.compatibility;

import java.util.List;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDelegate;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDescriptor;
import org.eclipse.jface.wizard.IWizardPage;

@SuppressWarnings("restriction")
public abstract class BlueApplicationWizardDelegate extends
		ApplicationWizardDelegate {
	
	/**
	 * Each concrete subclass builds the page list from the given descriptor, server and
	 * application module.
	 */
	public abstract List<IWizardPage> getWizardPages(ApplicationWizardDescriptor applicationDescriptor, CloudFoundryServer cloudServer, CloudFoundryApplicationModule applicationModule);

}
