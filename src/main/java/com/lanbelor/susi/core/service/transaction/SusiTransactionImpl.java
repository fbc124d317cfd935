package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiCfgObject;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry.HandlerStack;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured transaction of a service: its SusiInstanceFilter children select the requests, its
 * SusiHandlerImpl children are the handlers run for them. The attribute "stack" (default HttpReceiving)
 * names the HandlerStack it belongs to, "actionForLog" the action its log is labelled with.
 */
public class SusiTransactionImpl extends SusiCfgObject implements SusiTransaction, SusiFilterObject
{
  private static final long serialVersionUID = 1L;

  private HandlerStack stack = HandlerStack.HttpReceiving;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    try
    {
      stack = HandlerStack.valueOf(getAttrVal("stack", HandlerStack.HttpReceiving.name()));
    }
    catch (IllegalArgumentException e)
    {
      throw new CodeSystemException("unknown stack '" + getAttrVal("stack") + "' of transaction " + buildCfgHierarchyInfo(), e);
    }
  }

  /**
   * @param transaction the transaction the instance runs (this one, or the one a delegate creates it for)
   */
  public SusiTransactionInstance createTransactionInstance(SusiTransactionData data, SusiService service,
      SusiTransaction transaction, STL stl) throws SException
  {
    return new SusiTransactionInstanceImpl(data, transaction, stl, service);
  }

  /**
   * @return the configured attribute "actionForLog", null when absent
   */
  public String actionForLog(STL l)
  {
    return getAttrVal("actionForLog");
  }

  public HandlerStack stack()
  {
    return stack;
  }

  @Override
  public List<SusiHandlerImpl> handlers()
  {
    List<SusiHandlerImpl> ret = new ArrayList<SusiHandlerImpl>();
    for (CodeObject c : getChilds())
      if (c instanceof SusiHandlerImpl h)
        ret.add(h);
    return ret;
  }
}
