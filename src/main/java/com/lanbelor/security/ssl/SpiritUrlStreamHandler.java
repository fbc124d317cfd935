package com.lanbelor.security.ssl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens connections with the given TLS socket factory and host name verifier, through a proxy
 * when a proxy host is set (of type HTTP unless another type is given).
 */
public class SpiritUrlStreamHandler extends URLStreamHandler
{
  private final SSLSocketFactory socketFactory;
  private final HostnameVerifier hostnameVerifier;
  private String proxyHost;
  private int proxyPort;
  private Proxy.Type proxyType;

  public SpiritUrlStreamHandler(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier)
  {
    this.socketFactory = socketFactory;
    this.hostnameVerifier = hostnameVerifier;
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = proxyHost;
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  public void setProxyType(Proxy.Type proxyType)
  {
    this.proxyType = proxyType;
  }

  @Override
  protected URLConnection openConnection(URL u) throws IOException
  {
    // A URL bound to the JDK's own handler, so that opening it does not come back here.
    URL url = new URL(u.toExternalForm());
    URLConnection conn = proxyHost == null ? url.openConnection()
        : url.openConnection(new Proxy(proxyType != null ? proxyType : Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
    if (conn instanceof HttpsURLConnection)
    {
      ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
      ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
    }
    return conn;
  }
}
