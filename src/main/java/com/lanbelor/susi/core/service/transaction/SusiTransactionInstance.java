package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

/**
 * One run of a transaction for one request.
 */
public interface SusiTransactionInstance
{
  /** @return the live list of all exceptions of this instance */
  List<SException> exceptions();

  /** @return the live list of the exceptions of the current (partial) run */
  List<SException> partialExceptions();

  STL stl();

  SusiTransactionData data();
}
