/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State bits per application name, and the states some applications are expected to reach: an
 * expectation is met, and dropped, once the application has one of its bits.
 */
public class ApplicationStateTracker {
	private final Map<String, Integer> states = new HashMap<String, Integer>();
	private final Map<String, Integer> expected = new HashMap<String, Integer>();

	public synchronized void addApplicationState(String appName, int state) {
		int value = states.containsKey(appName) ? states.get(appName) | state : state;
		states.put(appName, value);
		Integer wanted = expected.get(appName);
		if (wanted != null && (wanted & value) != 0) {
			expected.remove(appName);
		}
	}

	public synchronized void andOpAppState(String appName, int mask) {
		if (states.containsKey(appName)) {
			states.put(appName, states.get(appName) & mask);
		}
	}

	public synchronized boolean hasApplicationState(String appName, int state) {
		Integer value = states.get(appName);
		return value != null && (value & state) != 0;
	}

	public synchronized void addExpectedState(String appName, int state) {
		expected.put(appName, state);
	}

	public synchronized void removeExpectedState(String appName) {
		expected.remove(appName);
	}

	public synchronized void clearExpectedStates() {
		expected.clear();
	}

	public synchronized int getExpectedStatesSize() {
		return expected.size();
	}

	public synchronized Set<String> getExpectantAppNames() {
		return new HashSet<String>(expected.keySet());
	}

	public synchronized Set<String> getAppNames() {
		return new HashSet<String>(states.keySet());
	}
}
