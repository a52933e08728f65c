/* Stand-in for the Web Tools server UI plug-in (org.eclipse.wst.server.ui): its preferences, held in memory. */
package org.eclipse.wst.server.ui.internal;

import org.eclipse.core.runtime.Preferences;

@SuppressWarnings("deprecation")
public class ServerUIPlugin {
	private static final ServerUIPlugin instance = new ServerUIPlugin();
	private final Preferences preferences = new Preferences();

	public static ServerUIPlugin getInstance() {
		return instance;
	}

	public static Preferences getPreferences() {
		return instance.preferences;
	}

	public Preferences getPluginPreferences() {
		return preferences;
	}
}
