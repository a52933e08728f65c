/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal.connection;

public interface IApplicationNotificationListener {
	enum State {
		UNKNOWN, INSTALLED, STARTING, STARTED, STOPPING, STOPPED
	}

	void handleApplicationUpdated();

	void handleApplicationUpdateFailed();

	void handleState(State oldState, State newState);
}
