package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

/**
 * The code of one handler step. The configured handler (SusiHandlerImpl) creates an instance of the
 * class named by its attribute "callBack", hands itself over and calls classLoaded(); execute(..) then
 * runs once per transaction instance.
 */
public abstract class SusiHandlerExecutionCallBack<T extends SusiTransactionInstance>
{
  private SusiHandlerImpl handler;

  /**
   * @return the configured handler of this callback, null for a callback added by code
   */
  public SusiHandlerImpl handler()
  {
    return handler;
  }

  public void handler(SusiHandlerImpl handler)
  {
    this.handler = handler;
  }

  /**
   * Called once the handler configuration is loaded, again after every reload. Reads the
   * configuration of the callback; the default does nothing.
   */
  public void classLoaded() throws CodeSystemException
  {
  }

  public abstract HandlerTerminationCondition execute(T trans) throws SException;
}
