package com.ibm.cftools.compatibility.utils;

import java.lang.reflect.Method;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;

/**
 * Helpers for members that only some versions of the Cloud Foundry tools have.
 */
public class CompatibilityUtils {

	/**
	 * The server's OAuth token (JSON) when its Cloud Foundry tools keep one, otherwise null.
	 */
	public static String getTokenIfAvailable(CloudFoundryServer server) {
		try {
			Method getToken = server.getClass().getMethod("getToken"); //$NON-NLS-1$
			return (String) getToken.invoke(server);
		} catch (Exception e) {
			return null;
		}
	}
}
