/*
 * Acts only when a server is removed; the add and change callbacks do nothing.
 */
package com.ibm.cftools.branding.internal;

import com.ibm.cftools.branding.internal.util.CacheUtil;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;

/**
 * Listens to Bluemix Server. 
 * Deletes all Java Client Processes if there are any, then removes the server's entry from the cache
 */
public class BluemixServerLifecycleListener implements IServerLifecycleListener {
	
	@Override
	public void serverAdded(IServer server) {
		
	}

	@Override
	public void serverChanged(IServer server) {
		
	}

	@Override
	public void serverRemoved(IServer server) {
		// loadAdapter yields null for servers that are not Bluemix servers, so process cleanup
		// covers only those. The cache step below runs for any removed server.
		CloudFoundryBluemixServer cfserver = (CloudFoundryBluemixServer)server.loadAdapter(CloudFoundryBluemixServer.class, null);
		if(cfserver != null){
			IModule[] modules = server.getModules();
			for(IModule module : modules){
				Process p = cfserver.getBehaviour().getJavaClientProcessForModule(module);
				if(p != null){
					p.destroy();
				}
			}
		}
		
		// The entry is removed by server id only when the cache file already exists.
		if(CacheUtil.getCacheFile().exists()){
			if (Trace.ENABLED) {
				Trace.trace((byte) 0, "Detected server is deleted, attempting to remove its record in the cache");
			}
			CacheUtil.removeCacheEntry(server.getId(), null);
		}
	}

}
