/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core;

import java.io.File;

/** The archive of an application, as the zip file that is uploaded. */
public interface CFApplicationArchive {
	String getName();

	File getFile();
}
