package com.lanbelor.translog.log.obj;

/**
 * Size in bytes of the received or sent response.
 */
public class STLResponseSize extends STLObj<Long>
{
  public STLResponseSize(long bytes)
  {
    super(bytes);
  }
}
