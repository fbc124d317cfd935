package com.lanbelor.soap.fault;

import java.util.ArrayList;
import java.util.List;

/**
 * env:Code of a SOAP 1.2 fault: a QName value such as "fault:Sender" and a chain of subcodes, each
 * added one nesting level deeper than the previous.
 */
public class FaultCode
{
  final String value;
  final List<FaultSubcode> subcodes = new ArrayList<>();

  public FaultCode(String value)
  {
    this.value = value;
  }

  public void addSubcode(FaultSubcode subcode)
  {
    subcodes.add(subcode);
  }

  /**
   * The innermost subcode value, which carries the application's error code, or the code value when
   * there is no subcode.
   */
  public String getValue()
  {
    return subcodes.isEmpty() ? value : subcodes.get(subcodes.size() - 1).value;
  }
}
