package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLFac;

/**
 * A SUSI service: it is started and stopped, and answers the requests it matches with its transactions.
 */
public interface SusiService extends SusiBaseService
{
  void startMainService(STL l) throws CodeSystemException;

  void stopMainService(STL l, boolean finalStop) throws Exception;

  void stopMainService(STL l) throws Exception;

  boolean isActive();

  STLFac stlFac();

  /**
   * Answers the exceptions of a transaction instance (all of them, or with partialErrors those of its
   * last partial run).
   * 
   * @return ERROR_HANDLING_DONE when they have been answered
   */
  HandlerTerminationCondition handleExceptions(SusiTransactionInstance trans, boolean partialErrors) throws SException;
}
