/*
 * Writes the files of a Cloud Foundry application's local module into a temporary zip that is
 * removed when the JVM exits. createZipFile loads the module's ModuleDelegate, opens the zip and
 * passes the top-level members to addResources. addResources descends into folders and copies each
 * file backed by a workspace IFile under its module-relative path. An IOException becomes a
 * CoreException whose message names the deployed application.
 */
package com.ibm.cftools.nodejs.core.internal.util;

import com.ibm.cftools.nodejs.core.internal.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.ModuleDelegate;

/**
 * Builds the zip archive of a Node.js application from its local module's resources.
 */
public class ArchiveUtil {

	/**
	 * Zips the resources of the application's local module into a new temporary file.
	 */
	public static File createZipFile(CloudFoundryApplicationModule appModule, IProgressMonitor monitor) throws CoreException {
		ModuleDelegate delegate = (ModuleDelegate) appModule.getLocalModule().loadAdapter(ModuleDelegate.class, monitor);
		try {
			// createTempFile adds a unique part after the prefix, so repeated archives of one app
			// get separate files.
			File zipFile = File.createTempFile("nodejs-" + appModule.getDeployedApplicationName(), ".zip"); //$NON-NLS-1$
			zipFile.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
				addResources(delegate.members(), out);
			}
			return zipFile;
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cftools.nodejs.core", //$NON-NLS-1$
					NLS.bind(Messages.errorArchiveFailedToCreate, appModule.getDeployedApplicationName()), e));
		}
	}

	private static void addResources(IModuleResource[] resources, ZipOutputStream out) throws IOException, CoreException {
		for (IModuleResource resource : resources) {
			if (resource instanceof IModuleFolder) {
				addResources(((IModuleFolder) resource).members(), out);
			} else if (resource instanceof IModuleFile) {
				IFile file = resource.getAdapter(IFile.class);
				// A module file without an IFile adapter is skipped without an error.
				if (file != null) {
					// The entry name is the module-relative path plus the resource name, made
					// relative so it has no leading slash: path lib and name main.js give
					// lib/main.js.
					out.putNextEntry(new ZipEntry(resource.getModuleRelativePath().append(resource.getName()).makeRelative().toString()));
					try (InputStream in = file.getContents(true)) {
						in.transferTo(out);
					}
					out.closeEntry();
				}
			}
		}
	}
}
