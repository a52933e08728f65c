/* Stand-in for the Cloud Foundry Tools core (org.eclipse.cft.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.cft.server.core.internal.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.cft.server.core.CFApplicationArchive;
import org.eclipse.cft.server.core.internal.CloudErrorUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;

/** Java web modules: the module's resources packaged as a WAR archive. */
public class JavaWebApplicationDelegate extends ApplicationDelegate {
	public boolean providesApplicationArchive(IModule module) {
		return true;
	}

	public CFApplicationArchive getApplicationArchive(IModule module, IServer cloudServer, IModuleResource[] moduleResources, IProgressMonitor monitor) throws CoreException {
		try {
			File war = File.createTempFile("web-" + module.getName(), ".war");
			war.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
				write(moduleResources, out);
			}
			return new ZipArchive(new ZipFile(war));
		} catch (IOException e) {
			throw CloudErrorUtil.toCoreException(e);
		}
	}

	private static void write(IModuleResource[] resources, ZipOutputStream out) throws IOException, CoreException {
		for (IModuleResource r : resources) {
			if (r instanceof IModuleFolder) {
				write(((IModuleFolder) r).members(), out);
			} else if (r instanceof IModuleFile) {
				String path = r.getModuleRelativePath().append(r.getName()).makeRelative().toString();
				out.putNextEntry(new ZipEntry(path));
				IFile file = r.getAdapter(IFile.class);
				try (InputStream in = file != null ? file.getContents() : Files.newInputStream(r.getAdapter(File.class).toPath())) {
					in.transferTo((OutputStream) out);
				}
				out.closeEntry();
			}
		}
	}
}
