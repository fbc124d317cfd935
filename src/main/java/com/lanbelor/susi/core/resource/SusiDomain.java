package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.domain.Domain;

/**
 * An identifier domain (element Domain): the attribute "domain", e.g. an OID.
 */
public class SusiDomain extends SusiResourceImpl implements Domain
{
  private static final long serialVersionUID = 1L;

  @Override
  public String domain()
  {
    return getAttrVal("domain");
  }
}
