/*
 * Abstract delegate over DefaultApplicationWizardDelegate that makes subclasses define their own
 * page list, while still letting them reach the inherited default pages through
 * getDefaultWizardPages.
 */
package com.ibm.cftools.branding.ui.compatibility;

import java.util.List;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.ui.DefaultApplicationWizardDelegate;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDescriptor;
import org.eclipse.jface.wizard.IWizardPage;

@SuppressWarnings("restriction")
public abstract class BlueDefaultApplicationWizardDelegate extends
		DefaultApplicationWizardDelegate {

	/**
	 * Redeclaring the method as abstract hides the inherited implementation, so every concrete
	 * subclass must supply its pages.
	 */
	@Override
	public abstract List<IWizardPage> getWizardPages(
			ApplicationWizardDescriptor applicationDescriptor,
			CloudFoundryServer cloudServer,
			CloudFoundryApplicationModule applicationModule);

	protected List<IWizardPage> getDefaultWizardPages(
			ApplicationWizardDescriptor applicationDescriptor,
			CloudFoundryServer cloudServer,
			CloudFoundryApplicationModule applicationModule) {
		// Calling super is the only route to the parent's pages, because getWizardPages would
		// dispatch to the subclass's own override.
		return super.getWizardPages(applicationDescriptor, cloudServer,
				applicationModule);
	}

}
