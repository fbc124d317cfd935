package com.lanbelor.susi.http.mocks;

import com.lanbelor.susi.http.DelegateServletInputStream;
import com.lanbelor.susi.http.InternalHttpRq;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Test double for HttpServletRequest built from the raw bytes of an HTTP/1.1 request: request
 * line, header lines (ending in LF or CRLF) and, after an empty line, the body. The target may be
 * an absolute URL or a path (a leading '/' is added when missing) with an optional query. Methods
 * that this class does not override return null, false or 0.
 */
public class SusiHttpServletRequestMock extends InternalHttpRq
{
  private final String method;
  private final String protocol;
  private final String scheme;
  private final String host;
  private final String serverName;
  private final int port;
  private final String requestURI;
  private final String queryString;
  private final String servletPath;
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, String[]> parameters = new LinkedHashMap<>();
  private HttpSession session;

  public SusiHttpServletRequestMock(byte[] rawHttp)
  {
    this(rawHttp, null, null);
  }

  /**
   * @param scheme the URL scheme; null takes it from an absolute target, else "http"
   * @param urlPattern the servlet url-pattern, answered as servlet path; null for none
   */
  public SusiHttpServletRequestMock(byte[] rawHttp, String scheme, String urlPattern)
  {
    super(proxy(HttpServletRequest.class, (p, m, a) -> null));
    List<String> lines = new ArrayList<>();
    int pos = 0;
    // the head ends at an empty line or at the end of the input
    while (pos < rawHttp.length)
    {
      int end = pos;
      while (end < rawHttp.length && rawHttp[end] != '\n')
        end++;
      String line = new String(rawHttp, pos, end - pos, StandardCharsets.ISO_8859_1).trim();
      pos = end + 1;
      if (line.isEmpty())
        break;
      lines.add(line);
    }
    setInputStream(new DelegateServletInputStream(new ByteArrayInputStream(Arrays.copyOfRange(rawHttp, Math.min(pos, rawHttp.length), rawHttp.length))));
    String[] rqLine = lines.get(0).split(" ");
    method = rqLine[0];
    protocol = rqLine[2];
    for (String h : lines.subList(1, lines.size()))
    {
      int c = h.indexOf(':');
      headers.computeIfAbsent(h.substring(0, c).trim(), k -> new ArrayList<>()).add(h.substring(c + 1).trim());
    }

    String target = rqLine[1];
    int q = target.indexOf('?');
    queryString = q < 0 ? null : target.substring(q + 1);
    String path = q < 0 ? target : target.substring(0, q);
    int s = path.indexOf("://");
    if (s > 0)
    {
      int p = path.indexOf('/', s + 3);
      host = path.substring(s + 3, p < 0 ? path.length() : p);
      requestURI = p < 0 ? "/" : path.substring(p);
    }
    else
    {
      host = getHeader("Host");
      requestURI = path.startsWith("/") ? path : "/" + path;
    }
    this.scheme = scheme != null ? scheme : s > 0 ? path.substring(0, s) : "http";
    int c = host.lastIndexOf(':');
    serverName = c < 0 ? host : host.substring(0, c);
    port = c < 0 ? (this.scheme.equals("https") ? 443 : 80) : Integer.parseInt(host.substring(c + 1));
    servletPath = urlPattern == null ? "" : "/" + urlPattern;

    if (queryString != null)
      for (String pair : queryString.split("&"))
      {
        int e = pair.indexOf('=');
        String name = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8);
        String value = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8);
        parameters.merge(name, new String[] { value }, ArrayUtils::addAll);
      }
  }

  /**
   * A proxy of the interface type that answers through h; a null answer for a primitive return
   * type becomes false or 0. equals, hashCode and toString are those of an object identity.
   */
  static <T> T proxy(Class<T> type, InvocationHandler h)
  {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) ->
    {
      if (m.getDeclaringClass() == Object.class)
        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName() + " mock";
      Object o = h.invoke(p, m, a);
      Class<?> r = m.getReturnType();
      if (o != null || !r.isPrimitive() || r == void.class)
        return o;
      return r == boolean.class ? Boolean.FALSE : r == long.class ? (Object) 0L : (Object) 0;
    }));
  }

  @Override
  public String getMethod()
  {
    return method;
  }

  @Override
  public String getProtocol()
  {
    return protocol;
  }

  @Override
  public String getScheme()
  {
    return scheme;
  }

  @Override
  public String getServerName()
  {
    return serverName;
  }

  @Override
  public int getServerPort()
  {
    return port;
  }

  @Override
  public int getLocalPort()
  {
    return port;
  }

  @Override
  public String getRemoteAddr()
  {
    return "127.0.0.1";
  }

  @Override
  public String getRemoteHost()
  {
    return "localhost";
  }

  @Override
  public String getContextPath()
  {
    return "";
  }

  @Override
  public String getServletPath()
  {
    return servletPath;
  }

  @Override
  public String getRequestURI()
  {
    return requestURI;
  }

  @Override
  public StringBuffer getRequestURL()
  {
    return new StringBuffer(scheme + "://" + host + requestURI);
  }

  @Override
  public String getQueryString()
  {
    return queryString;
  }

  @Override
  public String getParameter(String name)
  {
    String[] values = parameters.get(name);
    return values == null ? null : values[0];
  }

  @Override
  public String[] getParameterValues(String name)
  {
    return parameters.get(name);
  }

  @Override
  public Enumeration<String> getParameterNames()
  {
    return Collections.enumeration(parameters.keySet());
  }

  @Override
  public Map<String, String[]> getParameterMap()
  {
    return Collections.unmodifiableMap(parameters);
  }

  @Override
  public String getHeader(String name)
  {
    List<String> values = headers.get(name);
    return values == null ? null : values.get(0);
  }

  @Override
  public Enumeration<String> getHeaders(String name)
  {
    return Collections.enumeration(headers.getOrDefault(name, List.of()));
  }

  @Override
  public Enumeration<String> getHeaderNames()
  {
    return Collections.enumeration(headers.keySet());
  }

  @Override
  public String getContentType()
  {
    return getHeader("Content-Type");
  }

  @Override
  public long getContentLengthLong()
  {
    String len = getHeader("Content-Length");
    return len == null ? -1 : Long.parseLong(len);
  }

  @Override
  public int getContentLength()
  {
    return (int) getContentLengthLong();
  }

  /**
   * The session only knows its id; one is created on the first call with create true.
   */
  @Override
  public HttpSession getSession(boolean create)
  {
    if (session == null && create)
    {
      String id = UUID.randomUUID().toString();
      session = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getId") ? id : null);
    }
    return session;
  }
}
