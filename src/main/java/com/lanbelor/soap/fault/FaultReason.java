package com.lanbelor.soap.fault;

/**
 * env:Reason/env:Text of a SOAP 1.2 fault, with its xml:lang.
 */
public class FaultReason
{
  final String lang;
  final String text;

  public FaultReason(String lang, String text)
  {
    this.lang = lang;
    this.text = text;
  }

  public String getValue()
  {
    return text;
  }
}
