/*
 * Error callback that logs the exception and passes it to the service's handleExceptions to answer
 * it as a SOAP fault, returning whatever termination condition that call gives.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiErrorExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

public class SoapFaultErrorCallBack extends SusiErrorExecutionCallBack<SusiSoapTransactionInstance> {

  @Override
  public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
    trans.stl().info(getClass().getSimpleName() + " answers the exception as SOAP fault");
    return trans.service().handleExceptions(trans, false);
  }

  /**
   * This fixed name differs from the simple class name that execute logs.
   */
  public String getName() {
    return "SoapFaultCallBack";
  }
}
