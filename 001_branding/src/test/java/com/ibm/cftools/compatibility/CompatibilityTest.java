/*
 * Tests the compatibility helpers over the Cloud Foundry Tools API: environment variables,
 * services, orgs and spaces, dev and debug mode switching, the Diego and SSH settings, and the
 * server, module, setup and UI wrappers. One server and its CloudFoundryServer adapter are created
 * in start and shared by all tests. deploy publishes a minimal project and returns its cloud
 * module; env reads a variable from the application's environment_json in the cloud's record.
 */
package com.ibm.cftools.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.core.internal.client.DeploymentInfoWorkingCopy;
import org.eclipse.cft.server.ui.internal.CFUiUtil;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.compatibility.utils.BlueCloudService;
import com.ibm.cftools.compatibility.utils.BlueCloudServiceOffering;
import com.ibm.cftools.compatibility.utils.BlueEnvironmentVariable;
import com.ibm.ws.st.common.core.ext.internal.AbstractServerSetup;

import cloud.CloudStandIn;
import host.IdeHost;

/** The compatibility helpers over the Cloud Foundry Tools API, against the cloud stand-in. */
class CompatibilityTest {
	static CloudStandIn cloud;
	/**
	 * Shared by all tests; server and cfs are set together in start.
	 */
	static IServer server;
	static CloudFoundryServer cfs;

	@BeforeAll
	static void start() throws Exception {
		IdeHost.start(new File("target/platform"));
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		server = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
		cfs = (CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null);
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Publishes a project whose package.json is an empty object and returns the cloud module for
	 * it. The publish status is not checked here.
	 */
	static CloudFoundryApplicationModule deploy(String name) throws Exception {
		File folder = new File("target/projects/" + name).getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "package.json").toPath(), "{}");
		IModule module = ServerUtil.getModules(IdeHost.importProject(folder))[0];
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		return cfs.getExistingCloudModule(module);
	}

	/**
	 * Returns null for a variable the application does not have, which the dev mode test relies
	 * on.
	 */
	static String env(String app, String name) {
		return (String) ((Map<?, ?>) cloud.findApp(app).entity.get("environment_json")).get(name);
	}

	@Test
	void environmentVariablesAreReadAndSetOnTheAppAndItsDeploymentInfo() throws Exception {
		CloudFoundryApplicationModule cfam = deploy("envapp");
		assertTrue(CompatibilityUtil.getEnvironmentVariables(cfam).isEmpty());
		// SubMonitor.convert with a null parent gives a monitor of 50 ticks that reports nowhere.
		CompatibilityUtil.setEnvironmentVariables(cfam, List.of(new BlueEnvironmentVariable("A", "1")), cfs, SubMonitor.convert(null, 50));
		assertEquals("1", env("envapp", "A"));
		// Setting a variable updates both the cloud's record and the module's deployment info.
		assertEquals("A", CompatibilityUtil.getEnvironmentVariables(cfam.getDeploymentInfo()).get(0).getVariable());

		DeploymentInfoWorkingCopy wc = cfam.resolveDeploymentInfoWorkingCopy(null);
		// Changes made to the working copy show in the working copy. The module's deployment info
		// keeps its earlier variable A.
		CompatibilityUtil.setEnvVarsOnDeploymentInfoWorkingCopy(List.of(new BlueEnvironmentVariable("B", "2")), wc);
		CompatibilityUtil.setServicesOnDeploymentInfoWorkingCopy(List.of(new BlueCloudService("cloudantNoSQLDB", "db", "free")), wc);
		assertEquals("B", wc.getEnvVariables().get(0).getVariable());
		assertEquals("cloudantNoSQLDB", wc.getServices().get(0).getService());
		assertEquals("A", cfam.getDeploymentInfo().getEnvVariables().get(0).getVariable());
	}

	@Test
	void devAndNodeDebugModesRewriteTheManagementVariableAndRestart() throws Exception {
		CloudFoundryApplicationModule cfam = deploy("modes");
		CompatibilityUtil.setEnvironmentVariables(cfam, List.of(new BlueEnvironmentVariable("KEEP", "k")), cfs, SubMonitor.convert(null, 50));
		// Stopping the app first lets the test show that switchDevMode starts it again.
		cloud.findApp("modes").entity.put("state", "STOPPED");
		assertTrue(CompatDebugUtil.switchDevMode("modes", true, cfs, new NullProgressMonitor()));
		// Dev mode sets BLUEMIX_APP_MGMT_ENABLE to noproxy+jmx+debug. Node.js debug on 6.3 and
		// later replaces it with inspector. Turning dev mode off removes the variable, while other
		// variables such as KEEP remain.
		assertEquals("noproxy+jmx+debug", env("modes", "BLUEMIX_APP_MGMT_ENABLE"));
		assertEquals("STARTED", cloud.findApp("modes").entity.get("state"));
		assertTrue(CompatDebugUtil.switchDebugOnNodeJs630AndUp("modes", true, cfs, new NullProgressMonitor()));
		assertEquals("inspector", env("modes", "BLUEMIX_APP_MGMT_ENABLE"));
		assertTrue(CompatDebugUtil.switchDevMode("modes", false, cfs, new NullProgressMonitor()));
		assertNull(env("modes", "BLUEMIX_APP_MGMT_ENABLE"));
		assertEquals("k", env("modes", "KEEP"));
	}

	@Test
	void servicesOfferingsOrgsAndSpaces() throws Exception {
		// A created service is then listed with its name, label and plan. The offerings, and the
		// orgs and spaces, come from the same cloud.
		CompatibilityUtil.createService(server, new BlueCloudService("cloudantNoSQLDB", "mydb", "free"));
		List<BlueCloudService> services = CompatibilityUtil.getServices(server, SubMonitor.convert(null, 100));
		assertEquals("mydb", services.get(0).getName());
		assertEquals("cloudantNoSQLDB", services.get(0).getLabel());
		assertEquals("free", services.get(0).getPlan());
		BlueCloudServiceOffering offering = CompatibilityUtil.getServiceOfferings(server, new NullProgressMonitor()).get(0);
		assertEquals("cloudantNoSQLDB", offering.getLabel());
		assertEquals("cloudant-id", offering.getUniqueId());
		assertEquals("dev", CompatibilityUtil.getCloudOrgsAndSpaces(cfs).getAllSpaces().get(0).getSpaceName());
		// A Liberty server is not a Cloud Foundry server, so getServices is expected to reject it
		// with an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CompatibilityUtil.getServices(IdeHost.createLibertyServer(
				IdeHost.createLibertyRuntime(new File("target/wlp").getAbsoluteFile(), "wlp"), "liberty"), new NullProgressMonitor()));
	}

	@Test
	void reflectionBranchesOfTheCompatHelpers() throws Exception {
		CloudFoundryApplicationModule cfam = deploy("compat");
		// Without native Diego support, the two support checks return false and isDiegoEnabled
		// throws. enableDiego and setEnableSsh still write the diego and enable_ssh fields on the
		// app.
		assertFalse(CompatDiegoUtil.isDiegoNativelySupported());
		assertFalse(CompatDiegoUtil.serverSupportsDiego(cfs.getBehaviour()));
		assertThrows(RuntimeException.class, () -> CompatDiegoUtil.isDiegoEnabled(cfam, cfs.getBehaviour()));
		CompatDiegoUtil.enableDiego(cfam, true, cfs.getBehaviour());
		assertEquals(true, cloud.findApp("compat").entity.get("diego"));
		CompatDiegoUtil.setEnableSsh(cfam, true, cfs.getBehaviour());
		assertEquals(true, cloud.findApp("compat").entity.get("enable_ssh"));

		assertFalse(CompatCloudFoundryServer.isSso(cfs));
		assertNull(CompatCloudFoundryServer.getToken(cfs));
		// For a module that already exists, the same cloud module instance is expected back rather
		// than a new one.
		assertSame(cfam, CompatCloudFoundryServer.getOrCreateCloudModule(cfs, cfam.getLocalModule()));
		assertTrue(CompatCloudFoundryApplicationModule.validate(cfam).isOK());

		// Clears the module's application so the asynchronous update can be seen to restore it.
		// The loop polls every 100 ms for at most about 5 seconds.
		cfam.setCloudApplication(null);
		CompatCloudFoundryServerBehaviour.asyncUpdateModule(cfam.getLocalModule(), cfs.getBehaviour());
		for (int i = 0; i < 50 && cfam.getApplication() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("compat", cfam.getApplication().getName());

		List<IProgressMonitor> setups = new ArrayList<IProgressMonitor>();
		// The wrapper is expected to call the setup's setup method exactly once.
		CompatAbstractServerSetup.setup(new AbstractServerSetup() {
			public void setup(IProgressMonitor monitor) {
				setups.add(monitor);
			}
		}, new NullProgressMonitor());
		assertEquals(1, setups.size());

		// Remembers how many URLs were opened before, so the new URL is looked up at that index.
		int opened = CFUiUtil.getOpenedUrls().size();
		CloudUiUtil.openUrl("http://compat.stand-in.local");
		assertEquals("http://compat.stand-in.local", CFUiUtil.getOpenedUrls().get(opened));
		// runForked gives an OK status when the runnable completes, and an ERROR status when it
		// throws a CoreException.
		assertTrue(CloudUiUtil.runForked(monitor -> setups.add(monitor), (org.eclipse.jface.wizard.IWizard) null).isOK());
		assertEquals(IStatus.ERROR, CloudUiUtil.runForked(monitor -> {
			throw new org.eclipse.core.runtime.CoreException(new org.eclipse.core.runtime.Status(IStatus.ERROR, "x", "failed"));
		}, (org.eclipse.jface.wizard.IWizard) null).getSeverity());
	}
}
