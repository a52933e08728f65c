/* Stand-in for the IBM WebSphere server tools extension API (com.ibm.ws.st.common.core.ext): the setup of a server. */
package com.ibm.ws.st.common.core.ext.internal;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractServerSetup {
	public abstract void setup(IProgressMonitor monitor);
}
