/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui;

import org.eclipse.cft.server.core.CFServiceOffering;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.wst.server.core.IServer;

public interface ICloudFoundryServiceWizardIconProvider {
	ImageDescriptor getServiceIcon(CFServiceOffering offering, IServer cloudServer);
}
