package com.ibm.cftools.branding.ui.internal;

import com.ibm.cftools.branding.internal.BluemixProperties;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.ui.IServerModule;

/**
 * Tests the Bluemix menu properties of a module selected on a server: each property name is handed
 * to BluemixProperties for the module and its Bluemix server.
 */
public class BluemixPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (!(receiver instanceof IServerModule)) {
			return false;
		}
		IServerModule serverModule = (IServerModule) receiver;
		CloudFoundryBluemixServer cfbs = (CloudFoundryBluemixServer) serverModule.getServer().loadAdapter(CloudFoundryBluemixServer.class, null);
		IModule[] modules = serverModule.getModule();
		if (cfbs == null || modules == null || modules.length == 0) {
			return false;
		}
		boolean value = BluemixProperties.valueOf(property).testProperty(modules, cfbs);
		return expectedValue == null ? value : expectedValue.equals(value);
	}
}
