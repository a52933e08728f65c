/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ClientDelegate;
import org.eclipse.wst.server.core.model.LaunchableAdapterDelegate;
import org.eclipse.wst.server.core.model.ModuleArtifactAdapterDelegate;

/** Reads the stand-in bundle's extension points from the real extension registry. */
public class ServerPlugin {
	public static final String PLUGIN_ID = "org.eclipse.wst.server.core";

	private static ModuleFactory[] moduleFactories;

	public static IConfigurationElement[] getElements(String extensionPoint) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, extensionPoint);
	}

	public static synchronized ModuleFactory[] getModuleFactories() {
		if (moduleFactories == null) {
			List<ModuleFactory> list = new ArrayList<ModuleFactory>();
			for (IConfigurationElement element : getElements("moduleFactories")) {
				list.add(new ModuleFactory(element));
			}
			list.sort(Comparator.comparingInt(ModuleFactory::getOrder));
			moduleFactories = list.toArray(new ModuleFactory[list.size()]);
		}
		return moduleFactories;
	}

	public static ModuleFactory findModuleFactory(String id) {
		for (ModuleFactory factory : getModuleFactories()) {
			if (factory.getId().equals(id)) {
				return factory;
			}
		}
		return null;
	}

	/** The module artifacts the contributed module artifact adapters give for a selected object. */
	public static List<IModuleArtifact> getModuleArtifacts(Object obj) {
		List<IModuleArtifact> artifacts = new ArrayList<IModuleArtifact>();
		for (IConfigurationElement element : getElements("moduleArtifactAdapters")) {
			try {
				IModuleArtifact artifact = ((ModuleArtifactAdapterDelegate) element.createExecutableExtension("class")).getModuleArtifact(obj);
				if (artifact != null) {
					artifacts.add(artifact);
				}
			} catch (Exception e) {
				throw new IllegalStateException(element.getAttribute("class"), e);
			}
		}
		return artifacts;
	}

	/**
	 * Run on Server for a selection: its first module artifact, the launchable the contributed
	 * launchable adapters make of it, and the first contributed client that supports it.
	 */
	public static IStatus runOnServer(IServer server, Object selection, String launchMode) throws CoreException {
		for (IModuleArtifact artifact : getModuleArtifacts(selection)) {
			for (IConfigurationElement adapter : getElements("launchableAdapters")) {
				Object launchable = ((LaunchableAdapterDelegate) adapter.createExecutableExtension("class")).getLaunchable(server, artifact);
				if (launchable != null) {
					for (IConfigurationElement element : getElements("clients")) {
						ClientDelegate client = (ClientDelegate) element.createExecutableExtension("class");
						if (client.supports(server, launchable, launchMode)) {
							return client.launch(server, launchable, launchMode, null);
						}
					}
				}
			}
		}
		return new Status(IStatus.ERROR, PLUGIN_ID, "Nothing to run on the server for " + selection);
	}
}
