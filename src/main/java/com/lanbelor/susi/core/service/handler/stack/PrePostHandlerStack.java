package com.lanbelor.susi.core.service.handler.stack;

/**
 * The phase of a handler, given by its attribute "phase" (default PRE): PRE handlers run in the request
 * phase, POST handlers in the response phase of a transaction.
 */
public enum PrePostHandlerStack
{
  PRE, POST
}
