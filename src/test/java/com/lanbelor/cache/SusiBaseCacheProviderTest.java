package com.lanbelor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;

import org.junit.Test;

public class SusiBaseCacheProviderTest {

	@Test
	public void testAddGetRemoveExistsStats() {
		SusiBaseCacheProvider cache = new SusiBaseCacheProvider();
		STL stl = new STLSysOut();

		assertNull(cache.get("msg1", stl));
		assertFalse(cache.exists("msg1", stl));

		// a second add of the same key replaces the value: the first writer reads back the second one
		cache.add(new ObjectCacheEntry("msg1", "check1"), stl);
		cache.add(new ObjectCacheEntry("msg1", "check2"), stl);
		assertEquals("check2", cache.get("msg1", stl));

		// a null value is stored: the key exists, get returns null and counts as a hit
		cache.add(new ObjectCacheEntry("empty", null), stl);
		assertTrue(cache.exists("empty", stl));
		assertNull(cache.get("empty", stl));

		cache.remove("msg1", stl);
		assertFalse(cache.exists("msg1", stl));
		assertNull(cache.get("msg1", stl));

		assertEquals("entries=1, hits=2, misses=2", cache.stats(stl));
	}
}
