package com.lanbelor.susi.http;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * ServletInputStream that reads from a given stream, for request bodies that are already at hand
 * (for example in memory). It blocks like the given stream and is always ready.
 */
public class DelegateServletInputStream extends ServletInputStream
{
  private final InputStream in;
  private boolean finished = false;

  public DelegateServletInputStream(InputStream in)
  {
    this.in = in;
  }

  @Override
  public int read() throws IOException
  {
    int b = in.read();
    finished = b < 0;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int n = in.read(b, off, len);
    finished = n < 0;
    return n;
  }

  @Override
  public void close() throws IOException
  {
    in.close();
  }

  @Override
  public boolean isFinished()
  {
    return finished;
  }

  @Override
  public boolean isReady()
  {
    return true;
  }

  @Override
  public void setReadListener(ReadListener readListener)
  {
  }
}
