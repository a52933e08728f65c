/*
 * Names boolean tests that take a module selection and a Bluemix server, and each constant
 * overrides testProperty. The module-based tests read only modules[0], so callers must pass a
 * non-empty array. The Liberty and RXA tests ignore both arguments and ask the OSGi platform
 * instead.
 */
package com.ibm.cftools.branding.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.osgi.framework.Bundle;

public enum BluemixProperties {
	isNodejsApplication {
		@Override
		public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
			// The root is the first entry. Its module type id is compared to the Node.js module
			// type constant.
			IModule root = modules[0];
			return root.getModuleType().getId().equals(BluemixProperties.ID_NODE_MODULE);
		}
	},
	isModuleDebugging {
		@Override
		public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
			// The debug, dev-mode and health-center tests each delegate to the server's behaviour,
			// keyed by the root module.
			return cfbs.getBehaviour().isDebug(modules[0]);
		}
	},
	isDevModeEnabled {
		@Override
		public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
			return cfbs.getBehaviour().isDevMode(modules[0]);
		}
	},
	isHcEnabled {
		@Override
		public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
			return cfbs.getBehaviour().isHealthCenterEnabled(modules[0]);
		}
	},
	isLibertyInstalled {
		@Override
		public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
			// Platform.getBundle returns null when no bundle with this id is available, so a
			// non-null result means Liberty tools are present.
			Bundle plugin = Platform.getBundle(LibertyToolsPluginId);
			if ( plugin != null ){
				return true;
			}
			return false;
		}
	},
	isRXAInstalled {
		@Override
		public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			// Collects the contributions to the Liberty extension point whose element name is
			// platformHandlerProvider.
			IConfigurationElement[] cf = registry.getConfigurationElementsFor(LibertyRegistryType, PlatformHandlerProviderElementId);
			
			if ( cf == null ) {
				return false;
			}
			
			// Returns true at the first contribution whose type attribute equals SSH_KEYLESS, and
			// false if none does.
			for ( IConfigurationElement ce : cf ) {
				String type = ce.getAttribute(RegistryAttributeType);
				if ( type.equals(LibertyRegistryValueSSHkeyless)) {
					return true;
				}
			}
			return false;
		}
	};
	
	private static final String LibertyToolsPluginId = "com.ibm.ws.st.core";
	private static final String LibertyRegistryType = "com.ibm.ws.st.common.core.ext";
	private static final String PlatformHandlerProviderElementId = "platformHandlerProvider";
	private static final String RegistryAttributeType = "type";
	private static final String LibertyRegistryValueSSHkeyless = "SSH_KEYLESS";
	private static final String ID_NODE_MODULE = "com.ibm.cftools.nodejs.module" ;
	
	/**
	 * Default result for any constant that does not override the test.
	 */
	public boolean testProperty(IModule[] modules, CloudFoundryBluemixServer cfbs) {
		return false;
	}

	/**
	 * Yields -1 for a null or empty selection. Otherwise it returns the server's state for the
	 * whole module path, e.g. a two-element array for a child module.
	 */
	protected static int getDeployedAppState(IModule[] modules, IServer server) {
		return modules != null && modules.length > 0 ? server.getModuleState(modules) : -1;
	}
}
