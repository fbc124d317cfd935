package com.lanbelor.susi.http;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;

/**
 * A request that SUSI builds itself (for example to process a stored message again) instead of
 * receiving it from the servlet container. The body is set afterwards with setInputStream; until
 * then, and for everything else, the wrapped request answers.
 */
public class InternalHttpRq extends HttpServletRequestWrapper
{
  private ServletInputStream in;

  public InternalHttpRq(HttpServletRequest rq)
  {
    super(rq);
  }

  public void setInputStream(ServletInputStream in)
  {
    this.in = in;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException
  {
    return in != null ? in : super.getInputStream();
  }
}
