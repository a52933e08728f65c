/* Stand-in for the Web Tools server UI (org.eclipse.wst.server.ui): the new-server wizard is part of the workbench, which is not brought up here. */
package org.eclipse.wst.server.ui;

import org.eclipse.swt.widgets.Shell;

public class ServerUIUtil {
	private static String lastServerTypeId;

	/** Records the requested server type; the wizard itself needs the workbench. */
	public static boolean showNewServerWizard(Shell shell, String typeId, String versionId, String serverTypeId) {
		lastServerTypeId = serverTypeId;
		return false;
	}

	public static String getLastServerTypeId() {
		return lastServerTypeId;
	}
}
