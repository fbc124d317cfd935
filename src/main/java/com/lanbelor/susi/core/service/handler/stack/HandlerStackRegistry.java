package com.lanbelor.susi.core.service.handler.stack;

/**
 * The entry points a transaction can belong to. A transaction names its stack with the attribute
 * "stack"; a service lists its transactions per stack (SusiServiceImpl.transactionsForStack).
 */
public final class HandlerStackRegistry
{
  private HandlerStackRegistry()
  {
  }

  public enum HandlerStack
  {
    HttpReceiving, HttpReceivingError, PrePost, SoapReceiving
  }
}
