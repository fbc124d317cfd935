package com.lanbelor.cache.access;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.translog.log.msg.STL;

/**
 * Binds a transaction log to a cache provider for a sequence of calls.
 */
public class ObjectCacheAccess
{
  private final STL stl;
  private final SusiBaseCacheProvider provider;

  public ObjectCacheAccess(STL stl, SusiBaseCacheProvider provider)
  {
    this.stl = stl;
    this.provider = provider;
  }

  public Object get(String key)
  {
    return this.provider.get(key, this.stl);
  }

  public void add(ObjectCacheEntry entry)
  {
    this.provider.add(entry, this.stl);
  }
}
