/* Stand-in for the Cloud Foundry Tools UI (org.eclipse.cft.server.ui): only the members the project calls. */
package org.eclipse.cft.server.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cft.server.core.AbstractCloudFoundryUrl;
import org.eclipse.cft.server.core.ICloudFoundryUrlProvider;
import org.eclipse.cft.server.core.internal.CloudFoundryPlugin;
import org.eclipse.cft.server.ui.internal.CFUiUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class CloudUIUtil {
	/** The default URL, then the others, of the URL provider contributed for the server type. */
	public static List<AbstractCloudFoundryUrl> getAllUrls(String serverTypeId) throws CoreException {
		List<AbstractCloudFoundryUrl> urls = new ArrayList<AbstractCloudFoundryUrl>();
		for (IConfigurationElement element : CloudFoundryPlugin.getElements("branding")) {
			if (serverTypeId.equals(element.getAttribute("serverTypeId"))) {
				ICloudFoundryUrlProvider provider = (ICloudFoundryUrlProvider) element.createExecutableExtension("urlProviderClass");
				if (provider.getDefaultUrl() != null) {
					urls.add(provider.getDefaultUrl());
				}
				if (provider.getNonDefaultUrls() != null) {
					urls.addAll(provider.getNonDefaultUrls());
				}
			}
		}
		return urls;
	}

	public static void openUrl(String location) {
		CFUiUtil.openUrl(location);
	}
}
