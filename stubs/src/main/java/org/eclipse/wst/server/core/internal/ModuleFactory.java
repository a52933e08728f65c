/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.model.ModuleFactoryDelegate;

/** A module factory contributed to the moduleFactories extension point. */
public class ModuleFactory {
	private final IConfigurationElement element;
	private ModuleFactoryDelegate delegate;

	public ModuleFactory(IConfigurationElement element) {
		this.element = element;
	}

	public String getId() {
		return element.getAttribute("id");
	}

	public int getOrder() {
		String order = element.getAttribute("order");
		return order == null ? 0 : Integer.parseInt(order);
	}

	public synchronized ModuleFactoryDelegate getDelegate(IProgressMonitor monitor) {
		if (delegate == null) {
			try {
				delegate = (ModuleFactoryDelegate) element.createExecutableExtension("class");
				delegate.initialize(this);
			} catch (CoreException e) {
				throw new IllegalStateException("Module factory " + getId() + " cannot be created", e);
			}
		}
		return delegate;
	}
}
