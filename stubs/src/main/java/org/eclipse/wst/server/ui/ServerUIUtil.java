/* Stand-in for the Web Tools server UI (org.eclipse.wst.server.ui): the new-server wizard is part of the workbench, which is not brought up here. */
package org.eclipse.wst.server.ui;

import org.eclipse.swt.widgets.Shell;

public class ServerUIUtil {
	/** The wizard needs the workbench, which is not brought up here: no server is made. */
	public static boolean showNewServerWizard(Shell shell, String typeId, String versionId, String serverTypeId) {
		return false;
	}
}
