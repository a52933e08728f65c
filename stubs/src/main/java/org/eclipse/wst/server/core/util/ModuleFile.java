/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.util;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.model.IModuleFile;

public class ModuleFile implements IModuleFile {
	private final IFile file;
	private final File ioFile;
	private final String name;
	private final IPath path;

	public ModuleFile(IFile file, String name, IPath path) {
		this.file = file;
		this.ioFile = null;
		this.name = name;
		this.path = path;
	}

	public ModuleFile(File file, String name, IPath path) {
		this.file = null;
		this.ioFile = file;
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public IPath getModuleRelativePath() {
		return path;
	}

	/**
	 * Recomputed from the disk file on every call, whereas the Web Tools class fixes the stamp
	 * when the file object is made.
	 */
	public long getModificationStamp() {
		File f = ioFile != null ? ioFile : file.getLocation().toFile();
		return f.lastModified() + f.length();
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IFile.class && file != null) {
			return (T) file;
		}
		if (adapter == File.class && ioFile != null) {
			return (T) ioFile;
		}
		return null;
	}

	public String toString() {
		return "ModuleFile [" + path + "/" + name + "]";
	}
}
