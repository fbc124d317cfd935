package com.lanbelor.susi.core.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 * A configured filter of a service or transaction candidate.
 */
public interface SusiInstanceFilter
{
  /**
   * @param obj the candidate (service or transaction) the filter belongs to
   * @return true when the data matches
   */
  boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException;
}
