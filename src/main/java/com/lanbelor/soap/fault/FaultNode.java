package com.lanbelor.soap.fault;

/**
 * env:Node of a SOAP 1.2 fault: the node that caused the fault.
 */
public class FaultNode
{
  final String value;

  public FaultNode(String value)
  {
    this.value = value;
  }
}
