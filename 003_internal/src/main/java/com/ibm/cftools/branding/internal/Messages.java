/*
 * Holds the bundle's localized strings: on class load, NLS fills each public static String field
 * from the properties bundle named by BUNDLE_NAME, matching keys to field names.
 */
package com.ibm.cftools.branding.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cftools.branding.internal.Messages"; //$NON-NLS-1$

	static {
		// Runs once when the class loads, before any field can be read. A field and its key must
		// keep the same name, because NLS binds them by name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	public static String EnableDiegoCommand_ENABLE_JOB_NAME;
	public static String EnableDiegoCommand_EnableSsh_Message;
	public static String EnableDiegoCommand_EnableSsh_Title;
	public static String EnableSshCommand_ENABLE_JOB_NAME;
	public static String Error_CloudFoundryServerDoesNotSupportBackendChange;
	public static String Error_DebuggingNodeJs630AndUpIsOnlySupportedOnDiego;
	public static String Error_DiegoNotNativelySupported;
	public static String Error_UnableToConvertToDiego;
	public static String IBMBluemixAuSydServerRegionName;
	public static String IBMBluemixMainServerRegionName;
	public static String IBMBluemixUKServerRegionName;
	public static String errorApplicationStop;
	public static String errorPackageServerRunning;
	public static String messageRetrieveStates;
	public static String messageTunnelDebug;
	public static String messageUpdateDevMode;
	public static String messageUpdateNormalMode;
	public static String publishWaitingForStatus;
	public static String publishingModule;
	public static String warningApplicationNotStarted;
}
