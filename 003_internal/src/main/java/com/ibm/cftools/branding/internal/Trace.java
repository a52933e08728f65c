package com.ibm.cftools.branding.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.osgi.service.debug.DebugTrace;

/**
 * Trace of bundle com.ibm.cftools.branding, on while its /debug option is on. The level byte picks
 * the option the line is written under; errors also go to the bundle's log.
 */
public class Trace implements DebugOptionsListener {
	private static final String PLUGIN_ID = "com.ibm.cftools.branding"; //$NON-NLS-1$

	private static final String[] LEVEL_OPTIONS = { "/debug/info", "/debug/warning", "/debug/error" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static boolean ENABLED = false;

	private static DebugTrace trace;

	@Override
	public void optionsChanged(DebugOptions options) {
		trace = options.newDebugTrace(PLUGIN_ID);
		ENABLED = options.getBooleanOption(PLUGIN_ID + "/debug", false); //$NON-NLS-1$
	}

	public static void trace(byte level, String s) {
		trace(level, s, null);
	}

	public static void trace(byte level, String s, Throwable t) {
		if (ENABLED && trace != null) {
			trace.trace(level >= 0 && level < LEVEL_OPTIONS.length ? LEVEL_OPTIONS[level] : "/debug", s, t); //$NON-NLS-1$
		}
	}

	public static void logError(String s, Throwable t) {
		trace((byte) 2, s, t);
		if (Platform.getBundle(PLUGIN_ID) != null) {
			Platform.getLog(Platform.getBundle(PLUGIN_ID)).log(new Status(IStatus.ERROR, PLUGIN_ID, s, t));
		}
	}
}
