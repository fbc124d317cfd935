package com.lanbelor.translog.log.obj;

/**
 * Size in bytes of the received or sent request.
 */
public class STLRequestSize extends STLObj<Long>
{
  public STLRequestSize(long bytes)
  {
    super(bytes);
  }
}
