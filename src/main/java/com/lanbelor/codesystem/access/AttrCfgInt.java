/*
 * Types an int configuration attribute; COBCfgValueBase.value supplies the lookup, default and
 * error wrapping.
 */
package com.lanbelor.codesystem.access;

/**
 * An int configuration attribute.
 */
public class AttrCfgInt extends COBCfgValueBase<Integer>
{
  public AttrCfgInt(String name, Class<?> cobClass, COBCfgValueResolver resolver, int defaultValue, boolean mandatory, String description)
  {
    super(name, cobClass, resolver, defaultValue, mandatory, description);
  }

  @Override
  protected Integer parse(String v)
  {
    // Text like " 42 " gives 42; non-numeric text throws, which value() wraps as
    // CodeSystemException.
    return Integer.valueOf(v.trim());
  }
}
