/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.IModuleType;
import org.eclipse.wst.server.core.model.ModuleDelegate;

/** A module made by a module factory; its delegate comes from the factory on first use. */
public class Module implements IModule2 {
	private final ModuleFactory factory;
	private final String id;
	private final String name;
	private final IModuleType type;
	private final IProject project;
	private final Map<String, String> properties;
	private ModuleDelegate delegate;

	public Module(ModuleFactory factory, String id, String name, String type, String version, IProject project, Map<String, String> properties) {
		this.factory = factory;
		this.id = (factory == null ? "" : factory.getId() + ":") + id;
		this.name = name;
		this.type = new ModuleType(type, version);
		this.project = project;
		this.properties = properties == null ? new HashMap<String, String>() : properties;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public IModuleType getModuleType() {
		return type;
	}

	public IProject getProject() {
		return project;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public synchronized ModuleDelegate getDelegate(IProgressMonitor monitor) {
		if (delegate == null && factory != null) {
			delegate = factory.getDelegate(monitor).getModuleDelegate(this);
			if (delegate != null) {
				delegate.initialize(this);
			}
		}
		return delegate;
	}

	public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
		// Unlike the framework's Module, this stub never falls back to the platform adapter
		// manager, so an adapter that is neither this module nor its delegate gives null.
		if (adapter.isInstance(this)) {
			return this;
		}
		ModuleDelegate d = getDelegate(monitor);
		return adapter.isInstance(d) ? d : null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? (T) this : adapter.isInstance(delegate) ? (T) delegate : null;
	}

	public boolean equals(Object obj) {
		return obj instanceof Module && ((Module) obj).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "Module[" + name + "," + id + "," + type + "]";
	}
}
