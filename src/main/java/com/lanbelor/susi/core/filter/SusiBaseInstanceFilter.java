package com.lanbelor.susi.core.filter;

import com.lanbelor.susi.core.SusiCfgObject;

/**
 * Base class of the configured instance filters; the configuration is read in afterInitCS.
 */
public abstract class SusiBaseInstanceFilter extends SusiCfgObject implements SusiInstanceFilter
{
  private static final long serialVersionUID = 1L;
}
