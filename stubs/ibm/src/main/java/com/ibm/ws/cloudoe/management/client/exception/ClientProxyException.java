/* Stand-in for the IBM cloud application management client (com.ibm.ws.cloudoe.management.client), used by the Java client process. */
package com.ibm.ws.cloudoe.management.client.exception;

public class ClientProxyException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
