/*
 * Presents an existing endpoint under another URL. url, URL, isSecure and toString use the given
 * url, and probe answers null. Every other setting is forwarded to the wrapped endpoint, so TLS,
 * proxy, timeouts and connect properties follow it.
 */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.WSEConnectProperties;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * An endpoint with another URL: security, proxy, timeouts, connect properties and cfgKey are those
 * of the wrapped endpoint.
 */
public class WSEWrapped implements WSE
{
  private final WSE wrapped;
  private final String url;

  public WSEWrapped(WSE wrapped, String url)
  {
    this.wrapped = wrapped;
    this.url = url;
  }

  @Override
  public String url()
  {
    return url;
  }

  @Override
  public URL URL() throws MalformedURLException
  {
    // The constructor does not check the url, so a malformed one fails only here.
    return new URL(url);
  }

  @Override
  public String cfgKey()
  {
    // Several wrappers of one endpoint share its key.
    return wrapped.cfgKey();
  }

  /** @return null: the wrapper is the endpoint to use */
  @Override
  public String probe()
  {
    return null;
  }

  @Override
  public boolean isSecure()
  {
    return url.toLowerCase().startsWith("https:");
  }

  @Override
  public SSLConfig sslConfig(SSLConfigType type) throws Exception
  {
    return wrapped.sslConfig(type);
  }

  @Override
  public String proxyHost()
  {
    return wrapped.proxyHost();
  }

  @Override
  public int proxyPort()
  {
    return wrapped.proxyPort();
  }

  @Override
  public Proxy.Type proxyType()
  {
    return wrapped.proxyType();
  }

  @Override
  public int connecTimeout()
  {
    return wrapped.connecTimeout();
  }

  @Override
  public int readTimeout()
  {
    return wrapped.readTimeout();
  }

  @Override
  public WSEConnectProperties connectionProperties()
  {
    return wrapped.connectionProperties();
  }

  @Override
  public String toString()
  {
    return url + " [" + wrapped.cfgKey() + "]";
  }
}
