/* Stand-in for the Java launching support (org.eclipse.jdt.launching): an installed Java VM. */
package org.eclipse.jdt.launching;

import java.io.File;

public interface IVMInstall {
	File getInstallLocation();
}
