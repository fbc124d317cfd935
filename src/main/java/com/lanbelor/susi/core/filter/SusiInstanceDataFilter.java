package com.lanbelor.susi.core.filter;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the one service or transaction whose filters accept the transaction data.
 */
public class SusiInstanceDataFilter
{
  /**
   * Services that are not started are skipped.
   * 
   * @param stopMatchFilter true: the first match wins, without a check for more matches
   * @throws SException UnableToLocateUniqueService when none or several services match
   */
  public SusiService uniqueService(List<? extends SusiService> services, SusiTransactionData data, STL l,
      boolean stopMatchFilter) throws SException, CodeSystemException
  {
    List<? extends SusiService> found = matching(services, data, l, stopMatchFilter);
    if (found.size() != 1)
      throw new SException(SExceptionInfo.UnableToLocateUniqueService, text(found, "service"),
          "SusiInstanceDataFilter.uniqueService");
    return found.get(0);
  }

  /**
   * @param errorIfNotFound false: return null when no transaction matches
   * @throws SException UnableToLocateUniqueTransaction when several transactions match, or none
   *           matches and errorIfNotFound is true
   */
  public SusiTransaction uniqueTransaction(List<? extends SusiTransaction> trans, SusiTransactionData data, STL l,
      boolean errorIfNotFound, boolean stopMatchFilter) throws SException, CodeSystemException
  {
    List<? extends SusiTransaction> found = matching(trans, data, l, stopMatchFilter);
    if (found.isEmpty() && !errorIfNotFound)
      return null;
    if (found.size() != 1)
      throw new SException(SExceptionInfo.UnableToLocateUniqueTransaction, text(found, "transaction"),
          "SusiInstanceDataFilter.uniqueTransaction");
    return found.get(0);
  }

  private static <T> List<T> matching(List<T> candidates, SusiTransactionData data, STL l, boolean stopMatchFilter)
      throws CodeSystemException
  {
    List<T> ret = new ArrayList<T>();
    for (T c : candidates)
    {
      if (c instanceof SusiServiceImpl s && !s.started())
        l.trace("service " + s.buildCfgHierarchyInfo() + " is not started - skipped");
      else if (!(c instanceof SusiFilterObject f) || f.filterData(data, l))
      {
        ret.add(c);
        if (stopMatchFilter)
          break;
      }
    }
    return ret;
  }

  private static String text(List<?> found, String what)
  {
    if (found.isEmpty())
      return "NO " + what + " matches the request";
    StringBuilder b = new StringBuilder(found.size() + " " + what + "s match the request :");
    for (Object o : found)
      b.append(' ').append(o instanceof CodeObject c ? c.buildCfgHierarchyInfo() : o);
    return b.toString();
  }
}
