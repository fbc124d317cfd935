package com.lanbelor.susi.core.resource;

import com.lanbelor.susi.core.SusiCfgObject;

/**
 * A generic configured resource.
 */
public class SusiResourceImpl extends SusiCfgObject implements SusiResource
{
  private static final long serialVersionUID = 1L;

  /** @return the attribute "active", default true */
  public boolean active()
  {
    return getAttrValBool("active", true);
  }
}
