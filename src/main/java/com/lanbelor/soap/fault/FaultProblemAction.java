package com.lanbelor.soap.fault;

/**
 * WS-Addressing wsa:ProblemAction/wsa:Action, carried in the detail of an ActionNotSupported fault.
 */
public class FaultProblemAction
{
  final String action;

  public FaultProblemAction(String action)
  {
    this.action = action;
  }
}
