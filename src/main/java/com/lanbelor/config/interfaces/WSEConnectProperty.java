package com.lanbelor.config.interfaces;

/**
 * One connect property of an endpoint, sent as the HTTP header key(): value(..).
 */
public interface WSEConnectProperty
{
  boolean active();

  boolean isPayload();

  /** @return the header name */
  String key();

  /**
   * @param inputData the transaction data (SusiTransactionData)
   * @param stl the transaction log (STL)
   * @return the header value, null for no header
   */
  String value(Object inputData, Object stl) throws Exception;
}
