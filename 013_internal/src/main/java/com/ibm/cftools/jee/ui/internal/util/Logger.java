package com.ibm.cftools.jee.ui.internal.util;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.osgi.service.debug.DebugTrace;

/**
 * Debug trace of bundle com.ibm.cftools.jee.ui. Registered by the activator as a DebugOptionsListener, so the
 * flags follow the bundle's /debug/info, /debug/warning and /debug/error options.
 */
public class Logger implements DebugOptionsListener {
	private static final String PLUGIN_ID = "com.ibm.cftools.jee.ui"; //$NON-NLS-1$

	public static boolean INFO = false;
	public static boolean WARNING = false;
	public static boolean ERROR = false;

	private static DebugTrace trace;

	@Override
	public void optionsChanged(DebugOptions options) {
		trace = options.newDebugTrace(PLUGIN_ID);
		INFO = options.getBooleanOption(PLUGIN_ID + "/debug/info", false); //$NON-NLS-1$
		WARNING = options.getBooleanOption(PLUGIN_ID + "/debug/warning", false); //$NON-NLS-1$
		ERROR = options.getBooleanOption(PLUGIN_ID + "/debug/error", false); //$NON-NLS-1$
	}

	public static void println(String option, Object source, String method, String text) {
		println(option, source, method, text, null);
	}

	public static void println(String option, Object source, String method, String text, Throwable t) {
		if (trace != null) {
			String className = source == null ? "" : (source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName()); //$NON-NLS-1$
			trace.trace(option, className + " " + method + ": " + text, t); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
