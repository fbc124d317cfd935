/*
 * Reads a key store file named by the configuration and builds JSSE key or trust managers from it.
 * Both factory methods call load, so the file is read anew on each call. The attribute password
 * opens the store and, for key managers, also recovers the private keys.
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.susi.core.SusiCfgObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A configured key store. Attributes: file (relative to the configuration folder), password, type
 * (default: detected from the file).
 */
public class KeyStoreCfgImpl extends SusiCfgObject implements KeyStoreCfg
{
  private static final long serialVersionUID = 1L;

  private KeyStore load() throws Exception
  {
    // A missing password becomes an empty array, never null.
    char[] pw = getAttrVal("password", "").toCharArray();
    String type = getAttrVal("type");
    // Without a type, the JDK detects the store format from the file content.
    if (type == null)
      return KeyStore.getInstance(cfgFileCore(getAttrValNotNull("file")), pw);
    KeyStore ks = KeyStore.getInstance(type);
    try (InputStream in = new FileInputStream(cfgFileCore(getAttrValNotNull("file"))))
    {
      ks.load(in, pw);
    }
    return ks;
  }

  /** @param algorithm null for the JDK default */
  @Override
  public KeyManager[] createKeyManagers(String algorithm) throws Exception
  {
    KeyManagerFactory f = KeyManagerFactory.getInstance(algorithm != null ? algorithm : KeyManagerFactory.getDefaultAlgorithm());
    // Keys whose password differs from the store password make init fail.
    f.init(load(), getAttrVal("password", "").toCharArray());
    return f.getKeyManagers();
  }

  /** @param algorithm null for the JDK default */
  @Override
  public TrustManager[] createTrustManagers(String algorithm) throws Exception
  {
    TrustManagerFactory f = TrustManagerFactory.getInstance(algorithm != null ? algorithm : TrustManagerFactory.getDefaultAlgorithm());
    f.init(load());
    return f.getTrustManagers();
  }
}
