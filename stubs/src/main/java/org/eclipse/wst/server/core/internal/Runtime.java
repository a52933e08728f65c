/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.model.RuntimeDelegate;

/** A runtime at a location, of a type contributed to the runtimeTypes extension point (id, class). */
public class Runtime implements IRuntime {
	private final String name;
	private final IPath location;
	private final String typeId;
	private RuntimeDelegate delegate;

	public Runtime(String name, IPath location, String typeId) {
		this.name = name;
		this.location = location;
		this.typeId = typeId;
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public IPath getLocation() {
		return location;
	}

	public IRuntimeType getRuntimeType() {
		return () -> typeId;
	}

	public synchronized RuntimeDelegate getDelegate() {
		if (delegate == null) {
			for (IConfigurationElement element : ServerPlugin.getElements("runtimeTypes")) {
				if (typeId.equals(element.getAttribute("id"))) {
					try {
						delegate = (RuntimeDelegate) element.createExecutableExtension("class");
					} catch (CoreException e) {
						throw new IllegalStateException(e);
					}
					delegate.initialize(this);
				}
			}
		}
		return delegate;
	}

	public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
		if (adapter.isInstance(this)) {
			return this;
		}
		return adapter.isInstance(getDelegate()) ? getDelegate() : null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		return (T) loadAdapter(adapter, null);
	}
}
