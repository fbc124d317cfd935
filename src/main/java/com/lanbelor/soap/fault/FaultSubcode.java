package com.lanbelor.soap.fault;

/**
 * env:Subcode of a SOAP 1.2 fault code.
 */
public class FaultSubcode
{
  final String value;

  public FaultSubcode(String value)
  {
    this.value = value;
  }
}
