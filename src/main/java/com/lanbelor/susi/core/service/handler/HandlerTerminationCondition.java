package com.lanbelor.susi.core.service.handler;

/**
 * What a handler callback tells the transaction instance after it ran.
 */
public enum HandlerTerminationCondition
{
  /** go on with the next handler */
  CONTINUE,
  /** the exceptions of the transaction have been answered, they count as handled */
  ERROR_HANDLING_DONE,
  /** skip the remaining handlers and go on with the error and finalize part */
  STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE
}
