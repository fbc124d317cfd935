/*
 * Wraps text as log content, encoded as UTF-8 bytes when first requested.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;

/**
 * A text content.
 */
public class STLContentString extends STLContent<String>
{
  public STLContentString(String content, String description)
  {
    super(content, description);
  }

  @Override
  protected byte[] toBytes(STL stl)
  {
    // A null string becomes the text "null" instead of an exception.
    return String.valueOf(data).getBytes(StandardCharsets.UTF_8);
  }
}
