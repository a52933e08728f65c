/*
 * Checks the Bluemix debug provider registered with the Cloud Foundry tools, its launch
 * configurations, and the restore of dev and debug modes after a server restart. One module named
 * debugged is deployed once to a Bluemix server on a CloudStandIn cloud, and both tests share it,
 * the server and its CloudFoundryBluemixServer adapter. Cleanup destroys any Java client process
 * the behaviour keeps for the module before stopping the cloud.
 */
package com.ibm.cftools.branding.ui.internal.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.debug.CloudFoundryDebugProvider;
import org.eclipse.cft.server.core.internal.debug.DebugProviderRegistry;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.util.CacheUtil;
import com.ibm.cftools.compatibility.CompatDebugUtil;

import cloud.CloudStandIn;
import host.IdeHost;

/** The Bluemix debug provider, its launch configuration type, and the restore after a restart. */
class BluemixDebugTest {
	static CloudStandIn cloud;
	static IServer server;
	static IModule module;
	static CloudFoundryBluemixServer cfs;

	@BeforeAll
	static void deploy() throws Exception {
		IdeHost.start(new File("target/platform"));
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		server = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
		File folder = new File("target/projects/debugged").getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "package.json").toPath(), "{\"name\":\"app\"}");
		module = ServerUtil.getModules(IdeHost.importProject(folder))[0];
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		cfs = (CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null);
	}

	@AfterAll
	static void stop() {
		// The restore test leaves a Java client process for the module running; it is destroyed
		// here, and null means none was started.
		Process p = cfs.getBehaviour().getJavaClientProcessForModule(module);
		if (p != null) {
			p.destroy();
		}
		cloud.stop();
	}

	@Test
	void theContributedProviderSavesABluemixDebugConfiguration() throws Exception {
		CloudFoundryApplicationModule cfam = cfs.getExistingCloudModule(module);
		// The registry picks the provider from the module's cloud module and the server adapter.
		CloudFoundryDebugProvider provider = DebugProviderRegistry.getProvider(cfam, cfs);
		assertTrue(provider instanceof BluemixDebugProvider);
		// other is a proxy IServer whose getServerType gives a proxy IServerType answering every
		// call with "org.cloudfoundry.appcloudserver", and whose other methods return null; the
		// provider reports no debug support for a server of that type.
		IServer other = (IServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IServer.class },
				(p, m, a) -> m.getName().equals("getServerType") ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IServerType.class },
						(p2, m2, a2) -> "org.cloudfoundry.appcloudserver") : null);
		assertFalse(provider.isDebugSupported(module, other));

		// 7777 ends up in cloudDebugRemoteDebugPort; the name, module and app attributes all come
		// from the module name debugged and selectedServer from the server name Bluemix.
		ILaunchConfiguration config = provider.getLaunchConfiguration(module, server, 0, 7777, null);
		assertEquals("com.ibm.cftools.branding.ui.internal.debug.debugconfigurationtype", config.getType().getIdentifier());
		assertEquals("debugged", config.getName());
		assertEquals(7777, config.getAttribute("cloudDebugRemoteDebugPort", 0));
		assertEquals("Bluemix", config.getAttribute("selectedServer", ""));
		assertEquals("debugged", config.getAttribute("selectedModule", ""));
		assertEquals("debugged", config.getAttribute("cloudDebugAppName", ""));

		// Removing cloudDebugAppLaunchId and adding it back through CompatDebugUtil must give the
		// same id the provider computes for this module, server and 0.
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		wc.removeAttribute("cloudDebugAppLaunchId");
		CompatDebugUtil.addCloudDebugAppLaunchId(module, cfam, wc, cfs);
		assertEquals(provider.getApplicationDebugLaunchId(module, server, 0), wc.getAttribute("cloudDebugAppLaunchId", ""));
	}

	@Test
	void afterARestartTheCachedDevAndDebugModesAreRestored() throws Exception {
		// Caches dev mode and debug as "true" for this server and module, then drives the server
		// from stopped to started so the restore runs.
		CloudFoundryBluemixServerBehaviour behaviour = cfs.getBehaviour();
		CacheUtil.cacheModuleState(server.getId(), module.getId(), "true", "true");
		behaviour.setServerStateImpl(IServer.STATE_STOPPED);
		behaviour.setServerStateImpl(IServer.STATE_STARTED);
		// The restore finishes in the background, so this polls up to 100 times, 100 ms apart
		// (about 10 seconds), and stops early once debug is on.
		for (int i = 0; i < 100 && !behaviour.isDebug(module); i++) {
			Thread.sleep(100);
		}
		assertTrue(behaviour.isDevMode(module));
		assertTrue(behaviour.isDebug(module));
		Process tunnel = behaviour.getJavaClientProcessForModule(module);
		assertTrue(tunnel.isAlive());
		int port = CacheUtil.getPredefinedPort(server.getId(), module.getId());
		new java.net.Socket("127.0.0.1", port).close();
		assertNotNull(DebugPlugin.getDefault().getLaunchManager().getLaunches()[0].getProcesses()[0]);
		assertEquals("DEV", cloud.findApp("debugged").mode);
	}
}
