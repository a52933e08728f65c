/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core;

public class ServerEvent {
	public static final int SERVER_CHANGE = 0x0001;
	public static final int MODULE_CHANGE = 0x0002;
	public static final int STATE_CHANGE = 0x0010;
	public static final int PUBLISH_STATE_CHANGE = 0x0020;

	private final int kind;
	private final IServer server;
	private final int state;

	public ServerEvent(int kind, IServer server, int state) {
		this.kind = kind;
		this.server = server;
		this.state = state;
	}

	public int getKind() {
		return kind;
	}

	public IServer getServer() {
		return server;
	}

	public int getState() {
		return state;
	}
}
