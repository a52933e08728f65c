/*
 * Deploys a minimal Java web project to a Bluemix server on a CloudStandIn cloud, then checks the
 * module type, that the publish succeeds, that the app is started and which file names the cloud
 * received.
 */
package com.ibm.cftools.jee.core.internal.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.jupiter.api.Test;

import cloud.CloudStandIn;
import host.IdeHost;

class JavaWebApplicationDelegateTest {
	@Test
	void aJavaWebProjectIsDeployedAsAWar() throws Exception {
		IdeHost.start(new File("target/platform"));
		CloudStandIn cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		try {
			IServer server = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
			File folder = new File("target/projects/webapp").getAbsoluteFile();
			// The WebContent/WEB-INF/web.xml layout is what makes the import yield a jst.web
			// module.
			new File(folder, "WebContent/WEB-INF").mkdirs();
			Files.writeString(new File(folder, "WebContent/WEB-INF/web.xml").toPath(), "<web-app/>");
			Files.writeString(new File(folder, "WebContent/index.html").toPath(), "<html/>");
			IModule module = ServerUtil.getModules(IdeHost.importProject(folder))[0];
			assertEquals("jst.web", module.getModuleType().getId());
			assertTrue(IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL).isOK());
			CloudStandIn.App app = cloud.findApp("webapp");
			assertEquals("STARTED", app.entity.get("state"));
			// The received names are relative to WebContent: only WEB-INF/web.xml and index.html,
			// sorted so upload order does not matter.
			assertEquals(List.of("WEB-INF/web.xml", "index.html"), CloudStandIn.fileNames(app).stream().sorted().toList());
		} finally {
			// Stops the cloud even when an assertion fails.
			cloud.stop();
		}
	}
}
