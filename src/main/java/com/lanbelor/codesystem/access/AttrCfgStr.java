/*
 * Types a String configuration attribute; COBCfgValueBase.value supplies the lookup, default and
 * error wrapping.
 */
package com.lanbelor.codesystem.access;

/**
 * A String configuration attribute.
 */
public class AttrCfgStr extends COBCfgValueBase<String>
{
  public AttrCfgStr(String name, Class<?> cobClass, COBCfgValueResolver resolver, String defaultValue, boolean mandatory, String description)
  {
    super(name, cobClass, resolver, defaultValue, mandatory, description);
  }

  @Override
  protected String parse(String v)
  {
    // Returned untrimmed, so surrounding blanks stay part of the value.
    return v;
  }
}
