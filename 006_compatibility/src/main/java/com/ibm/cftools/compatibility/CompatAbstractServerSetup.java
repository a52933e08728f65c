/*
 * Runs setup on an AbstractServerSetup, passing the monitor when a one-parameter setup method
 * exists and otherwise calling the no-argument setup.
 */
package com.ibm.cftools.compatibility;

import com.ibm.ws.st.common.core.ext.internal.AbstractServerSetup;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.IProgressMonitor;

public class CompatAbstractServerSetup {

	public static void setup(AbstractServerSetup setup, IProgressMonitor monitor) {
		
		Method setupMethod = CompatDebugUtil.getMethodWithName(setup, "setup", 1);
		
		if (setupMethod != null) {
			CompatDebugUtil.invokeMethodDirect(setup, setupMethod, monitor);
		}
		else {
			CompatDebugUtil.invokeMethodStrict(setup, "setup");
		}
	}
}
