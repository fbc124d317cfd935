package com.lanbelor.translog.log.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.processor.STLMsgProc;

/**
 * Configuration of a log processor (element CDRSTLProcessor): once loaded it registers the processor class named by
 * the attribute "processor" (default the CDR processor) for the logs created from then on, at the levels "level"
 * (default INFO) and "levelContent" (default: level), filtered by its first STLFilter child. The processor reads
 * its other attributes itself.
 */
public class CDRSTLProcessorCfg extends CI
{
  private static final long serialVersionUID = 1L;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    Class<?> c;
    try
    {
      c = Class.forName(getAttrVal("processor", "com.lanbelor.susi.http.STLMsgProcCDR"));
    }
    catch (ClassNotFoundException e)
    {
      throw new CodeSystemException("STL processor class not found: " + buildCfgHierarchyInfo(), e);
    }
    STLLevel level = STLLevel.valueOf(getAttrVal("level", "INFO"));
    STLLevel levelContent = STLLevel.valueOf(getAttrVal("levelContent", level.name()));
    FilterCfg filter = (FilterCfg) getChilds().stream().filter(FilterCfg.class::isInstance).findFirst().orElse(null);
    STL.addProcessor(buildCfgHierarchyInfo(), () ->
    {
      try
      {
        return (STLMsgProc<?, ?>) c.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new IllegalStateException(e);
      }
    }, level, levelContent, this, filter);
  }
}
