package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.obj.STLShouldLog;

/**
 * A SOAP log that writes to standard output.
 */
public class STLSoapSysOut extends STLSoap
{
  public STLSoapSysOut(STLShouldLog shouldLog)
  {
    super(shouldLog, true);
  }
}
