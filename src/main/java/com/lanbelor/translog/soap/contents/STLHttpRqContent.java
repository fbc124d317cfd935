package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * A received HTTP request: servlet-like getters on the wrapped request; its data is the request line and headers.
 */
public class STLHttpRqContent extends STLContent<HttpServletRequest>
{
  public STLHttpRqContent(HttpServletRequest rq, String description)
  {
    super(rq, description);
  }

  /** Replaces the wrapped request, e.g. by a wrapper for asynchronous processing. */
  public void setContent(HttpServletRequest rq)
  {
    data = rq;
  }

  public String getRequestURL()
  {
    return data.getRequestURL().toString();
  }

  public String getRequestURI()
  {
    return data.getRequestURI();
  }

  public String getRemoteAddr()
  {
    return data.getRemoteAddr();
  }

  public String getRemoteHost()
  {
    return data.getRemoteHost();
  }

  public String getQueryString()
  {
    return data.getQueryString();
  }

  public String getContentType()
  {
    return data.getContentType();
  }

  public String getHttpMethod()
  {
    return data.getMethod();
  }

  public String getProtocol()
  {
    return data.getProtocol();
  }

  /** The request line and the headers, each line ended by CRLF, then an empty line. */
  public byte[] writeHttpHeader()
  {
    StringBuilder sb = new StringBuilder(getHttpMethod()).append(' ').append(getRequestURI());
    if (getQueryString() != null)
      sb.append('?').append(getQueryString());
    sb.append(' ').append(getProtocol()).append("\r\n");
    for (String name : Collections.list(data.getHeaderNames()))
      for (String value : Collections.list(data.getHeaders(name)))
        sb.append(name).append(": ").append(value).append("\r\n");
    return sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  @Override
  protected byte[] toBytes(STL stl)
  {
    return writeHttpHeader();
  }
}
