/*
 * Turns the framework's wizard-page request, which gives a generic server and module, into a call
 * that uses the Cloud Foundry server and its existing application module. Subclasses implement
 * only the three-argument overload that takes those richer types.
 */
package com.ibm.cftools.branding.ui.compatibility;

import java.util.List;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.CloudServerUtil;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDelegate;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDescriptor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public abstract class BlueApplicationWizardDelegate extends ApplicationWizardDelegate {
	@Override
	public List<IWizardPage> getWizardPages(ApplicationWizardDescriptor descriptor,
			IServer server,
			IModule module) {
		// If the server cannot be adapted, the stack trace is printed and null is returned in
		// place of a page list, so the abstract overload is never reached.
		CloudFoundryServer cloudServer = null;
		try {
			cloudServer = CloudServerUtil.getCloudServer(server);
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}

		CloudFoundryApplicationModule applicationModule = cloudServer.getExistingCloudModule(module);

		return getWizardPages( descriptor, cloudServer, applicationModule);
	}

	public abstract List<IWizardPage> getWizardPages(ApplicationWizardDescriptor applicationDescriptor,
			CloudFoundryServer cloudServer,
			CloudFoundryApplicationModule applicationModule);

}
