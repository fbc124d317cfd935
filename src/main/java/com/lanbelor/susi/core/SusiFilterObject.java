package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.filter.SusiInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 * A configuration object that is matched against transaction data: a service or a transaction
 * candidate, filtered by its SusiInstanceFilter children.
 */
public interface SusiFilterObject extends CodeObject
{
  /**
   * @return true when every SusiInstanceFilter child accepts the data (the object itself is passed
   *         to the filters as candidate)
   */
  default boolean filterData(SusiTransactionData data, STL l) throws CodeSystemException
  {
    for (CodeObject c : getChilds())
      if (c instanceof SusiInstanceFilter f && !f.filter(data, this, l))
      {
        if (l.shouldLog().trace())
          l.trace(buildCfgHierarchyInfo() + " - rejected by filter " + c.buildCfgHierarchyInfo());
        return false;
      }
    return true;
  }
}
