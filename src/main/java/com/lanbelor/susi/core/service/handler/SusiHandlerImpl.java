package com.lanbelor.susi.core.service.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiCfgObject;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.stack.PrePostHandlerStack;

/**
 * One configured handler step of a transaction. The attribute "callBack" names the
 * SusiHandlerExecutionCallBack class, "phase" (PRE or POST, default PRE) the phase it runs in. The
 * callback is created, given this handler and classLoaded() when the configuration is loaded.
 */
public class SusiHandlerImpl extends SusiCfgObject
{
  private static final long serialVersionUID = 1L;

  private transient SusiHandlerExecutionCallBack<?> callBack;
  private PrePostHandlerStack phase = PrePostHandlerStack.PRE;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    String cls = getAttrValNotNull("callBack");
    try
    {
      phase = PrePostHandlerStack.valueOf(getAttrVal("phase", PrePostHandlerStack.PRE.name()));
      callBack = (SusiHandlerExecutionCallBack<?>)Class.forName(cls).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      throw new CodeSystemException("unable to create callBack '" + cls + "' (phase '" + getAttrVal("phase") + "') of handler "
          + buildCfgHierarchyInfo() + " : " + e, e);
    }
    callBack.handler(this);
    callBack.classLoaded();
  }

  public SusiHandlerExecutionCallBack<?> callBack()
  {
    return callBack;
  }

  public PrePostHandlerStack phase()
  {
    return phase;
  }
}
