package com.lanbelor.codesystem.define;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the class of the root object (a CS subclass) of a code system by the code system's name.
 */
public class CodeSystemDef
{
  private static final Map<String, String> IMPLS = new ConcurrentHashMap<String, String>();

  public CodeSystemDef(String csName, String csImpl)
  {
    IMPLS.put(csName, csImpl);
  }

  /** @return the registered root class of the code system, or null */
  public static Class<?> implClass(String csName) throws ClassNotFoundException
  {
    String c = IMPLS.get(csName);
    return c != null ? Class.forName(c) : null;
  }
}
