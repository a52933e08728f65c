/*
 * Externalized message strings: the static block has NLS fill each public static String field from
 * the Messages properties bundle by matching field names, so every field needs a key of the same
 * name there.
 */
package com.ibm.cftools.packageserver.core.internal;

import org.eclipse.osgi.util.NLS;

/**
 * String externalization wrapper.
 */
public class Messages extends NLS {
	static {
		NLS.initializeMessages("com.ibm.cftools.packageserver.core.internal.Messages", Messages.class); //$NON-NLS-1$
	}
	
	public static String MSG_DIAGNOSTIC_COMMAND_FAILED_WITH_RC;
	public static String MSG_COMMAND_USED;
	public static String MSG_GENERAL_COMMAND_FAILED;
	public static String MSG_PACKAGE_SERVER_COMMAND_FAILED;
	public static String MSG_PACKAGE_SERVER_APPLICATION_CREATION_FAILED;
	public static String E_ValidateDeploymentInfo;
	
	public static String packageServerTask;
}
