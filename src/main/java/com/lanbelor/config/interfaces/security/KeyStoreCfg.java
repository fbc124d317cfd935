/*
 * Supplies key and trust managers from a configured key store for a given factory algorithm.
 */
package com.lanbelor.config.interfaces.security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * A configured key store.
 */
public interface KeyStoreCfg
{
  KeyManager[] createKeyManagers(String algorithm) throws Exception;

  TrustManager[] createTrustManagers(String algorithm) throws Exception;
}
