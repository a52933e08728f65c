package com.ibm.cftools.nodejs.core.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

class NodeSshSessionManagerTest {
	@Test
	void aMissingOrDisconnectedSessionIsNotActiveAndIsDropped() throws Exception {
		NodeSshSessionManager manager = NodeSshSessionManager.getInstance();
		assertFalse(manager.isActiveSshSession("none"));
		Session disconnected = new JSch().getSession("user", "127.0.0.1", 2222);
		manager.addActiveSshSession("app", disconnected);
		manager.addActiveSshSession(null, disconnected);
		assertFalse(manager.isActiveSshSession("app"));
		disconnected.disconnect();
		assertFalse(manager.isActiveSshSession("app"));
	}
}
