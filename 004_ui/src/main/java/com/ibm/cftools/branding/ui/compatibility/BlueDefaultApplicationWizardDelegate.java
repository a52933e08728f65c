/*
 * Built on the default wizard delegate, this turns the IServer/IModule request into a
 * CloudFoundryServer plus its existing application module and forwards both to a protected
 * abstract overload. Subclasses can still get the stock page set through getDefaultWizardPages,
 * which hands the server back as its IServer so the parent's own page-building logic runs.
 */
package com.ibm.cftools.branding.ui.compatibility;

import java.util.List;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.CloudServerUtil;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.ui.DefaultApplicationWizardDelegate;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDescriptor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public abstract class BlueDefaultApplicationWizardDelegate extends DefaultApplicationWizardDelegate {
	@Override
	public List<IWizardPage> getWizardPages(ApplicationWizardDescriptor applicationDescriptor,
			IServer cloudIServer, IModule applicationIModule) {
		// A CoreException while adapting the server is printed and yields null, and the subclass
		// overload is skipped.
		CloudFoundryServer cloudServer = null;
		try {
			cloudServer = CloudServerUtil.getCloudServer(cloudIServer);
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}

		CloudFoundryApplicationModule applicationModule = cloudServer.getExistingCloudModule(applicationIModule);
		
		return getWizardPages(applicationDescriptor,cloudServer,applicationModule);
	}
	
	protected abstract List<IWizardPage> getWizardPages(ApplicationWizardDescriptor applicationDescriptor,
			CloudFoundryServer cloudServer,
			CloudFoundryApplicationModule applicationModule);
			
			
	protected List<IWizardPage> getDefaultWizardPages(ApplicationWizardDescriptor applicationDescriptor,
			CloudFoundryServer cloudServer,
			CloudFoundryApplicationModule applicationModule) {
	
			// The explicit super call reaches the parent's implementation, not this class's
			// override, which would adapt the server again and dispatch back to the subclass.
			return super.getWizardPages(applicationDescriptor, cloudServer.getServer(), applicationModule);
	}
}
