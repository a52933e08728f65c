/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.application;

import java.io.File;
import java.util.zip.ZipFile;

import org.eclipse.cft.server.core.CFApplicationArchive;

public class ZipArchive implements CFApplicationArchive {
	private final ZipFile zipFile;

	public ZipArchive(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	public String getName() {
		return new File(zipFile.getName()).getName();
	}

	public File getFile() {
		return new File(zipFile.getName());
	}
}
