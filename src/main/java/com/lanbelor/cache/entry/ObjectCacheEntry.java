package com.lanbelor.cache.entry;

/**
 * A key and the value to store under it in a cache.
 */
public class ObjectCacheEntry
{
  private final String key;
  private final Object value;

  public ObjectCacheEntry(String key, Object value)
  {
    this.key = key;
    this.value = value;
  }

  public String getKey()
  {
    return this.key;
  }

  public Object getValue()
  {
    return this.value;
  }
}
