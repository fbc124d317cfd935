package com.lanbelor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Registry of client TLS set-ups keyed by the SSL configuration key. Each is built from the key
 * and trust managers of the configured stores, the CRLs that peer certificates are checked against,
 * the enabled cipher suites and the TLS version.
 */
public class ClientHTTPSSocket
{
  private static final Map<String, ClientHTTPSSocket> handlers = new ConcurrentHashMap<>();

  private final SSLSocketFactory socketFactory;
  private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

  private ClientHTTPSSocket(SSLSocketFactory socketFactory)
  {
    this.socketFactory = socketFactory;
  }

  /**
   * @param crls revoked certificates are refused; null or empty for no check
   * @param cipherSuites comma or blank separated suite names; null or empty for the defaults
   * @param tlsVersion SSLContext protocol, e.g. "TLSv1.2"; null for "TLS"
   */
  public static void initSSLHandler(String cfgKey, KeyManager[] keyManagers, TrustManager[] trustManagers, Collection<? extends CRL> crls,
      String cipherSuites, String tlsVersion) throws GeneralSecurityException
  {
    if (crls != null && !crls.isEmpty() && trustManagers != null)
    {
      for (int i = 0; i < trustManagers.length; i++)
        if (trustManagers[i] instanceof X509TrustManager)
          trustManagers[i] = new CRLTrustManager((X509TrustManager) trustManagers[i], crls);
    }
    SSLContext ctx = SSLContext.getInstance(tlsVersion == null || tlsVersion.isBlank() ? "TLS" : tlsVersion);
    ctx.init(keyManagers, trustManagers, null);
    String[] suites = cipherSuites == null || cipherSuites.isBlank() ? null : cipherSuites.trim().split("[,;\\s]+");
    handlers.put(cfgKey, new ClientHTTPSSocket(suites == null ? ctx.getSocketFactory() : new SuitesSocketFactory(ctx.getSocketFactory(), suites)));
  }

  public static void delete(String cfgKey)
  {
    handlers.remove(cfgKey);
  }

  public static ClientHTTPSSocket getSSLHandler(String cfgKey) throws SSLHandlerNotFoundException
  {
    ClientHTTPSSocket h = handlers.get(cfgKey);
    if (h == null)
      throw new SSLHandlerNotFoundException(cfgKey);
    return h;
  }

  /** The JDK's default verifier, which checks the host name against the server certificate. */
  public HostnameVerifier getHostnameVerifier()
  {
    return hostnameVerifier;
  }

  public SSLSocketFactory getSSLSocketFactory()
  {
    return socketFactory;
  }

  /** Accepts what the wrapped manager accepts, unless a certificate of the chain is revoked. */
  private static final class CRLTrustManager implements X509TrustManager
  {
    private final X509TrustManager tm;
    private final Collection<? extends CRL> crls;

    CRLTrustManager(X509TrustManager tm, Collection<? extends CRL> crls)
    {
      this.tm = tm;
      this.crls = crls;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      tm.checkClientTrusted(chain, authType);
      checkRevoked(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      tm.checkServerTrusted(chain, authType);
      checkRevoked(chain);
    }

    private void checkRevoked(X509Certificate[] chain) throws CertificateException
    {
      for (X509Certificate c : chain)
        for (CRL crl : crls)
          if (crl.isRevoked(c))
            throw new CertificateException("certificate revoked: " + c.getSubjectX500Principal());
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      return tm.getAcceptedIssuers();
    }
  }

  /** Enables only the configured cipher suites on every socket it creates. */
  private static final class SuitesSocketFactory extends SSLSocketFactory
  {
    private final SSLSocketFactory f;
    private final String[] suites;

    SuitesSocketFactory(SSLSocketFactory f, String[] suites)
    {
      this.f = f;
      this.suites = suites;
    }

    private Socket suites(Socket s)
    {
      ((SSLSocket) s).setEnabledCipherSuites(suites);
      return s;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
      return suites;
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
      return f.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
      return suites(f.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
      return suites(f.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
      return suites(f.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
      return suites(f.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
      return suites(f.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
      return suites(f.createSocket(address, port, localAddress, localPort));
    }
  }
}
