/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.model;

import org.eclipse.wst.server.core.IRuntime;

public abstract class RuntimeDelegate {
	private IRuntime runtime;

	public final void initialize(IRuntime newRuntime) {
		runtime = newRuntime;
	}

	public IRuntime getRuntime() {
		return runtime;
	}
}
