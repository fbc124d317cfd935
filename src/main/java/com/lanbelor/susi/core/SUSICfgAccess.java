package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.cs.store.CSStoreImpl;

/**
 * Access to a SUSI configuration (code system) of the store by its name; it is loaded on first
 * access and reloaded when its file has changed.
 */
public class SUSICfgAccess
{
  private final String csName;

  public SUSICfgAccess(String csName)
  {
    COBClassModelSusi.init();
    this.csName = csName;
  }

  public SusiCfg cs() throws CodeSystemException
  {
    SpiritCodeSystem cs = CSStoreImpl.instance().getCS(csName, null);
    if (cs == null)
      throw new CodeSystemItemNotFoundException("code system '" + csName + "' not found");
    if (!(cs instanceof SusiCfg s))
      throw new CodeSystemException("code system '" + csName + "' is not a SusiCfg but " + cs.getClass().getName());
    return s;
  }
}
