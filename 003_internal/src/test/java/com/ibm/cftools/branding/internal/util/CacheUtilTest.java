/*
 * Checks the cache file in the branding bundle's state location: states and properties kept per
 * server and module, removal of one module or a whole server, and recovery from a file that is not
 * XML.
 */
package com.ibm.cftools.branding.internal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.Activator;

import host.IdeHost;

class CacheUtilTest {
	@BeforeAll
	static void startPlatform() throws Exception {
		IdeHost.start(new File("target/platform"));
	}

	@BeforeEach
	void emptyCache() {
		// Deleting the file before each test makes every test start from an empty cache.
		CacheUtil.getCacheFile().delete();
	}

	@Test
	void statesPropertiesAndPortAreKeptPerServerAndModule() {
		assertEquals(new File(Activator.getDefault().getStateLocation().toFile(), "bluemixCache.xml"), CacheUtil.getCacheFile());
		CacheUtil.cacheModuleState("s1", "m1", "true", null);
		// A null argument keeps the stored value, so m1's first value from the previous call and
		// its second from this one give [true, true].
		CacheUtil.cacheModuleState("s1", "m1", null, "true");
		CacheUtil.cacheModuleState("s1", "m2", "false", "false");
		CacheUtil.cacheModuleState("s2", "m1", "false", null);
		assertArrayEquals(new String[] { "true", "true" }, CacheUtil.getModuleState("s1", "m1"));
		assertArrayEquals(new String[] { "false", "false" }, CacheUtil.getModuleState("s1", "m2"));
		assertArrayEquals(new String[] { "false", null }, CacheUtil.getModuleState("s2", "m1"));
		// A server never cached reads as null rather than as an empty pair.
		assertNull(CacheUtil.getModuleState("s3", "m1"));

		CacheUtil.cacheModuleProperty("s1", "m1", CacheUtil.JS_DEBUG_TYPE, "inspector");
		CacheUtil.cacheModuleProperty("s1", "m1", "port", "9229");
		assertEquals("inspector", CacheUtil.getCacheProperty("s1", "m1", CacheUtil.JS_DEBUG_TYPE));
		assertNull(CacheUtil.getCacheProperty("s1", "m2", CacheUtil.JS_DEBUG_TYPE));
		// The "port" property is parsed as the predefined port; a module without one gives -1.
		assertEquals(9229, CacheUtil.getPredefinedPort("s1", "m1"));
		assertEquals(-1, CacheUtil.getPredefinedPort("s1", "m2"));
	}

	@Test
	void entriesAreRemovedForOneModuleOrAWholeServer() {
		CacheUtil.cacheModuleState("s1", "m1", "true", "false");
		CacheUtil.cacheModuleState("s1", "m2", "true", "false");
		CacheUtil.cacheModuleState("s2", "m1", "true", "false");
		CacheUtil.removeCacheEntry("s1", "m1");
		assertNull(CacheUtil.getModuleState("s1", "m1"));
		assertArrayEquals(new String[] { "true", "false" }, CacheUtil.getModuleState("s1", "m2"));
		// A null module id removes the whole server entry, leaving other servers untouched.
		CacheUtil.removeCacheEntry("s1", null);
		assertNull(CacheUtil.getModuleState("s1", "m2"));
		assertArrayEquals(new String[] { "true", "false" }, CacheUtil.getModuleState("s2", "m1"));
	}

	@Test
	void anUnparseableFileReadsAsEmptyAndIsReplacedOnTheNextWrite() throws Exception {
		Files.writeString(CacheUtil.getCacheFile().toPath(), "not xml <");
		// An unparsable file reads as empty, and the next write replaces it with a document whose
		// content includes bluemixcache.
		assertNull(CacheUtil.getModuleState("s1", "m1"));
		assertEquals(-1, CacheUtil.getPredefinedPort("s1", "m1"));
		CacheUtil.cacheModuleState("s1", "m1", "true", "true");
		assertArrayEquals(new String[] { "true", "true" }, CacheUtil.getModuleState("s1", "m1"));
		assertTrue(Files.readString(CacheUtil.getCacheFile().toPath()).contains("bluemixcache"));
	}
}
