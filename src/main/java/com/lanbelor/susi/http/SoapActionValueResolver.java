/*
 * Returns the SOAP action of the current request, either as a single value or as a one-element
 * list, and marks itself as a CORE resolver.
 */
package com.lanbelor.susi.http;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

public class SoapActionValueResolver extends ValueResolverBase<Object>{

  private static final long serialVersionUID = 1L;

  @Override
  public String resolveValue(SusiTransactionData cfgData, Object unused, STL stl) throws SException
  {
    // The cast means any transaction data that is not SOAP data throws ClassCastException.
    String soapAction = ((SusiSoapTransactionData)cfgData).soapActionRqStr();
    if(stl.shouldLog().trace())
      stl.trace(buildCfgHierarchyInfo()+" - return :"+soapAction);
    return soapAction;
  }

  @Override
  public List<String> resolveValueList(SusiTransactionData cfgData, Object unused, STL stl) throws SException
  {
    List<String> list = new ArrayList<String>();
    // The list always has exactly one element, which may be null.
    list.add(resolveValue(cfgData, unused, stl));
    return list;
  }

  @Override
  public SusiValuesResolver.ValuesResolverType type()
  {
    return SusiValuesResolver.ValuesResolverType.CORE;
  }  
}
