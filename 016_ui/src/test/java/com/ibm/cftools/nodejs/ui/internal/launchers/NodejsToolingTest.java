/*
 * Tests the Node.js tooling in a started platform against a CloudStandIn cloud created once for
 * the class and stopped after it. Each test writes a project under target/projects and imports it.
 * It then installs the Node.js facet, asks for Run on Server artifacts and launchables, publishes
 * and reruns with another start file, or reads the app entry. NodejsApplicationDelegate keeps the
 * run-on-server file in static state, so the redeploy test clears it before its project-level run.
 */
package com.ibm.cftools.nodejs.ui.internal.launchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.cloudfoundry.client.lib.domain.Staging;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.DeploymentInfoWorkingCopy;
import org.eclipse.cft.server.ui.internal.CFUiUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.ServerPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.nodejs.core.internal.modules.NodejsApplicationDelegate;
import com.ibm.cftools.nodejs.core.internal.modules.NodejsModuleArtifactDelegate;
import com.ibm.cftools.nodejs.core.internal.modules.NodejsModuleArtifactImpl;
import com.ibm.cftools.nodejs.ui.launchers.NodejsLaunchable;
import com.ibm.cftools.nodejs.ui.launchers.NodejsLauncher;

import cloud.CloudStandIn;
import host.IdeHost;

/** The Node.js facet, Run on Server with a chosen start file, and the app entry of package.json. */
class NodejsToolingTest {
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
	 * files alternates paths and contents: "lib/main.js", "x" creates folder lib and writes x to
	 * main.js, with parent folders made for nested paths.
	 */
	static IProject project(String name, String... files) throws Exception {
		File folder = new File("target/projects/" + name).getAbsoluteFile();
		folder.mkdirs();
		for (int i = 0; i < files.length; i += 2) {
			new File(folder, files[i]).getParentFile().mkdirs();
			Files.writeString(new File(folder, files[i]).toPath(), files[i + 1]);
		}
		return IdeHost.importProject(folder);
	}

	/**
	 * Reads from the file's location on disk, so it sees what the facet wrote there.
	 */
	static String read(IProject project, String file) throws Exception {
		return Files.readString(project.getFile(file).getLocation().toFile().toPath());
	}

	@Test
	void theFacetWritesTheTemplatesOnlyWithoutPackageJsonAndMakesAModule() throws Exception {
		IProject project = project("faceted", "app.js", "console.log('mine');");
		IFacetedProject faceted = ProjectFacetsManager.create(project);
		IProjectFacetVersion version = ProjectFacetsManager.getProjectFacet("com.ibm.cftools.nodejs.module").getDefaultVersion();
		faceted.installProjectFacet(version, null, null);
		// Without a package.json, the facet writes one whose start script runs app.js and keeps
		// the project's own app.js.
		assertTrue(read(project, "package.json").contains("\"start\": \"node app.js\""));
		assertEquals("console.log('mine');", read(project, "app.js"));
		project.getFile("package.json").delete(true, null);
		// Even with package.json deleted, the installed facet makes the project a Node.js module.
		assertEquals("com.ibm.cftools.nodejs.module", ServerUtil.getModules(project)[0].getModuleType().getId());
		faceted.uninstallProjectFacet(version, null, null);
		assertFalse(project.getFile("package.json").exists());

		IProject withPackage = project("facetedWithPackage", "package.json", "{\"name\":\"own\"}");
		ProjectFacetsManager.create(withPackage).installProjectFacet(version, null, null);
		// An existing package.json is left as it was, and no app.js template is written.
		assertEquals("{\"name\":\"own\"}", read(withPackage, "package.json"));
		assertFalse(withPackage.getFile("app.js").exists());
	}

	@Test
	void runOnServerArtifactsAndLaunchables() throws Exception {
		IProject project = project("runnable", "package.json", "{}", "lib/main.js", "x", "lib/util.njs", "y", "README.txt", "z");
		List<IModuleArtifact> forProject = ServerPlugin.getModuleArtifacts(project);
		assertTrue(forProject.get(0) instanceof NodejsModuleArtifactImpl);
		// A script file yields a NodejsModuleArtifactDelegate carrying its project-relative path
		// and the project name; .js and .njs files qualify, while README.txt gets no artifact.
		NodejsModuleArtifactDelegate forFile = (NodejsModuleArtifactDelegate) ServerPlugin.getModuleArtifacts(project.getFile("lib/main.js")).get(0);
		assertEquals("lib/main.js", forFile.getRunOnServerFile());
		assertEquals("runnable", forFile.getName());
		assertEquals("lib/util.njs", ((NodejsModuleArtifactDelegate) ServerPlugin.getModuleArtifacts(project.getFile("lib/util.njs")).get(0)).getRunOnServerFile());
		assertTrue(ServerPlugin.getModuleArtifacts(project.getFile("README.txt")).isEmpty());

		NodejsLauncher launcher = new NodejsLauncher();
		assertTrue(launcher.getLaunchable(null, forProject.get(0)) instanceof NodejsLaunchable);
		NodejsLaunchable launchable = (NodejsLaunchable) launcher.getLaunchable(null, forFile);
		assertEquals(forFile, launchable.getModuleArtifact());
		// The launchable for lib/main.js leaves it as the static run-on-server file, although
		// lib/util.njs was asked for later.
		assertEquals("lib/main.js", NodejsApplicationDelegate.getRunOnServerFile());
	}

	@Test
	void runningAnotherStartFileRedeploysTheAppWithItsCommand() throws Exception {
		IServer server = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
		IProject project = project("started", "package.json", "{\"scripts\":{\"start\":\"node app.js\"}}", "app.js", "a", "lib/main.js", "b");
		IModule module = ServerUtil.getModules(project)[0];
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		CloudFoundryApplicationModule cfam = ((CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null)).getExistingCloudModule(module);
		DeploymentInfoWorkingCopy wc = cfam.resolveDeploymentInfoWorkingCopy(null);
		wc.setStaging(new Staging("node app.js", null));
		wc.save();
		assertEquals("node app.js", NodejsApplicationDelegate.getAppEntry(cfam));
		// The guid tells a redeploy apart from a restart of the same app.
		String firstGuid = cloud.findApp("started").guid;

		// Counting opened URLs first lets the test wait for the next one this run opens.
		int opened = CFUiUtil.getOpenedUrls().size();
		// With no run-on-server file, running the project keeps the existing app: its URL is
		// opened and its guid is unchanged.
		NodejsApplicationDelegate.removeRunOnServerFile();
		assertTrue(ServerPlugin.runOnServer(server, project, "run").isOK());
		// The URL is opened asynchronously, so the test waits up to 20000 ms for it.
		assertTrue(IdeHost.runEventLoop(() -> CFUiUtil.getOpenedUrls().size() > opened, 20000));
		assertEquals("http://started.stand-in.local", CFUiUtil.getOpenedUrls().get(opened));
		assertEquals(firstGuid, cloud.findApp("started").guid);

		// Running lib/main.js redeploys with command node lib/main.js; the app ends STARTED under
		// a new guid, so it was created afresh.
		assertTrue(ServerPlugin.runOnServer(server, project.getFile("lib/main.js"), "run").isOK());
		assertTrue(IdeHost.runEventLoop(() -> CFUiUtil.getOpenedUrls().size() > opened + 1, 30000));
		CloudStandIn.App app = cloud.findApp("started");
		assertEquals("node lib/main.js", app.entity.get("command"));
		assertEquals("STARTED", app.entity.get("state"));
		assertFalse(firstGuid.equals(app.guid));
	}

	@Test
	void theAppEntryIsTheStartScriptOfPackageJson() throws Exception {
		// getAppEntry returns scripts.start of package.json, and null without package.json,
		// without scripts, for unparsable JSON and for a null module.
		assertEquals("node server.js", NodejsApplicationDelegate.getAppEntry(cloudModule(project("entry", "package.json", "{\"scripts\":{\"start\":\"node server.js\"}}"))));
		assertNull(NodejsApplicationDelegate.getAppEntry(cloudModule(project("noPackage", "app.js", "x"))));
		assertNull(NodejsApplicationDelegate.getAppEntry(cloudModule(project("noScripts", "package.json", "{\"name\":\"x\"}"))));
		assertNull(NodejsApplicationDelegate.getAppEntry(cloudModule(project("broken", "package.json", "{\"scripts\":"))));
		assertNull(NodejsApplicationDelegate.getAppEntry(null));
	}

	/**
	 * Builds the cloud module straight from a Module of the Node.js type backed by the project,
	 * with no server or publish; refreshLocal runs first so files written to disk are visible in
	 * the workspace.
	 */
	static CloudFoundryApplicationModule cloudModule(IProject project) throws Exception {
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IModule local = new org.eclipse.wst.server.core.internal.Module(null, project.getName(), project.getName(), "com.ibm.cftools.nodejs.module", "1.0", project, null);
		return new CloudFoundryApplicationModule(local, project.getName());
	}
}
