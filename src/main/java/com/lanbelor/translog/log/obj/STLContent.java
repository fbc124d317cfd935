package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A content of the log (a buffer, a message, an exception ...) with an ID, a type and a description. Its bytes are
 * produced once, on the first call of cachedData.
 */
public abstract class STLContent<T>
{
  private final String id = UUID.randomUUID().toString();
  private final String description;
  protected T data;
  private byte[] cached;

  protected STLContent(T data, String description)
  {
    this.data = data;
    this.description = description;
  }

  public String getID()
  {
    return id;
  }

  /** The type of the content: the class name without its "STL" prefix. */
  public String getType()
  {
    return getClass().getSimpleName().replaceFirst("^STL", "");
  }

  public String getDescription()
  {
    return description;
  }

  public byte[] cachedData(STL stl) throws Exception
  {
    if (cached == null)
      cached = toBytes(stl);
    return cached;
  }

  protected abstract byte[] toBytes(STL stl) throws Exception;

  @Override
  public String toString()
  {
    String s;
    try
    {
      s = new String(cachedData(null), StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      s = "<" + e + ">";
    }
    return getType() + " '" + description + "' :" + s;
  }
}
