package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;

/**
 * Describes one typed configuration attribute of a COB class: name, default, and whether it is mandatory.
 */
public abstract class COBCfgValueBase<T>
{
  /** Where the value is looked up. */
  public static enum COBCfgValueResolver
  {
    /** only the attributes of the object itself */
    COB_ONLY
  }

  protected final String name;
  protected final T defaultValue;
  protected final boolean mandatory;

  protected COBCfgValueBase(String name, Class<?> cobClass, COBCfgValueResolver resolver, T defaultValue, boolean mandatory, String description)
  {
    this.name = name;
    this.defaultValue = defaultValue;
    this.mandatory = mandatory;
  }

  /** @return the parsed attribute of cob, or the default when it is absent and not mandatory */
  public T value(CodeObject cob) throws CodeSystemException
  {
    String v = cob.getAttrVal(name);
    if (v == null)
    {
      if (mandatory)
        throw new CodeSystemItemNotFoundException("mandatory attribute '" + name + "' is missing at " + cob.buildCfgHierarchyInfo());
      return defaultValue;
    }
    try
    {
      return parse(v);
    }
    catch (RuntimeException e)
    {
      throw new CodeSystemException("invalid value '" + v + "' of attribute '" + name + "' at " + cob.buildCfgHierarchyInfo(), e);
    }
  }

  protected abstract T parse(String v);
}
