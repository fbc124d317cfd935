package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.cs.store.CSLoadInfo;

/**
 * The root object of a code system, loaded from the file &lt;name&gt;.xml by the CS store.
 */
public class CS extends CI implements SpiritCodeSystem
{
  private static final long serialVersionUID = 1L;

  private String name;
  private CSLoadInfo loadInfo;

  @Override
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /** @return the result of the last (re)load of this code system */
  public CSLoadInfo getLoadInfo()
  {
    return loadInfo;
  }

  public void setLoadInfo(CSLoadInfo loadInfo)
  {
    this.loadInfo = loadInfo;
  }

  /**
   * Called by the store after this new instance has replaced oldInstance in the store (a reload),
   * on the thread that reloaded. Does nothing here.
   */
  public void afterReload(CS oldInstance)
  {
  }
}
