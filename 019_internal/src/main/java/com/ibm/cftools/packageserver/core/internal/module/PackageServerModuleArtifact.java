/*
 * Module artifact for a packaged server that carries a list of context strings alongside the
 * wrapped module, whose name it reports.
 */
package com.ibm.cftools.packageserver.core.internal.module;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ModuleArtifactDelegate;

public class PackageServerModuleArtifact extends ModuleArtifactDelegate {
	/**
	 * Starts empty for the first two constructors; the three-argument constructor replaces it with
	 * the caller's list, and getContexts hands back that same list.
	 */
	List<String> contexts = new ArrayList<String>();

	public PackageServerModuleArtifact() {
		super();
	}

	public PackageServerModuleArtifact(IModule module) {
		super(module);
	}

	public PackageServerModuleArtifact(IModule module, List<String> contexts) {
		super(module);
		this.contexts = contexts;
	}

	public String getName() {
		return getModule().getName();
	}

	public List<String> getContexts() {
		return contexts;
	}
}
