/*
 * Checks, through reflection on the action's nested filter class, that creating the filter turns
 * the Server UI plug-in's external-adapter preference off and that clearing it puts back the value
 * found at creation. It also checks that running the welcome action with no workbench throws while
 * leaving the preference set.
 */
package com.ibm.cftools.welcome.doc.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;
import org.junit.jupiter.api.Test;

import host.IdeHost;

@SuppressWarnings("deprecation")
class OpenNewServerWizardWithBluemixTest {
	@Test
	void theExternalAdapterPreferenceIsSwitchedOffAndPutBack() throws Exception {
		// The platform is started first because the preference store below comes from the running
		// Server UI plug-in.
		IdeHost.start(new File("target/platform"));
		Class<?> filterClass = Class.forName(OpenNewServerWizardWithBluemix.class.getName() + "$ExtAdaptersFilter");
		Method create = filterClass.getMethod("create");
		Method clear = filterClass.getMethod("clear");
		create.setAccessible(true);
		clear.setAccessible(true);
		Preferences prefs = ServerUIPlugin.getInstance().getPluginPreferences();
		prefs.setValue("external-adapter", true);
		Object filter = create.invoke(null);
		assertFalse(prefs.getBoolean("external-adapter"));
		clear.invoke(filter);
		assertTrue(prefs.getBoolean("external-adapter"));
		// A second clear leaves the restored value as it is, so clearing twice does no harm.
		clear.invoke(filter);
		assertTrue(prefs.getBoolean("external-adapter"));

		// When the preference is already false, create then clear keeps it false, because clear
		// restores what create found rather than a fixed true.
		prefs.setValue("external-adapter", false);
		clear.invoke(create.invoke(null));
		assertFalse(prefs.getBoolean("external-adapter"));

		// Without a workbench the wizard cannot open; the preference is put back all the same.
		prefs.setValue("external-adapter", true);
		assertThrows(IllegalStateException.class, () -> new OpenNewServerWizardWithBluemix().run(null, new Properties()));
		assertEquals(true, prefs.getBoolean("external-adapter"));
	}
}
