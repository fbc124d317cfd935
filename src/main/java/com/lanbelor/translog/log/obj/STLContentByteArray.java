package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

/**
 * A byte buffer, such as a received HTTP body.
 */
public class STLContentByteArray extends STLContent<byte[]>
{
  public STLContentByteArray(byte[] data, String description)
  {
    super(data, description);
  }

  @Override
  protected byte[] toBytes(STL stl)
  {
    return data;
  }
}
