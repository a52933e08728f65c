/*
 * Matches each log message against a regular expression and sets a flag at the first match. The
 * flag is never reset, and errors are only traced.
 */
package com.ibm.cftools.branding.internal;

import java.util.regex.Pattern;

import org.cloudfoundry.client.lib.ApplicationLogListener;
import org.cloudfoundry.client.lib.domain.ApplicationLog;

/**
 * Listens to an application's log and tells whether a message matched the started pattern.
 */
public class LoggregatorListener implements ApplicationLogListener {

	private final Pattern pattern;

	/**
	 * Volatile, so a match recorded in onMessage on one thread is seen by foundMessage called on
	 * another.
	 */
	private volatile boolean found = false;

	public LoggregatorListener(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	public void onMessage(ApplicationLog log) {
		// find matches anywhere within the message; a null log or message is skipped.
		if (log != null && log.getMessage() != null && pattern.matcher(log.getMessage()).find()) {
			found = true;
		}
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onError(Throwable exception) {
		Trace.trace((byte) 1, "Error reading the application log", exception); //$NON-NLS-1$
	}

	public boolean foundMessage() {
		return found;
	}
}
