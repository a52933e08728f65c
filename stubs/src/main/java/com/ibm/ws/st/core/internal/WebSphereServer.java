/* Stand-in for the WebSphere Liberty tools core (com.ibm.ws.st.core), a host part: only what the project reaches. */
package com.ibm.ws.st.core.internal;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IURLProvider;
import org.eclipse.wst.server.core.model.ServerDelegate;

/** A Liberty server: its modules are served under their names on the default HTTP port. */
public class WebSphereServer extends ServerDelegate implements IURLProvider {
	public URL getModuleRootURL(IModule module) {
		try {
			return new URL("http://localhost:9080/" + module.getName());
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
