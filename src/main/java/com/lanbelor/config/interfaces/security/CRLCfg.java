package com.lanbelor.config.interfaces.security;

import java.security.cert.CRL;
import java.util.Collection;

/**
 * The certificate revocation lists of an SSL configuration.
 */
public interface CRLCfg
{
  /** @return the CRLs, possibly empty */
  Collection<CRL> getCRL() throws Exception;
}
