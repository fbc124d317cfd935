package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the request data: a cache of named objects (null values allowed) shared by the filters and
 * handlers of one request.
 */
public abstract class SusiTransactionDataImpl implements SusiTransactionData
{
  private final Map<String, Object> cache = new HashMap<String, Object>();

  public void storeCachedObject(String key, Object value)
  {
    cache.put(key, value);
  }

  /**
   * @return the cached object, null when absent
   */
  public Object getCachedObject(String key)
  {
    return cache.get(key);
  }

  public void removeCachedObject(String key)
  {
    cache.remove(key);
  }

  /**
   * @return the live map behind storeCachedObject and getCachedObject
   */
  public Map<String, Object> cachedObjects()
  {
    return cache;
  }

  /**
   * @return the location for exceptions about this data: the transaction matched for it, else the
   *         service, else the class name
   */
  public String location()
  {
    Object o = cache.get("SusiTransaction");
    if (o == null)
      o = cache.get("SusiService");
    return o instanceof CodeObject cob ? cob.buildCfgHierarchyInfo() : getClass().getName();
  }

  /**
   * @return true when the SOAP response envelope is to be serialized straight to the servlet stream;
   *         this data never asks for it
   */
  public boolean isSoapSerializationToOutputStream()
  {
    return false;
  }
}
