/*
 * Turns a Throwable into log content whose bytes are its printed stack trace in UTF-8, described
 * by the exception's class name.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * An exception with its stack trace.
 */
public class STLException<T extends Throwable> extends STLContent<T>
{
  public STLException(T t)
  {
    // A null throwable fails here with a NullPointerException.
    super(t, t.getClass().getName());
  }

  @Override
  protected byte[] toBytes(STL stl)
  {
    StringWriter w = new StringWriter();
    data.printStackTrace(new PrintWriter(w));
    return w.toString().getBytes(StandardCharsets.UTF_8);
  }
}
