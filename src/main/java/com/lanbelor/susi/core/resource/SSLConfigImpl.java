package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.security.CRLCfg;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.susi.core.SusiCfgObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The TLS setup of the endpoints that name it (WSE attribute sslConfig). Attributes: keyStore and
 * trustStore (keys of KeyStore objects, looked up hierarchically), crl (file of X.509 CRLs, relative to
 * the configuration folder), algorithm (key/trust manager algorithm, default the JDK's), cipherSuites
 * (comma separated), tlsVersion (default TLS). Its path is the key of the client TLS set-up.
 */
public class SSLConfigImpl extends SusiCfgObject implements SSLConfig, CRLCfg
{
  private static final long serialVersionUID = 1L;

  private transient volatile boolean sslSetupDone;

  @Override
  public boolean sslSetupDone()
  {
    return sslSetupDone;
  }

  @Override
  public void sslSetupDone(boolean done)
  {
    sslSetupDone = done;
  }

  @Override
  public String cfgKey()
  {
    return buildCfgHierarchyInfo();
  }

  private KeyStoreCfg store(String attr) throws Exception
  {
    String key = getAttrVal(attr);
    return key != null ? (KeyStoreCfg) filter().resolveHierarchical(key) : null;
  }

  @Override
  public KeyStoreCfg keyStore() throws Exception
  {
    return store("keyStore");
  }

  @Override
  public KeyStoreCfg trustStore() throws Exception
  {
    return store("trustStore");
  }

  @Override
  public CRLCfg crl()
  {
    return this;
  }

  /** @return the CRLs of the file named by the attribute crl, empty without it */
  @Override
  public Collection<CRL> getCRL() throws Exception
  {
    String file = getAttrVal("crl");
    if (file == null)
      return new ArrayList<CRL>();
    try (InputStream in = new FileInputStream(cfgFileCore(file)))
    {
      return new ArrayList<CRL>(CertificateFactory.getInstance("X.509").generateCRLs(in));
    }
  }

  @Override
  public String algorithm()
  {
    return getAttrVal("algorithm");
  }

  @Override
  public List<String> cipherSuites()
  {
    String s = getAttrVal("cipherSuites");
    return s == null || s.isBlank() ? new ArrayList<String>() : Arrays.asList(s.trim().split("\\s*,\\s*"));
  }

  @Override
  public String tlsVersion()
  {
    return getAttrVal("tlsVersion");
  }
}
