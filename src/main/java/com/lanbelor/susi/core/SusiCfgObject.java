package com.lanbelor.susi.core;

import com.lanbelor.codesystem.model.CI;

import java.io.File;

/**
 * Base class of the SUSI configuration objects (services, transactions, handlers, resources,
 * filters, ...): adds the lookups of {@link #filter()} and the access to the configuration root and
 * its files.
 */
public class SusiCfgObject extends CI
{
  private static final long serialVersionUID = 1L;

  /** @return the lookup helper, searching from this object */
  public SusiCfgFilter filter()
  {
    return new SusiCfgFilter(this);
  }

  /** @return the SUSI configuration root this object belongs to */
  public SusiCfg susiCfg()
  {
    return (SusiCfg) getCS();
  }

  /** @return the file name relative to the configuration folder */
  public File cfgFileCore(String name)
  {
    return SusiCfgImpl.cfgFile(name);
  }

  /** @return the file name relative to the data folder (data beside the code-system file) */
  public File dataFileCore(String name)
  {
    return SusiCfgImpl.dataFile(name);
  }
}
