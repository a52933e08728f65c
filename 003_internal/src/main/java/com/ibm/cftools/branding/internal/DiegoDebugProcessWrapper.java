package com.ibm.cftools.branding.internal;

import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Presents the SSH session of a Diego debug tunnel as a Process: it runs while the session is
 * connected, and destroying it disconnects the session.
 */
public class DiegoDebugProcessWrapper extends Process {

	private final Session session;

	public DiegoDebugProcessWrapper(Session session) {
		this.session = session;
	}

	@Override
	public OutputStream getOutputStream() {
		return OutputStream.nullOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public InputStream getErrorStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public int waitFor() throws InterruptedException {
		while (session.isConnected()) {
			Thread.sleep(500);
		}
		return 0;
	}

	@Override
	public int exitValue() {
		if (session.isConnected()) {
			throw new IllegalThreadStateException("The debug session is still connected"); //$NON-NLS-1$
		}
		return 0;
	}

	@Override
	public void destroy() {
		session.disconnect();
	}
}
