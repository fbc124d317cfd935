package com.lanbelor.susi.core.resolver;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

/**
 * Resolves values out of transaction data (XML, HTTP headers, JSON, ...).
 * 
 * @param <T> type of the optional per-call input (instanceMap)
 */
public interface SusiValuesResolver<T>
{
  enum ValuesResolverType
  {
    XML, HTTP_HEADER, JSON, CORE
  }

  String resolveValue(SusiTransactionData data, T instanceMap, STL stl) throws SException;

  List<String> resolveValueList(SusiTransactionData data, T instanceMap, STL stl) throws SException;

  ValuesResolverType type();
}
