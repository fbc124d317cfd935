package com.lanbelor.cache;

import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.translog.log.msg.STL;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A configured in-memory key/value cache, found by handlers through resolveHierarchical. Adding a key that exists
 * replaces its value, so a read after the write shows the last writer; a null value is stored as such.
 */
public class SusiBaseCacheProvider extends CI
{
  private static final long serialVersionUID = 1L;

  private final Map<String, Object> store = Collections.synchronizedMap(new HashMap<String, Object>());
  private final AtomicLong hits = new AtomicLong();
  private final AtomicLong misses = new AtomicLong();

  /**
   * @return the value stored under the key, null when the key is absent
   */
  public Object get(String key, STL stl)
  {
    Object ret = this.store.get(key);
    (ret != null || this.store.containsKey(key) ? this.hits : this.misses).incrementAndGet();
    stl.trace("cache " + buildCfgHierarchyInfo() + " get '" + key + "' :" + ret);
    return ret;
  }

  public void add(ObjectCacheEntry entry, STL stl)
  {
    this.store.put(entry.getKey(), entry.getValue());
    stl.trace("cache " + buildCfgHierarchyInfo() + " add '" + entry.getKey() + "'");
  }

  public void remove(String key, STL stl)
  {
    this.store.remove(key);
    stl.trace("cache " + buildCfgHierarchyInfo() + " remove '" + key + "'");
  }

  public boolean exists(String key, STL stl)
  {
    return this.store.containsKey(key);
  }

  /**
   * @return the number of entries and the hits and misses of get since the provider was loaded
   */
  public String stats(STL stl)
  {
    return "entries=" + this.store.size() + ", hits=" + this.hits.get() + ", misses=" + this.misses.get();
  }
}
