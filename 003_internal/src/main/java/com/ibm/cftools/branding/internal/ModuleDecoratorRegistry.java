package com.ibm.cftools.branding.internal;

import org.eclipse.ui.PlatformUI;

/**
 * Refreshes the decoration of the modules in the Servers view after their modes change.
 */
public class ModuleDecoratorRegistry {

	public static final String MODULE_DECORATOR_ID = "com.ibm.cftools.branding.ui.moduleDecorator"; //$NON-NLS-1$

	public static void refreshModuleDecorator() {
		// Without a running workbench there is no view to refresh.
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					PlatformUI.getWorkbench().getDecoratorManager().update(MODULE_DECORATOR_ID);
				}
			});
		}
	}
}
