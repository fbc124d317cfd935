package com.lanbelor.susi.http.mocks;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Test double for ServletConfig. The servlet name doubles as the name of the SUSI service (there is
 * no susiJoinPath), urlPattern is the init parameter susiURLPattern. Its ServletContext has the
 * context path "" and the init parameter SUSI_CS (the code system name); all its other methods
 * return null, false or 0, so no resource is found.
 */
public class SusiServletConfigMock implements ServletConfig
{
  private final String servletName;
  private final String urlPattern;
  private final ServletContext context;

  public SusiServletConfigMock(String csName, String servletName)
  {
    this(csName, servletName, null);
  }

  public SusiServletConfigMock(String csName, String servletName, String urlPattern)
  {
    this.servletName = servletName;
    this.urlPattern = urlPattern;
    this.context = SusiHttpServletRequestMock.proxy(ServletContext.class, (p, m, a) -> switch (m.getName())
    {
      case "getContextPath" -> "";
      case "getInitParameter" -> "SUSI_CS".equals(a[0]) ? csName : null;
      case "getInitParameterNames" -> Collections.enumeration(List.of("SUSI_CS"));
      default -> null;
    });
  }

  @Override
  public String getServletName()
  {
    return servletName;
  }

  @Override
  public ServletContext getServletContext()
  {
    return context;
  }

  @Override
  public String getInitParameter(String name)
  {
    return "susiURLPattern".equals(name) ? urlPattern : null;
  }

  @Override
  public Enumeration<String> getInitParameterNames()
  {
    return Collections.enumeration(urlPattern == null ? List.<String>of() : List.of("susiURLPattern"));
  }
}
