package com.lanbelor.susi.core.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiCfgObject;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Validates resolved values against the regular expression of the attribute "pattern". Without a
 * pattern every non-null value is valid.
 */
public abstract class ValueValidator extends SusiCfgObject
{
  private static final long serialVersionUID = 1L;

  private String pattern;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    pattern = getAttrVal("pattern");
  }

  /** @return true when the value is not null and matches the pattern */
  public boolean validate(String value, STL l, boolean ignoreCase)
  {
    boolean ret = value != null
        && (pattern == null || Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(value).matches());
    if (l.shouldLog().trace())
      l.trace(buildCfgHierarchyInfo() + " - validate '" + value + "' with pattern '" + pattern + "' :" + ret);
    return ret;
  }

  /** @return true when at least one of the values is valid */
  public boolean validate(List<String> values, STL l, boolean ignoreCase)
  {
    if (values != null)
      for (String v : values)
        if (validate(v, l, ignoreCase))
          return true;
    return false;
  }
}
