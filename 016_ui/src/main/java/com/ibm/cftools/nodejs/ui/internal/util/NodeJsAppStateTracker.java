package com.ibm.cftools.nodejs.ui.internal.util;

import com.ibm.cftools.branding.internal.AbstractBluemixAppStateTracker;

/**
 * Tracks the start of a Node.js application: a running instance, or the log message of a Node.js
 * server that has started listening.
 */
public class NodeJsAppStateTracker extends AbstractBluemixAppStateTracker {

	private static final String NODEJS_APP_STARTED_PATTERN = "(?i)(listening|started|running) (on|at)"; //$NON-NLS-1$

	@Override
	protected String getAppStartedPattern() {
		return NODEJS_APP_STARTED_PATTERN;
	}
}
