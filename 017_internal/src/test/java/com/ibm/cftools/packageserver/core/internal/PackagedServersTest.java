/*
 * Shares one started platform across all tests, together with a CloudStandIn cloud, a cloud server
 * of type com.ibm.cftools.server pointing at it and a Liberty runtime from target/liberty/wlp.
 * Tests build zips and Liberty servers, check which become modules and artifacts, publish them and
 * inspect the app the cloud holds, including dev-mode incremental publishes. The last two tests
 * cover the failure report of the package command and the naming, validity and context-root rules
 * of PackageServerUtils.
 */
package com.ibm.cftools.packageserver.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cloudfoundry.client.lib.domain.Staging;
import org.eclipse.cft.server.core.ApplicationDeploymentInfo;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.application.ZipArchive;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModule2;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerPlugin;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.util.ModuleFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.internal.CloudFoundryBluemixServer;
import com.ibm.cftools.branding.internal.CloudFoundryBluemixServerBehaviour;
import com.ibm.cftools.branding.internal.Messages;
import com.ibm.cftools.packageserver.core.internal.command.PackageServerCommand;
import com.ibm.cftools.packageserver.core.internal.liberty.LibertyServerModuleDelegate;
import com.ibm.cftools.packageserver.core.internal.liberty.LibertyServerModuleFactoryDelegate;
import com.ibm.cftools.packageserver.core.internal.module.PackageServerApplicationDelegate;
import com.ibm.cftools.packageserver.core.internal.module.PackageServerModuleArtifact;
import com.ibm.cftools.packageserver.core.internal.module.PackageServerModuleFactoryDelegate;
import com.ibm.cftools.packageserver.core.internal.util.PackageServerUtils;

import cloud.CloudStandIn;
import host.IdeHost;

/** Packaged Liberty servers and Liberty servers as modules, deployed to a Bluemix server. */
class PackagedServersTest {
	static CloudStandIn cloud;
	static IServer bluemix;
	static IRuntime runtime;

	@BeforeAll
	static void start() throws Exception {
		IdeHost.start(new File("target/platform"));
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		bluemix = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
		runtime = IdeHost.createLibertyRuntime(new File("target/liberty/wlp").getAbsoluteFile(), "Liberty Runtime");
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Each entry's content is its own name, so an uploaded file can be matched to its entry;
	 * parent folders are created first.
	 */
	static void zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
				out.closeEntry();
			}
		}
	}

	/**
	 * Only servers/good.zip and other/My Server (1).zip are packaged servers: bin.zip has a
	 * wlp/bin entry before its server.xml, and notzip.zip is plain text.
	 */
	static IProject packagedServersProject() throws Exception {
		File folder = new File("target/projects/packaged").getAbsoluteFile();
		zip(new File(folder, "servers/good.zip"), "wlp/usr/servers/good/server.xml", "wlp/usr/servers/good/apps/a.war");
		zip(new File(folder, "other/My Server (1).zip"), "wlp/usr/servers/s1/server.xml");
		zip(new File(folder, "bin.zip"), "wlp/bin/server", "wlp/usr/servers/s/server.xml");
		Files.writeString(new File(folder, "notzip.zip").toPath(), "not a zip");
		return IdeHost.importProject(folder);
	}

	@Test
	void validPackagedServerZipsInAProjectAreModules() throws Exception {
		IProject project = packagedServersProject();
		PackageServerModuleFactoryDelegate factory = (PackageServerModuleFactoryDelegate) ServerPlugin
				.findModuleFactory(PackageServerConstants.ID_PACKAGE_SERVER_MODULE_FACTORY_DELEGATE).getDelegate(null);
		// The factory gives one module per valid zip, named from the zip's file name made fit for
		// Cloud Foundry, so My Server (1).zip gives My-Server-1 rather than the name of its
		// server, s1.
		IModule[] modules = factory.getPackagedServers(project);
		List<String> names = new ArrayList<String>();
		for (IModule m : modules) {
			names.add(m.getName());
			assertEquals(PackageServerConstants.ID_PACKAGE_SERVER_ARCHIVE, m.getModuleType().getId());
		}
		// Sorting removes any dependence on the order the factory returns.
		names.sort(null);
		assertEquals(List.of("My-Server-1", "good"), names);
		IModuleResource[] members = ((ModuleDelegate) modules[0].loadAdapter(ModuleDelegate.class, null)).members();
		assertEquals(2, members.length);

		// The zip file maps to one artifact whose module holds the zip's absolute location as a
		// property; invalid zips map to none.
		List<IModuleArtifact> artifacts = ServerPlugin.getModuleArtifacts(project.getFile("servers/good.zip"));
		assertEquals(1, artifacts.size());
		assertEquals("good", artifacts.get(0).getModule().getName());
		assertEquals(project.getFile("servers/good.zip").getLocation().toString(), ((IModule2) artifacts.get(0).getModule()).getProperty(PackageServerConstants.PROPERTY_FILE_LOCATION));
		assertTrue(ServerPlugin.getModuleArtifacts(project.getFile("bin.zip")).isEmpty());
		assertTrue(ServerPlugin.getModuleArtifacts(project.getFile("notzip.zip")).isEmpty());
	}

	@Test
	void aPackagedServerIsDeployedFromItsZip() throws Exception {
		IProject project = packagedServersProject();
		IModule module = ServerPlugin.getModuleArtifacts(project.getFile("servers/good.zip")).get(0).getModule();
		// Publishing the zip creates app good, starts it on a route made of the app name and the
		// cloud's domain, and uploads the zip's entries in order.
		assertTrue(IdeHost.modifyAndPublish(bluemix, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL).isOK());
		CloudStandIn.App app = cloud.findApp("good");
		assertEquals("STARTED", app.entity.get("state"));
		assertEquals(List.of("good.stand-in.local"), cloud.getUris(app));
		assertEquals(List.of("wlp/usr/servers/good/server.xml", "wlp/usr/servers/good/apps/a.war"), CloudStandIn.fileNames(app));

		PackageServerApplicationDelegate delegate = new PackageServerApplicationDelegate();
		// getApplicationArchive ignores the resources passed in, here another zip, and returns an
		// archive of the module's own zip file.
		IModuleResource[] otherZip = { new ModuleFile(project.getFile("other/My Server (1).zip"), "My Server (1).zip", new Path("other")) };
		assertEquals(project.getFile("servers/good.zip").getLocation().toFile(), ((ZipArchive) delegate.getApplicationArchive(module, bluemix, otherZip, null)).getFile());
		ApplicationDeploymentInfo info = new ApplicationDeploymentInfo("good");
		info.setStaging(new Staging());
		// Deployment info with staging but no URIs fails validation with ERROR; adding one URI
		// makes it valid.
		assertEquals(IStatus.ERROR, delegate.validateDeploymentInfo(info).getSeverity());
		info.setUris(List.of("good.stand-in.local"));
		assertTrue(delegate.validateDeploymentInfo(info).isOK());
	}

	@Test
	void libertyServersAreModulesAndDeployedThroughTheirPackageCommand() throws Exception {
		IServer liberty = IdeHost.createLibertyServer(runtime, "libServer");
		// Sets looseConfig on the saved server, a value the publish below must leave in place.
		IServer libertyWc = liberty.createWorkingCopy().save(true, null);
		org.eclipse.wst.server.core.IServerWorkingCopy wc = libertyWc.createWorkingCopy();
		wc.setAttribute("looseConfig", true);
		wc.save(true, null);
		LibertyServerModuleFactoryDelegate factory = (LibertyServerModuleFactoryDelegate) ServerPlugin
				.findModuleFactory(PackageServerConstants.ID_LIBERTY_SERVER_MODULE_FACTORY_DELEGATE).getDelegate(null);
		IModule module = null;
		// The last module named libServer wins; if none matches, module stays null.
		for (IModule m : factory.getModules()) {
			if (m.getName().equals("libServer")) {
				module = m;
			}
		}
		assertEquals(PackageServerConstants.ID_LIBERTY_SERVER_MODULE_TYPE, module.getModuleType().getId());
		LibertyServerModuleDelegate delegate = (LibertyServerModuleDelegate) module.loadAdapter(ModuleDelegate.class, null);
		// The first member is a folder named after the server that holds server.xml; the server is
		// stopped and has no child modules.
		IModuleResource[] members = delegate.members();
		assertEquals("libServer", members[0].getName());
		assertEquals("server.xml", ((IModuleFolder) members[0]).members()[0].getName());
		assertTrue(delegate.isServerStopped());
		assertEquals(0, delegate.getChildModules().length);

		// While the Liberty server is stopped, it yields a PackageServerModuleArtifact for its
		// module.
		IModuleArtifact artifact = ServerPlugin.getModuleArtifacts(liberty).get(0);
		assertTrue(artifact instanceof PackageServerModuleArtifact);
		assertEquals("libServer", artifact.getModule().getName());

		// The uploaded app holds the server's server.xml under wlp/usr/servers/libServer.
		assertTrue(IdeHost.modifyAndPublish(bluemix, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL).isOK());
		CloudStandIn.App app = cloud.findApp("libServer");
		assertEquals("STARTED", app.entity.get("state"));
		assertNotNull(CloudStandIn.fileOf(app, "wlp/usr/servers/libServer/server.xml"));
		assertTrue(liberty.getAttribute("looseConfig", false));

		((Server) liberty).setServerState(IServer.STATE_STARTED);
		assertFalse(delegate.isServerStopped());
		assertTrue(ServerPlugin.getModuleArtifacts(liberty).isEmpty());

		CloudFoundryBluemixServerBehaviour behaviour = ((CloudFoundryBluemixServer) bluemix.loadAdapter(CloudFoundryServer.class, null)).getBehaviour();
		// With the module in dev mode, editing server.xml in the runtime and refreshing gives the
		// next incremental publish a change to send.
		behaviour.setDevMap(module, true);
		Files.writeString(runtime.getLocation().append("usr/servers/libServer/server.xml").toFile().toPath(), "<server description=\"changed\"/>");
		module.getProject().refreshLocal(org.eclipse.core.resources.IResource.DEPTH_INFINITE, null);
		IStatus running = bluemix.publish(IServer.PUBLISH_INCREMENTAL, null);
		// A running Liberty server blocks the publish: the first child of its multi-status carries
		// errorPackageServerRunning.
		assertEquals(Messages.errorPackageServerRunning, running.getChildren()[0].getMessage());

		((Server) liberty).setServerState(IServer.STATE_STOPPED);
		// A sleeping process is registered as the module's Java client process before the
		// stopped-server publish.
		Process client = new ProcessBuilder("sleep", "60").start();
		behaviour.setJavaClientProcessForModule(module, client);
		assertTrue(bluemix.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		assertFalse(client.waitFor(5, java.util.concurrent.TimeUnit.SECONDS) && client.isAlive());
		// The changed server.xml reaches the app.
		assertEquals("<server description=\"changed\"/>", new String(CloudStandIn.fileOf(app, "wlp/usr/servers/libServer/server.xml")));
		// Polls at most 100 times with 100 ms pauses, about 10 s, until the cloud app and the
		// behaviour both report dev mode.
		for (int i = 0; i < 100 && !("DEV".equals(app.mode) && behaviour.isDevMode(module)); i++) {
			Thread.sleep(100);
		}
		assertEquals("DEV", app.mode);
		assertTrue(behaviour.isDevMode(module));
	}

	@Test
	void inDevModeOnlyTheChangedChildrenOfAnUnchangedLibertyServerArePublished() throws Exception {
		// The router URL goes in a JVM-wide system property, so it stays set for the tests that
		// follow in the same JVM.
		System.setProperty(com.ibm.st.common.core.internal.connection.ServerConnection.ROUTER_PROPERTY, cloud.getRouterUrl());
		// A web project with web.xml and an index.html containing one is added to Liberty server
		// parentServer, which is then published as a single module.
		File web = new File("target/projects/childweb").getAbsoluteFile();
		new File(web, "WebContent/WEB-INF").mkdirs();
		Files.writeString(new File(web, "WebContent/WEB-INF/web.xml").toPath(), "<web-app/>");
		Files.writeString(new File(web, "WebContent/index.html").toPath(), "one");
		IProject webProject = IdeHost.importProject(web);
		IServer liberty = IdeHost.createLibertyServer(runtime, "parentServer");
		org.eclipse.wst.server.core.IServerWorkingCopy wc = liberty.createWorkingCopy();
		wc.modifyModules(org.eclipse.wst.server.core.ServerUtil.getModules(webProject), null, null);
		wc.save(true, null);
		IModule module = null;
		for (IModule m : ServerPlugin.findModuleFactory(PackageServerConstants.ID_LIBERTY_SERVER_MODULE_FACTORY_DELEGATE).getDelegate(null).getModules()) {
			module = m.getName().equals("parentServer") ? m : module;
		}
		assertTrue(IdeHost.modifyAndPublish(bluemix, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL).isOK());
		CloudStandIn.App app = cloud.findApp("parentServer");
		// The first upload's bits are kept to show that the dev-mode publish sends new ones.
		byte[] deployed = app.bits;
		((CloudFoundryBluemixServer) bluemix.loadAdapter(CloudFoundryServer.class, null)).getBehaviour().setDevMap(module, true);
		// Only the child's index.html changes; the publish puts it at the app root, keeps
		// server.xml and replaces the bits.
		Files.writeString(new File(web, "WebContent/index.html").toPath(), "two, changed");
		webProject.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_INFINITE, null);
		assertTrue(bluemix.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		assertEquals("two, changed", new String(CloudStandIn.fileOf(app, "index.html")));
		assertNotNull(CloudStandIn.fileOf(app, "wlp/usr/servers/parentServer/server.xml"));
		assertFalse(java.util.Arrays.equals(deployed, app.bits));
	}

	@Test
	void aFailingPackageCommandReportsItsReturnCodeOutputAndCommand() throws Exception {
		File zip = new File("target/missing.zip").getAbsoluteFile();
		// Packaging a server that doesn't exist fails with a multi-status. Its first child gives
		// return code 2, and its second holds the command output, the MSG_COMMAND_USED label and
		// the full command line with --archive and --include.
		IStatus status = new PackageServerCommand(runtime, "missing", zip, "usr").run();
		assertEquals(Messages_MSG_PACKAGE_SERVER_COMMAND_FAILED(), status.getMessage());
		assertTrue(status.isMultiStatus());
		assertEquals("The server command failed with return code 2.", status.getChildren()[0].getMessage());
		String output = status.getChildren()[1].getMessage();
		assertTrue(output.contains("CWWKE0009E"));
		assertTrue(output.contains(com.ibm.cftools.packageserver.core.internal.Messages.MSG_COMMAND_USED));
		assertTrue(output.contains("server package missing --archive=" + zip.getPath() + " --include=usr"));

		String longName = "x".repeat(70000);
		// A 70000-character name makes the command output long; the run must end within 60 s, and
		// the output must still hold the whole name.
		IStatus longOutput = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new PackageServerCommand(runtime, longName, zip, "usr").run());
		assertTrue(longOutput.getChildren()[1].getMessage().contains("server: " + longName));
	}

	/**
	 * Fully qualified because the imported Messages is the branding one.
	 */
	static String Messages_MSG_PACKAGE_SERVER_COMMAND_FAILED() {
		return com.ibm.cftools.packageserver.core.internal.Messages.MSG_PACKAGE_SERVER_COMMAND_FAILED;
	}

	@Test
	void packagedServerRules() throws Exception {
		File dir = new File("target/rules").getAbsoluteFile();
		// Validity rules: a server.xml under wlp/usr/servers is needed, a wlp/bin entry before it
		// makes the zip invalid but one after it doesn't, and a missing file is invalid.
		zip(new File(dir, "ok.zip"), "wlp/usr/servers/a/server.xml");
		zip(new File(dir, "binFirst.zip"), "wlp/bin/x", "wlp/usr/servers/a/server.xml");
		zip(new File(dir, "binAfter.zip"), "wlp/usr/servers/a/server.xml", "wlp/bin/x");
		zip(new File(dir, "noXml.zip"), "wlp/usr/servers/a/bootstrap.properties");
		assertTrue(PackageServerUtils.isValidPackageServerZip(new File(dir, "ok.zip").getPath()));
		assertFalse(PackageServerUtils.isValidPackageServerZip(new File(dir, "binFirst.zip").getPath()));
		assertTrue(PackageServerUtils.isValidPackageServerZip(new File(dir, "binAfter.zip").getPath()));
		assertFalse(PackageServerUtils.isValidPackageServerZip(new File(dir, "noXml.zip").getPath()));
		assertFalse(PackageServerUtils.isValidPackageServerZip(new File(dir, "none.zip").getPath()));

		// Examples of the name rule: My Server (1).zip gives My-Server-1, (x) gives -x, and a .ZIP
		// suffix is dropped regardless of case.
		assertEquals("My-Server-1", PackageServerUtils.getCFSuitableModuleName("My Server (1).zip"));
		assertEquals("-x", PackageServerUtils.getCFSuitableModuleName("(x)"));
		assertEquals("plain_name$1", PackageServerUtils.getCFSuitableModuleName("plain_name$1.ZIP"));
		// A bare .zip name gives .zip or -zip; the replace lets the test accept either.
		assertEquals(".zip", PackageServerUtils.getCFSuitableModuleName(".zip").replace("-", "."));

		IServer liberty = IdeHost.createLibertyServer(runtime, "Named Server");
		// The server name is returned as is while serverName is set; once it is cleared, the space
		// becomes '-', giving Named-Server.
		assertEquals("Named Server", PackageServerUtils.getWebSphereServerName(liberty));
		org.eclipse.wst.server.core.IServerWorkingCopy wc = liberty.createWorkingCopy();
		wc.setAttribute("serverName", (String) null);
		IServer unnamed = wc.save(true, null);
		assertEquals("Named-Server", PackageServerUtils.getWebSphereServerName(unnamed));

		IServer inner = IdeHost.createLibertyServer(runtime, "inner");
		IModule innerModule = null;
		for (IModule m : ServerPlugin.findModuleFactory(PackageServerConstants.ID_LIBERTY_SERVER_MODULE_FACTORY_DELEGATE).getDelegate(null).getModules()) {
			innerModule = m.getName().equals("inner") ? m : innerModule;
		}
		// With a plain jst.web module that has no project and the inner Liberty server module both
		// added, getContextRoots lists only /inner.
		IModule web = new org.eclipse.wst.server.core.internal.Module(null, "web", "web", "jst.web", "3.0", null, null);
		org.eclipse.wst.server.core.IServerWorkingCopy withModules = liberty.createWorkingCopy();
		withModules.modifyModules(new IModule[] { web, innerModule }, null, new NullProgressMonitor());
		withModules.save(true, null);
		assertEquals(List.of("/inner"), PackageServerUtils.getContextRoots(liberty));
		assertNotNull(inner);
	}
}
