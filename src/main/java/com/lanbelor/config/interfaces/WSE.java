package com.lanbelor.config.interfaces;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

/**
 * A web-service endpoint: URL, security, proxy, timeouts and the properties sent as HTTP headers.
 */
public interface WSE
{
  String url();

  URL URL() throws MalformedURLException;

  /** @return the configuration key (path) of the endpoint, used in error messages */
  String cfgKey();

  /** @return the URL to probe the endpoint with, or null */
  String probe();

  /** @return true for an https endpoint */
  boolean isSecure();

  /** @return the SSL configuration of the given side, or null */
  SSLConfig sslConfig(SSLConfigType type) throws Exception;

  /** @return the proxy host, null for no proxy */
  String proxyHost();

  int proxyPort();

  /** @return the proxy type, null for HTTP */
  Proxy.Type proxyType();

  /** @return the connect timeout in ms, &lt;= 0 keeps the JDK default */
  int connecTimeout();

  /** @return the read timeout in ms, &lt;= 0 keeps the JDK default */
  int readTimeout();

  /** @return the connect properties, never null */
  WSEConnectProperties connectionProperties();
}
