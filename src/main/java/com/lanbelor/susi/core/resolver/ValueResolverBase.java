package com.lanbelor.susi.core.resolver;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.SusiCfgObject;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the configured value resolvers. A child "mapping" with (key, value) children maps
 * resolved values (key) to the values returned (value); values without an entry stay unchanged.
 * The attribute "mandatory" (default true) makes null values an error.
 */
public abstract class ValueResolverBase<T> extends SusiCfgObject implements SusiValuesResolver<T>
{
  private static final long serialVersionUID = 1L;

  public boolean isMandatory()
  {
    return getAttrValBool("mandatory", true);
  }

  /** @throws SException MandatoryValueToResolveIsNull when the value is null and mandatory */
  protected void checkMandatory(String value) throws SException
  {
    if (value == null && isMandatory())
      throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull,
          buildCfgHierarchyInfo() + " is NULL - " + getAttributes(), buildCfgHierarchyInfo());
  }

  protected String mapValue(String value, STL stl) throws SException
  {
    if (value != null)
      for (CodeObject m : getChilds())
        if ("mapping".equals(m.getKey()))
          for (CodeObject e : m.getChilds())
            if (value.equals(e.getKey()))
            {
              if (stl.shouldLog().trace())
                stl.trace(buildCfgHierarchyInfo() + " - map '" + value + "' to '" + e.getValue() + "'");
              return e.getValue();
            }
    return value;
  }

  protected List<String> mapValue(List<String> values, STL stl) throws SException
  {
    if (values == null)
      return null;
    List<String> ret = new ArrayList<String>(values.size());
    for (String v : values)
      ret.add(mapValue(v, stl));
    return ret;
  }
}
