/*
 * Opens the new-server wizard from an intro page, limited to the "com.ibm.cftools.server" entry,
 * with the server UI's "external-adapter" preference switched off while it shows.
 * ExtAdaptersFilter notes whether that preference was on and turns it off, and clear() turns it
 * back on after the wizard call returns or throws.
 */
package com.ibm.cftools.welcome.doc.action;

import com.ibm.cftools.branding.internal.Trace;

import java.util.Properties;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.wst.server.ui.ServerUIUtil;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;

public class OpenNewServerWizardWithBluemix implements IIntroAction {

	@Override
	public void run(IIntroSite iIntroSite, Properties params) {
		// Must run before the wizard opens so the preference is already off when the wizard builds
		// its list.
		ExtAdaptersFilter filter = ExtAdaptersFilter.create();
		try {
			ServerUIUtil.showNewServerWizard(
		            PlatformUI.getWorkbench().getDisplay().getActiveShell(),
		            null, // any module type
		            null, // any module version
		         "com.ibm.cftools.server");
		} finally {
			// Sits in finally so the preference is restored even if the wizard throws.
			filter.clear();
			filter = null;
		}
	}
	
	private static class ExtAdaptersFilter {
		/**
		 * True only when create() found the preference on, so clear() restores exactly that case.
		 */
		private boolean hasExtAdapters = false;
		private Preferences prefs = null;
		
		private static final String PREF_EXT_ADAPTER = "external-adapter"; //$NON-NLS-1$
		
		static public ExtAdaptersFilter create() {
			final ExtAdaptersFilter filter = new ExtAdaptersFilter();
			
			try {
				// Turn off the auto discovery option for downloadables
				ServerUIPlugin.getPreferences();
				
				filter.prefs = ServerUIPlugin.getInstance().getPluginPreferences();
				filter.hasExtAdapters = filter.prefs.getBoolean(PREF_EXT_ADAPTER);
				if (filter.hasExtAdapters)
					filter.prefs.setValue(PREF_EXT_ADAPTER, false);
			} catch (Exception e) {
				// A failure is only traced, and the wizard still opens with the preference
				// unchanged.
				Trace.trace((byte) 1, "Exception while filtering out downloadable adapters", e); //$NON-NLS-1$
			}
			
			return filter;
		}
		
		public void clear() {
			if (hasExtAdapters) {
				// Restore the auto discovery option for downloadables
				prefs.setValue(PREF_EXT_ADAPTER, true);
			}
			
			// With the fields reset, a second clear() does nothing.
			this.prefs = null;
			this.hasExtAdapters = false;
		}
	}
}
