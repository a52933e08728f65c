/*
 * Tests how BluemixJavaClientService reuses or remakes its copy of the Cloud Foundry server
 * bundle's lib jars. Each check resets the cached path and asks for the class path location for a
 * bundle version. Every copied jar is first stamped with modification time 1000, so a jar copied
 * again no longer carries that time.
 */
package com.ibm.cftools.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import com.ibm.cftools.javaclient.BluemixJavaClientService.ClasspathLocationResult;

import host.IdeHost;

/** The Java client's class path: a copy of the Cloud Foundry bundle's lib jars, kept while it matches. */
class ClientClassPathTest {
	static Bundle cfBundle;
	static File libDir;

	@BeforeAll
	static void startPlatform() throws Exception {
		IdeHost.start(new File("target/platform"));
		cfBundle = Platform.getBundle(BluemixJavaClientService.CF_SERVER_BUNDLE_NAME);
		// The source folder the copied jars are compared with.
		libDir = new File(IdeHost.projectRoot(), "stubs/bundles/org.eclipse.cft.server.core/lib");
	}

	/**
	 * Resets the extracted path first, so each call starts like a first lookup.
	 */
	static ClasspathLocationResult fresh(Version version) throws IOException {
		BluemixJavaClientService.internalResetExtractedCpPath();
		return BluemixJavaClientService.internalGetClassPathLocation(cfBundle, version);
	}

	/** Marks every copied jar, so a copy made again shows as unmarked. */
	static File[] mark(File dir) {
		File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
		for (File jar : jars) {
			jar.setLastModified(1000L);
		}
		return jars;
	}

	/**
	 * True only when every marked jar exists and has lost time 1000; a deleted jar that was not
	 * copied back makes it false.
	 */
	static boolean copiedAgain(File[] jars) {
		return Arrays.stream(jars).allMatch(j -> j.exists() && j.lastModified() != 1000L);
	}

	@Test
	void theCopyIsReusedWhileItMatchesAndMadeAgainOtherwise() throws Exception {
		Version version = cfBundle.getVersion();
		// The flag forces a copy on the first lookup: one jar per entry in libDir, and a second
		// lookup without a reset reports no regeneration.
		BluemixJavaClientService.setFlagToRegeneratePluginDestCopyDir();
		File dir = fresh(version).getFile();
		assertEquals(libDir.list().length, dir.list((d, n) -> n.endsWith(".jar")).length);
		assertFalse(BluemixJavaClientService.internalGetClassPathLocation(cfBundle, version).isRegenerated());

		File[] jars = mark(dir);
		// The same version leaves the marked jars alone, while a different version copies them all
		// again.
		fresh(version);
		assertFalse(copiedAgain(jars));

		fresh(new Version("9.9.9"));
		assertTrue(copiedAgain(jars));

		// With 9.9.9 now matching, a single missing jar still leads to a full copy.
		jars = mark(dir);
		jars[0].delete();
		fresh(new Version("9.9.9"));
		assertTrue(copiedAgain(jars));

		// Appending a byte and restoring the mark changes only the size; the jars are copied again
		// and this one gets back the source jar's length.
		jars = mark(dir);
		try (FileOutputStream out = new FileOutputStream(jars[1], true)) {
			out.write(1);
		}
		jars[1].setLastModified(1000L);
		fresh(new Version("9.9.9"));
		assertTrue(copiedAgain(jars));
		assertEquals(new File(libDir, jars[1].getName()).length(), jars[1].length());

		// The regenerate flag forces a copy even though 9.9.9 matches.
		jars = mark(dir);
		BluemixJavaClientService.setFlagToRegeneratePluginDestCopyDir();
		BluemixJavaClientService.internalGetClassPathLocation(cfBundle, new Version("9.9.9"));
		assertTrue(copiedAgain(jars));
		assertNotEquals(0, jars.length);
	}
}
