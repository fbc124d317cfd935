package com.lanbelor.soap.fault;

/**
 * env:Role of a SOAP 1.2 fault: the role the faulting node acted in.
 */
public class FaultRole
{
  final String value;

  public FaultRole(String value)
  {
    this.value = value;
  }
}
