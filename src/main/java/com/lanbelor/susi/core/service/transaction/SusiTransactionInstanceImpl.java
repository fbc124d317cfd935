package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.core.service.handler.callback.ManualHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiErrorExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.stack.PrePostHandlerStack;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One run of a transaction for one request. Runs the handlers of the transaction phase by phase (PRE
 * handlers in the request phase, then POST handlers), each phase in configured order; an exception (of
 * any kind) or STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE skips the remaining handlers.
 * The finalize part then runs the error callbacks (and, if none of them handled the exceptions,
 * the service's handleExceptions) and last the additional callbacks, latest step first.
 */
public class SusiTransactionInstanceImpl implements SusiTransactionInstance
{
  private record Additional(ManualHandlerExecutionCallBack<?> callBack, int step)
  {
  }

  private final SusiTransactionData data;
  private final SusiTransaction transaction;
  private final STL stl;
  private final SusiService service;

  private final List<SException> exceptions = new ArrayList<SException>();
  private final List<SException> partialExceptions = new ArrayList<SException>();
  private final List<SusiHandlerExecutionCallBack<?>> executedCallBacks = new ArrayList<SusiHandlerExecutionCallBack<?>>();
  private final List<Additional> additionalCallBacks = new ArrayList<Additional>();

  private int nextPhase = 0;
  private boolean stopped = false;
  private int handledExceptions = 0;
  private boolean requestPhase = true;
  private SusiHandlerImpl actHandler;
  private int actStep = -1;

  public SusiTransactionInstanceImpl(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service)
  {
    this.data = data;
    this.transaction = transaction;
    this.stl = stl;
    this.service = service;
  }

  public SusiTransaction transaction()
  {
    return transaction;
  }

  @Override
  public STL stl()
  {
    return stl;
  }

  public SusiService service()
  {
    return service;
  }

  @Override
  public SusiTransactionData data()
  {
    return data;
  }

  @Override
  public List<SException> exceptions()
  {
    return exceptions;
  }

  @Override
  public List<SException> partialExceptions()
  {
    return partialExceptions;
  }

  public boolean hasExceptions()
  {
    return !exceptions.isEmpty();
  }

  /**
   * @return true when there is no exception, or every exception has been answered by a callback or the
   *         service (ERROR_HANDLING_DONE)
   */
  public boolean allExceptionsHandled()
  {
    return handledExceptions >= exceptions.size();
  }

  /**
   * @return the callbacks run so far; the step of a callback is its index here
   */
  public List<SusiHandlerExecutionCallBack<?>> executedCallBacks()
  {
    return executedCallBacks;
  }

  public String getKey()
  {
    return transaction.getKey();
  }

  public String location()
  {
    return transaction.buildCfgHierarchyInfo();
  }

  public SusiHandlerImpl actHandlerExecuted()
  {
    return actHandler;
  }

  public int actHandlerStep()
  {
    return actStep;
  }

  /**
   * @return true while the handlers of phase PRE run, false for phase POST and the finalize part
   */
  public boolean isRequestPhase()
  {
    return requestPhase;
  }

  /**
   * Adds a callback to run in the finalize part; callbacks of later steps run first.
   */
  public void addAdditionalCallBack(ManualHandlerExecutionCallBack<?> callBack, int step)
  {
    additionalCallBacks.add(new Additional(callBack, step));
  }

  public void execute() throws SException
  {
    execute(null, true);
  }

  /**
   * Runs the phases not run yet (PRE, then POST; each runs its handlers in configured order) up to, not
   * including, the phase stopBefore (null: all); with finalize, the finalize part follows. A later call
   * continues with the remaining phases.
   */
  public void execute(PrePostHandlerStack stopBefore, boolean finalize) throws SException
  {
    partialExceptions.clear();
    List<SusiHandlerImpl> handlers = transaction.handlers();
    PrePostHandlerStack[] phases = PrePostHandlerStack.values();
    for (; nextPhase < phases.length && phases[nextPhase] != stopBefore; nextPhase++)
    {
      requestPhase = phases[nextPhase] == PrePostHandlerStack.PRE;
      for (SusiHandlerImpl h : handlers)
        if (!stopped && h.phase() == phases[nextPhase] && !(h.callBack() instanceof SusiErrorExecutionCallBack))
          run(h, h.callBack());
    }
    if (!finalize)
      return;
    requestPhase = false;
    for (SusiHandlerImpl h : handlers)
      if (h.callBack() instanceof SusiErrorExecutionCallBack && !allExceptionsHandled())
        run(h, h.callBack());
    if (!allExceptionsHandled())
      terminated(service.handleExceptions(this, false));
    additionalCallBacks.sort(Comparator.comparingInt(Additional::step));
    for (int i = additionalCallBacks.size() - 1; i >= 0; i--)
      run(null, additionalCallBacks.get(i).callBack());
    additionalCallBacks.clear();
  }

  @SuppressWarnings("unchecked")
  private void run(SusiHandlerImpl h, SusiHandlerExecutionCallBack<?> callBack)
  {
    actHandler = h;
    actStep = executedCallBacks.size();
    executedCallBacks.add(callBack);
    stl.startPart(callBack.getClass(), "execute");
    try
    {
      if (stl.shouldLog().debug())
        stl.debug("execute handler " + (h != null ? h.buildCfgHierarchyInfo() : callBack.getClass().getName()) + ", step " + actStep);
      terminated(((SusiHandlerExecutionCallBack<SusiTransactionInstance>)callBack).execute(this));
    }
    catch (Throwable t)
    {
      SException e = t instanceof SException se ? se
          : new SException(SExceptionInfo.UnexpectedError, String.valueOf(t), location() + (h != null ? "/" + h.getKey() : ""), t);
      e.log(stl);
      exceptions.add(e);
      partialExceptions.add(e);
      stopped = true;
    }
    finally
    {
      stl.stopActPart();
    }
  }

  private void terminated(HandlerTerminationCondition c)
  {
    if (c == HandlerTerminationCondition.ERROR_HANDLING_DONE)
      handledExceptions = exceptions.size();
    else if (c == HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE)
      stopped = true;
  }
}
