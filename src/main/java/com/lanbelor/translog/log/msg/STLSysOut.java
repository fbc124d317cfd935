package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLShouldLog;

/**
 * A log that writes to standard output.
 */
public class STLSysOut extends STL
{
  public STLSysOut()
  {
    this(null);
  }

  public STLSysOut(STLShouldLog shouldLog)
  {
    super(shouldLog, true);
  }
}
