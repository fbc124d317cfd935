package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry.HandlerStack;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLFac;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.util.ArrayList;

/**
 * A configured SUSI service. Its SusiTransactionImpl children are its transactions, its
 * SusiInstanceFilter children select the requests it takes, its SusiBaseServiceImpl children (e.g.
 * WSECheck) are started, stopped and alive-checked with it.
 */
public class SusiServiceImpl extends SusiBaseServiceImpl implements SusiService, SusiFilterObject
{
  private static final long serialVersionUID = 1L;

  /**
   * A log of the SUSI core, not attached to the current thread, its actor instance named after clazz.
   */
  public static STL coreStl(Class<?> clazz, STLAction action)
  {
    return new STLFac(STLType.Backend, STLDevice.SUSI, STLActor.CoreService, new STLActorInstance(clazz.getName()), action,
        STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
  }

  @Override
  protected void serviceStart(STL l) throws Throwable
  {
    for (CodeObject c : getChilds())
      if (c instanceof SusiBaseServiceImpl s)
        s.startMainService(l);
  }

  @Override
  protected void serviceStop(STL l) throws Throwable
  {
    for (CodeObject c : getChilds())
      if (c instanceof SusiBaseServiceImpl s)
        s.stopMainService(l);
  }

  /**
   * Runs the alive check of the child base services too; ERROR when one of them or a check of the round
   * failed. Within "aliveInterval" the checks of the last round decide.
   */
  @Override
  public StatusAliveRsp alive(STL l, SusiService rqService) throws SException
  {
    boolean ok = true;
    if (super.alive(l, rqService) != StatusAliveRsp.NOT_REPEATED)
      for (CodeObject c : getChilds())
        if (c instanceof SusiBaseServiceImpl s && s.alive(l, rqService) == StatusAliveRsp.ERROR)
          ok = false;
    return ok && allChecks().stream().allMatch(c -> c.success) ? StatusAliveRsp.SUCCESS : StatusAliveRsp.ERROR;
  }

  /**
   * @return the active transactions of the given stack, null when there is none
   */
  public ArrayList<SusiTransaction> transactionsForStack(HandlerStack stack)
  {
    ArrayList<SusiTransaction> ret = null;
    for (CodeObject c : getChilds())
      if (c instanceof SusiTransactionImpl t && t.stack() == stack && t.getAttrValBool("active", true))
      {
        if (ret == null)
          ret = new ArrayList<SusiTransaction>();
        ret.add(t);
      }
    return ret;
  }

  /**
   * @return the attribute "returnInternalExceptionInfo", by default true unless the configuration is in
   *         production
   */
  public boolean returnInternalExceptionInfo()
  {
    return getAttrValBool("returnInternalExceptionInfo", susiCfg() == null || !susiCfg().isProduction());
  }

  /**
   * The plain service answers nothing: CONTINUE.
   */
  @Override
  public HandlerTerminationCondition handleExceptions(SusiTransactionInstance trans, boolean partialErrors) throws SException
  {
    return HandlerTerminationCondition.CONTINUE;
  }

  /**
   * @return with withTransactions one line per transaction (stack and path), with withClasses also the
   *         classes and the handlers with their callback classes; "" when both are false
   */
  public String toServiceInfoString(boolean withTransactions, boolean withClasses)
  {
    StringBuilder b = new StringBuilder();
    if (withClasses)
      b.append("service ").append(buildCfgHierarchyInfo()).append(" (").append(getClass().getName()).append(")\n");
    for (CodeObject c : getChilds())
      if (c instanceof SusiTransactionImpl t && (withTransactions || withClasses))
      {
        b.append("  ").append(t.stack()).append(" : ").append(t.buildCfgHierarchyInfo());
        b.append(withClasses ? " (" + t.getClass().getName() + ")\n" : "\n");
        if (withClasses)
          for (SusiHandlerImpl h : t.handlers())
            b.append("    ").append(h.getKey()).append(" (").append(h.callBack().getClass().getName()).append(")\n");
      }
    return b.toString();
  }
}
