package com.ibm.cftools.branding;

import com.ibm.cftools.branding.internal.Trace;
import com.ibm.cftools.branding.internal.util.Logger;

import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.framework.BundleContext;

/**
 * The activator of bundle com.ibm.cftools.branding. It registers the Logger and the Trace for the
 * bundle's debug options and keeps the bundle's instance preferences.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.cftools.branding"; //$NON-NLS-1$

	/**
	 * How long a publish waits for the application's state, in milliseconds; negative waits with no
	 * limit and zero does not wait.
	 */
	public static final String PREFERENCE_PUBLISH_WAIT_TIME_MS = "publishWaitTimeMS"; //$NON-NLS-1$

	public static final long DEFAULT_PUBLISH_WAIT_TIME_MS = 60 * 1000L;

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		Hashtable<String, String> props = new Hashtable<String, String>(4);
		props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
		context.registerService(DebugOptionsListener.class.getName(), new Logger(), props);
		context.registerService(DebugOptionsListener.class.getName(), new Trace(), props);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public long getPreferencePublishWaitTimeMS() {
		return getPreferences().getLong(PREFERENCE_PUBLISH_WAIT_TIME_MS, DEFAULT_PUBLISH_WAIT_TIME_MS);
	}

	private static IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	public static String getPreference(String key, String defaultValue) {
		return getPreferences().get(key, defaultValue);
	}

	/**
	 * Stores the value, or removes the key for a null value, and saves the preferences.
	 */
	public static void setPreference(String key, String value) {
		IEclipsePreferences prefs = getPreferences();
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.put(key, value);
		}
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Trace.logError("Cannot save the preference " + key, e); //$NON-NLS-1$
		}
	}
}
