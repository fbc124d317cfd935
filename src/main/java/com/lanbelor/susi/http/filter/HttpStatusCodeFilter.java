/*
 * Passes a transaction only when its HTTP response status is in a configured set. afterInitCS()
 * parses the "acceptedCodes" list once, defaulting to 200, 201 and 202. filter() compares the
 * current response status against that set.
 */
package com.lanbelor.susi.http.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.Set;
import java.util.stream.Collectors;

public class HttpStatusCodeFilter extends SusiBaseInstanceFilter
{
  private static final long serialVersionUID = 1L;
  private Set<Integer> acceptedCodes = null;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    // Each entry must parse as an integer; otherwise Integer.parseInt throws NumberFormatException
    // during initialisation.
    this.acceptedCodes = getAttrValStrgList("acceptedCodes", "200,201,202")
      .stream()
      .map(Integer::parseInt)
      .collect(Collectors.toSet());
  }


  @Override
  public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException
  {
    if (!(d instanceof SusiHttpTransactionData))
      throw new CodeSystemException(buildCfgHierarchyInfo() + "SusiTransactionData NOT instanceof SusiHttpTransactionData");

    SusiHttpTransactionData data = (SusiHttpTransactionData) d;
    boolean ret = false;
    // When there is no response, the filter returns false instead of raising an error.
    if (data.httpRsp() != null)
    {
      l.info("Parsing Status Code");
      int statusCode = data.httpRsp().getStatus();
      l.info("Comparing Status Code, " + statusCode + " to configured one: " + this.acceptedCodes);
      ret = this.acceptedCodes.contains(statusCode);
    }
    return ret;
  }

}
