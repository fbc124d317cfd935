package com.lanbelor.susi.http.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Request whose parameters, and the query string built from them, come from the given map instead
 * of the wrapped request.
 */
public class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper
{
  private final Map<String, String[]> parameters;

  public CustomHttpServletRequestWrapper(HttpServletRequest rq, Map<String, String[]> parameters)
  {
    super(rq);
    this.parameters = parameters;
  }

  @Override
  public String getParameter(String name)
  {
    String[] values = parameters.get(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  @Override
  public Map<String, String[]> getParameterMap()
  {
    return Collections.unmodifiableMap(parameters);
  }

  @Override
  public Enumeration<String> getParameterNames()
  {
    return Collections.enumeration(parameters.keySet());
  }

  @Override
  public String[] getParameterValues(String name)
  {
    return parameters.get(name);
  }

  /**
   * One URL-encoded name=value pair per value, joined with '&'; null when there is none.
   */
  @Override
  public String getQueryString()
  {
    String query = parameters.entrySet().stream()
        .flatMap(e -> Arrays.stream(e.getValue()).map(v -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)))
        .collect(Collectors.joining("&"));
    return query.isEmpty() ? null : query;
  }
}
