/*
 * Starts an Apache SSHD server on loopback with a free port and a password check, then connects
 * JSch sessions to it. NodeSshSessionManager must report an app only while its recorded session is
 * connected, keep one session per app name, let a newer session replace an older one and drop the
 * entry on removal.
 */
package com.ibm.cftools.nodejs.core.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

class NodeSshSessionManagerTest {
	/**
	 * Host key checking is off because the server's key is generated into target/hostkey.ser
	 * rather than known beforehand; the connect waits at most 10000 ms.
	 */
	static Session connect(int port) throws Exception {
		Session session = new JSch().getSession("user", "127.0.0.1", port);
		session.setPassword("secret");
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(10000);
		return session;
	}

	@Test
	void oneSessionPerAppWhichIsDroppedOnceDisconnected() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target/hostkey.ser")));
		sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshd.start();
		try {
			Session session = connect(sshd.getPort());
			NodeSshSessionManager manager = NodeSshSessionManager.getInstance();
			assertFalse(manager.isActiveSshSession("app"));
			manager.addActiveSshSession("app", session);
			// A null app name must be accepted without throwing.
			manager.addActiveSshSession(null, session);
			assertTrue(manager.isActiveSshSession("app"));
			assertFalse(manager.isActiveSshSession("other"));
			session.disconnect();
			// After the disconnect the app is no longer active, although nothing was removed from
			// the manager.
			assertFalse(manager.isActiveSshSession("app"));
			manager.addActiveSshSession("app", session);
			Session newer = connect(sshd.getPort());
			manager.addActiveSshSession("app", newer);
			assertTrue(manager.isActiveSshSession("app"));
			manager.removeActiveSshSession("app");
			assertFalse(manager.isActiveSshSession("app"));
			newer.disconnect();
		} finally {
			sshd.stop();
		}
	}
}
