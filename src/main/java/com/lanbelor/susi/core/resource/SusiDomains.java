package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;

import java.util.List;

/**
 * A list of identifier domains (element Domains): its Domain children.
 */
public class SusiDomains extends SusiResourceImpl implements Domains
{
  private static final long serialVersionUID = 1L;

  @Override
  public List<Domain> list()
  {
    return getChilds().stream().filter(Domain.class::isInstance).map(Domain.class::cast).toList();
  }
}
