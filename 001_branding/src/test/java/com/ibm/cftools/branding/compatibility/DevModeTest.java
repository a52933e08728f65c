/*
 * Tests that put a deployed Node.js project into development mode, open a debug tunnel to it, and
 * publish changed files to it, all against a CloudStandIn cloud. The assertions read that cloud's
 * application records (mode, bits, entity) directly. The IDE host and the cloud start once for the
 * class. Each test calls deploy first, which fills the server, module and behaviour fields that
 * run, edit and the assertions depend on. Mode changes run as jobs under a
 * BluemixSetModeSchedulingRule and are joined, so their results can be checked at once.
 */
package com.ibm.cftools.branding.compatibility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.internal.BluemixSetModeSchedulingRule;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour.DevModeType;
import com.ibm.cftools.branding.internal.Messages;
import com.ibm.cftools.branding.internal.util.CacheUtil;
import com.ibm.st.common.core.internal.connection.ServerConnection;

import cloud.CloudStandIn;
import host.IdeHost;

/** Development mode, the debug tunnel and the incremental publish of a deployed application. */
class DevModeTest {
	/**
	 * Shared by every test in the class; created once in start and stopped in stop.
	 */
	static CloudStandIn cloud;

	@BeforeAll
	static void start() throws Exception {
		IdeHost.start(new File("target/platform"));
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		// Points ServerConnection.ROUTER_PROPERTY at the cloud's router URL for the whole class.
		// The property is set once here and is not cleared in stop.
		System.setProperty(ServerConnection.ROUTER_PROPERTY, cloud.getRouterUrl());
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Per-test state filled by deploy; run, edit and the behaviour calls need deploy to have run
	 * first.
	 */
	IServer server;
	IModule module;
	CloudFoundryBluemixServerBehaviour behaviour;

	/**
	 * Creates a server whose name includes the given name and writes a two-file project to
	 * target/projects/<name>. It then imports the project, publishes it incrementally and asserts
	 * that this succeeds. The name doubles as the cloud application's name, which is what the
	 * tests pass to findApp, so each test uses its own name.
	 */
	void deploy(String name) throws Exception {
		server = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix " + name, cloud.getUrl(), "user", "secret", "org", "dev");
		File folder = new File("target/projects/" + name).getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "package.json").toPath(), "{\"name\":\"app\"}");
		Files.writeString(new File(folder, "app.js").toPath(), "console.log('one');");
		// Takes the first module of the imported project.
		module = ServerUtil.getModules(IdeHost.importProject(folder))[0];
		assertTrue(IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL).isOK());
		// The cast expects the CloudFoundryServer adapter to be a CloudFoundryBluemixServer; any
		// other delegate ends the test with a ClassCastException.
		behaviour = ((CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null)).getBehaviour();
	}

	/**
	 * The rule must be set before schedule; joining makes getResult return the finished job's
	 * status rather than null.
	 */
	IStatus run(Job job) throws InterruptedException {
		job.setRule(new BluemixSetModeSchedulingRule(server, module));
		job.schedule();
		job.join();
		return job.getResult();
	}

	void edit(String content) throws Exception {
		IProject project = module.getProject();
		// Overwrites app.js on disk, outside the workspace API.
		Files.writeString(project.getFile("app.js").getLocation().toFile().toPath(), content);
		// Without this refresh the workspace would not see the disk change, and a publish would
		// find nothing modified.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/** Bits that hold only a marker file, so a full upload shows by the marker's absence. */
	static byte[] markerBits() throws Exception {
		// The result is a zip holding a single entry, marker.txt, with the one byte 1.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the zip's central directory, so toByteArray must come
		// after this block.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("marker.txt"));
			out.write(1);
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	void devModeIsSwitchedThroughTheJavaClient() throws Exception {
		deploy("devmode");
		CloudStandIn.App app = cloud.findApp("devmode");
		// NODE_JS_PRE63 is expected to switch dev mode on both in the behaviour and in the cloud's
		// record, where mode becomes DEV.
		assertTrue(run(behaviour.createSetDevModeJob(module, true, DevModeType.NODE_JS_PRE63)).isOK());
		assertTrue(behaviour.isDevMode(module));
		assertEquals("DEV", app.mode);

		// Clearing the bits first means the non-null check below can only pass if switching back
		// to normal uploaded the application again.
		app.bits = null;
		assertTrue(run(behaviour.createSetDevModeJob(module, false, DevModeType.JAVA)).isOK());
		assertFalse(behaviour.isDevMode(module));
		assertEquals("NORMAL", app.mode);
		assertNotNull(app.bits);

		// With no native Diego support, NODE_JS_63_PLUS is expected to fail with exactly the
		// Error_DiegoNotNativelySupported message.
		IStatus status = run(behaviour.createSetDevModeJob(module, true, DevModeType.NODE_JS_63_PLUS));
		assertEquals(Messages.Error_DiegoNotNativelySupported, status.getMessage());
	}

	@Test
	void theDebugTunnelListensOnThePortOnceTheProxyHasStarted() throws Exception {
		deploy("tunnel");
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed at once so
		// tunnelDebug can listen on that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process process = behaviour.tunnelDebug(module, port, new NullProgressMonitor());
		try {
			assertTrue(process.isAlive());
			// The connect succeeds only if something listens on the port, which is how the test
			// shows the tunnel is up.
			new Socket("127.0.0.1", port).close();
			assertTrue(behaviour.isDevMode(module));
			assertEquals("DEV", cloud.findApp("tunnel").mode);
		} finally {
			// Destroying the process in finally keeps the tunnel from outliving the test, even
			// when an assertion fails.
			process.destroy();
		}
	}

	@Test
	void inDevModeChangedFilesReachTheRunningApp() throws Exception {
		deploy("incremental");
		CloudStandIn.App app = cloud.findApp("incremental");
		// Marks the module as in dev mode directly, without a job or a change in the cloud.
		behaviour.setDevMap(module, true);
		// The app now holds only the marker. After an incremental publish, both the marker and the
		// new app.js are expected, which shows the changed file was merged into the existing bits
		// rather than uploaded whole.
		app.bits = markerBits();
		edit("console.log('two');");
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		assertEquals("console.log('two');", new String(CloudStandIn.fileOf(app, "app.js"), StandardCharsets.UTF_8));
		assertNotNull(CloudStandIn.fileOf(app, "marker.txt"));

		byte[] before = app.bits;
		edit("console.log('three');");
		// In dev mode even a full publish is expected to leave the bits byte for byte unchanged.
		assertTrue(server.publish(IServer.PUBLISH_FULL, null).isOK());
		assertArrayEquals(before, app.bits);

		// With the cloud reporting STOPPED, the next incremental publish is expected to end in
		// ERROR, and its first child status should mention that the app did not start.
		app.entity.put("state", "STOPPED");
		edit("console.log('four');");
		IStatus status = server.publish(IServer.PUBLISH_INCREMENTAL, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getChildren()[0].getMessage().contains("did not start"));

		((Server) server).setServerState(IServer.STATE_STOPPED);
		// Once the server itself is marked stopped, the same kind of publish is expected to
		// succeed again.
		edit("console.log('five');");
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
	}

	@Test
	void aNodejsAppInDebugModeWithChangesIsPublishedWhole() throws Exception {
		deploy("nodedebug");
		CloudStandIn.App app = cloud.findApp("nodedebug");
		// Dev mode and debug are both on before a change is published.
		behaviour.setDevMap(module, true);
		behaviour.setDebug(module, true);
		app.bits = markerBits();
		edit("console.log('debugged');");
		// The expected result: both flags are cleared, the marker is gone (so the bits were
		// replaced whole), and the cached module state for this server and module reads false and
		// false.
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		assertFalse(behaviour.isDebug(module) || behaviour.isDevMode(module));
		assertNull(CloudStandIn.fileOf(app, "marker.txt"));
		assertArrayEquals(new String[] { "false", "false" }, CacheUtil.getModuleState(server.getId(), module.getId()));
	}
}
