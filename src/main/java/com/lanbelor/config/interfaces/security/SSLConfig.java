package com.lanbelor.config.interfaces.security;

import java.util.List;

/**
 * An SSL configuration; one shared instance per configuration entry (it is used as a lock).
 */
public interface SSLConfig
{
  boolean sslSetupDone();

  void sslSetupDone(boolean done);

  /** @return the registry key of the SSL handler */
  String cfgKey();

  KeyStoreCfg keyStore() throws Exception;

  KeyStoreCfg trustStore() throws Exception;

  CRLCfg crl() throws Exception;

  /** @return the KeyManagerFactory / TrustManagerFactory algorithm */
  String algorithm();

  List<String> cipherSuites();

  String tlsVersion();
}
