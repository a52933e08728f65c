/*
 * Tests a Bluemix server created from its contributed type. It covers publishing and updating a
 * Node.js project, clearing dev and debug modes on stop and restart, deleting the app and cached
 * module state on removal, and the two AbstractBluemixAppStateTracker classes (public and internal
 * packages). The CloudStandIn cloud is shared and started once. Each test builds its own server
 * and project through the static helpers, so tests share no server objects.
 */
package com.ibm.cftools.branding.compatibility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.appstatetracker.AbstractBluemixAppStateTracker;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.util.CacheUtil;

import cloud.CloudStandIn;
import host.IdeHost;

/** A Node.js project published to a Bluemix server on the cloud stand-in. */
class PublishToBluemixTest {
	/**
	 * Shared by every test; started in start and stopped in stop.
	 */
	static CloudStandIn cloud;

	@BeforeAll
	static void start() throws Exception {
		IdeHost.start(new File("target/platform"));
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Each call creates a new server with the same name and credentials against the shared cloud.
	 */
	static IServer server() throws Exception {
		return IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
	}

	/**
	 * Writes package.json with a start script that runs node app.js, plus app.js itself, into
	 * target/projects/<name>. The module of the imported project is returned, and the name later
	 * serves as the cloud application's name.
	 */
	static IModule module(String name) throws Exception {
		File folder = new File("target/projects/" + name).getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "package.json").toPath(), "{\"name\":\"app\",\"scripts\":{\"start\":\"node app.js\"}}");
		Files.writeString(new File(folder, "app.js").toPath(), "console.log('one');");
		return ServerUtil.getModules(IdeHost.importProject(folder))[0];
	}

	/**
	 * Casts the CloudFoundryServer adapter to the Bluemix delegate and returns its behaviour.
	 */
	static CloudFoundryBluemixServerBehaviour behaviour(IServer server) {
		return ((CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null)).getBehaviour();
	}

	@Test
	void aBluemixServerIsCreatedFromItsContributedType() throws Exception {
		IServer server = server();
		CloudFoundryBluemixServer cfs = (CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null);
		assertEquals("com.ibm.cftools.server", server.getServerType().getId());
		// The contributed server type is expected to install a
		// BlueCloudFoundryBluemixServerBehaviour as the behaviour.
		assertTrue(cfs.getBehaviour() instanceof BlueCloudFoundryBluemixServerBehaviour);
		// A newly created server is expected to be STARTED already, before any publish.
		assertEquals(IServer.STATE_STARTED, server.getServerState());
		assertEquals(cloud.getUrl(), cfs.getUrl());
		assertEquals("dev", cfs.getCloudFoundrySpace().getSpaceName());
	}

	@Test
	void publishDeploysStartsAndUpdatesTheApplication() throws Exception {
		IServer server = server();
		IModule module = module("my.app");
		assertTrue(IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL).isOK());
		CloudStandIn.App app = cloud.findApp("my.app");
		assertEquals("STARTED", app.entity.get("state"));
		// The route host comes from the project name with the dot removed: my.app gives myapp
		// under the cloud's domain.
		assertEquals(Arrays.asList("myapp.stand-in.local"), cloud.getUris(app));
		assertEquals(IServer.STATE_STARTED, server.getModuleState(new IModule[] { module }));
		// The JMX REST URL is expected to be built from that route host on port 443, with the
		// IBMJMXConnectorREST path.
		assertEquals("service:jmx:rest://myapp.stand-in.local:443/IBMJMXConnectorREST", behaviour(server).getJMXRestURL(module));
		byte[] before = app.bits;

		IProject project = module.getProject();
		// New content of a different length, so the uploaded bits cannot equal the earlier ones.
		Files.writeString(project.getFile("app.js").getLocation().toFile().toPath(), "console.log('two, longer');");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		assertFalse(Arrays.equals(before, cloud.findApp("my.app").bits));
	}

	@Test
	void stopAndRestartClearTheModes() throws Exception {
		IServer server = server();
		IModule module = module("modes");
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		CloudFoundryBluemixServerBehaviour behaviour = behaviour(server);
		// Both modes are turned on so the stop can be seen to clear each of them, both in memory
		// and in CacheUtil's cached state.
		behaviour.setDevMap(module, true);
		behaviour.setDebug(module, true);
		behaviour.stopModule(new IModule[] { module }, new NullProgressMonitor());
		assertEquals("STOPPED", cloud.findApp("modes").entity.get("state"));
		assertFalse(behaviour.isDevMode(module) || behaviour.isDebug(module));
		assertArrayEquals(new String[] { "false", "false" }, CacheUtil.getModuleState(server.getId(), module.getId()));
		// Dev mode is turned on again so the restart can be seen to clear it as well.
		behaviour.setDevMap(module, true);
		behaviour.restartModule(new IModule[] { module }, new NullProgressMonitor());
		assertEquals("STARTED", cloud.findApp("modes").entity.get("state"));
		assertFalse(behaviour.isDevMode(module));
	}

	@Test
	void removingTheModuleDeletesTheAppAndDeletingTheServerItsCache() throws Exception {
		IServer server = server();
		IModule module = module("removed");
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		// One cache entry belongs to the module and one to another id under the same server.
		// Removing the module is expected to drop only the module's entry; deleting the server
		// clears the other one.
		CacheUtil.cacheModuleState(server.getId(), module.getId(), "true", "false");
		CacheUtil.cacheModuleState(server.getId(), "other", "true", "false");
		assertTrue(IdeHost.modifyAndPublish(server, null, new IModule[] { module }, IServer.PUBLISH_INCREMENTAL).isOK());
		assertNull(cloud.findApp("removed"));
		assertNull(CacheUtil.getModuleState(server.getId(), module.getId()));
		// After removal, the cloud module stays known locally but no longer has an application.
		assertNull(behaviour(server).getCloudFoundryServer().getExistingCloudModule(module).getApplication());
		// A module that was never published is expected to give an empty JMX REST URL rather than
		// null.
		assertEquals("", behaviour(server).getJMXRestURL(module("neverDeployed")));
		server.delete();
		assertNull(CacheUtil.getModuleState(server.getId(), "other"));
	}

	@Test
	void startTrackingReportsStartedOnceAnInstanceRuns() throws Exception {
		IServer server = server();
		IModule module = module("tracked");
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		// The tracker from the public appstatetracker package, with no started pattern.
		AbstractBluemixAppStateTracker viaGetClient = new AbstractBluemixAppStateTracker() {
			protected String getAppStartedPattern() {
				return null;
			}
		};
		// The internal tracker, which is given the pattern listening on and takes a cloud module
		// instead of an IModule.
		com.ibm.cftools.branding.internal.AbstractBluemixAppStateTracker ownClient = new com.ibm.cftools.branding.internal.AbstractBluemixAppStateTracker() {
			protected String getAppStartedPattern() {
				return "listening on";
			}
		};
		viaGetClient.setServer(server);
		ownClient.setServer(server);
		viaGetClient.startTracking(module);
		ownClient.startTracking(((CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null)).getExistingCloudModule(module));
		// Polls every 100 ms for at most 50 rounds, about 5 seconds, until both trackers report
		// STARTED.
		for (int i = 0; i < 50 && (viaGetClient.getApplicationState(null) != IServer.STATE_STARTED || ownClient.getApplicationState(null) != IServer.STATE_STARTED); i++) {
			Thread.sleep(100);
		}
		assertEquals(IServer.STATE_STARTED, viaGetClient.getApplicationState(null));
		assertEquals(IServer.STATE_STARTED, ownClient.getApplicationState(null));

		AbstractBluemixAppStateTracker other = new AbstractBluemixAppStateTracker() {
			protected String getAppStartedPattern() {
				return null;
			}
		};
		// A proxy IServer whose every method returns null. Tracking through it is expected to stay
		// at STARTING.
		other.setServer((IServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IServer.class }, (p, m, a) -> null));
		other.startTracking(module);
		Thread.sleep(1000);
		assertEquals(IServer.STATE_STARTING, other.getApplicationState(null));
		assertNotNull(module);
	}

	@Test
	void stopTrackingEndsTheTrackingOfAnAppThatDoesNotStart() throws Exception {
		IServer server = server();
		IModule module = module("stopped");
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		// The cloud reports the app as STOPPED, so neither tracker can move past STARTING.
		cloud.findApp("stopped").entity.put("state", "STOPPED");
		AbstractBluemixAppStateTracker viaGetClient = new AbstractBluemixAppStateTracker() {
			protected String getAppStartedPattern() {
				return "listening on";
			}
		};
		com.ibm.cftools.branding.internal.AbstractBluemixAppStateTracker ownClient = new com.ibm.cftools.branding.internal.AbstractBluemixAppStateTracker() {
			protected String getAppStartedPattern() {
				return "listening on";
			}
		};
		CloudFoundryApplicationModule cfam = ((CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null)).getExistingCloudModule(module);
		viaGetClient.setServer(server);
		ownClient.setServer(server);
		viaGetClient.startTracking(module);
		ownClient.startTracking(cfam);
		Thread.sleep(1000);
		// While both trackers run, four threads whose class names contain AppStateTracker$ are
		// expected.
		assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().contains("AppStateTracker$")).count());
		viaGetClient.stopTracking(module);
		ownClient.stopTracking(cfam);
		// After stopTracking and a 1.5 s wait, no such thread should remain, and the state should
		// stay STARTING.
		Thread.sleep(1500);
		assertEquals(IServer.STATE_STARTING, viaGetClient.getApplicationState(null));
		assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().contains("AppStateTracker$")).count());
	}
}
