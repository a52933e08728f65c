/* Stand-in for the IBM cloud application management client (com.ibm.ws.cloudoe.management.client), used by the Java client process. */
package com.ibm.ws.cloudoe.management.client.tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.ibm.ws.cloudoe.management.client.exception.ClientProxyException;

/** Listens on the local port of a tunnel to an application; the remote end is not reached here. */
public class ClientProxy {
	private final ServerSocket socket;

	public ClientProxy(String appName, int localPort) throws IOException {
		socket = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					// accepted and closed: the application's debug port is not reachable here
				} catch (IOException e) {
					// closed
				}
			}
		}, "ClientProxy " + appName);
		acceptor.setDaemon(false);
		acceptor.start();
		System.out.println("Debug proxy for " + appName + " on port " + socket.getLocalPort() + ": proxy has started");
	}

	public void stop() throws ClientProxyException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new ClientProxyException("Cannot stop the proxy", e);
		}
	}
}
