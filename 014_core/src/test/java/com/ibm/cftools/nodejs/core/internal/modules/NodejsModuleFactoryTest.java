/*
 * Imports small projects into the platform's workspace and asks the server tooling for their
 * modules. A package.json makes a project exactly one Node.js module named after the project,
 * while a project with only app.js forms none.
 */
package com.ibm.cftools.nodejs.core.internal.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.IdeHost;

class NodejsModuleFactoryTest {
	@BeforeAll
	static void startPlatform() throws Exception {
		IdeHost.start(new File("target/platform"));
	}

	/**
	 * The folder lives under target/projects and its files are overwritten on each call, so reruns
	 * start from the same content; with packageJson, a package.json naming the project is added.
	 */
	static IProject project(String name, boolean packageJson) throws Exception {
		File folder = new File("target/projects/" + name).getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "app.js").toPath(), "console.log('hi');");
		if (packageJson) {
			Files.writeString(new File(folder, "package.json").toPath(), "{\"name\":\"" + name + "\"}");
		}
		return IdeHost.importProject(folder);
	}

	@Test
	void aProjectWithPackageJsonIsANodejsModule() throws Exception {
		IModule[] modules = ServerUtil.getModules(project("withPackage", true));
		assertEquals(1, modules.length);
		assertEquals("com.ibm.cftools.nodejs.module", modules[0].getModuleType().getId());
		assertEquals("withPackage", modules[0].getName());
		assertTrue(modules[0].loadAdapter(NodejsModule.class, null) instanceof NodejsModule);
	}

	@Test
	void aProjectWithoutPackageJsonIsNoModule() throws Exception {
		assertEquals(0, ServerUtil.getModules(project("plainScripts", false)).length);
	}
}
