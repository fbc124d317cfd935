/*
 * Sets the HTTP response status of each transaction to one configured code. classLoaded() reads
 * the "statusCode" attribute once, defaulting to 200, and execute() applies it and always lets
 * handling continue.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import jakarta.servlet.http.HttpServletResponse;

public class HttpSuccessHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{
  /**
   * Holds the default of 200 until classLoaded() replaces it with the configured value.
   */
  private int statusCode = HttpServletResponse.SC_OK;

  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();
    this.statusCode = handler().getAttrValInt("statusCode", HttpServletResponse.SC_OK);
  }

  @Override
  public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException
  {
    trans.data().httpRsp().setStatus(statusCode);
    return HandlerTerminationCondition.CONTINUE;
  }
}
