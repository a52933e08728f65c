/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import org.eclipse.wst.server.core.IModuleType;

public class ModuleType implements IModuleType {
	private final String id;
	private final String version;

	public ModuleType(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public String toString() {
		return id + " " + version;
	}
}
