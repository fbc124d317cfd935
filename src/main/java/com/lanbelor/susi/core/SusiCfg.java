package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.SpiritCodeSystem;

import java.io.File;

/**
 * The root of a SUSI configuration (code system).
 */
public interface SusiCfg extends SpiritCodeSystem
{
  /** @return the lookup helper, searching from the root */
  SusiCfgFilter filter();

  /** @return true when the root attribute "production" is true: error details are hidden then */
  boolean isProduction();

  /** @return the folder "testData" beside the code-system file */
  File testDataDir();

  /** @return the file name relative to the data folder */
  File dataFileCore(String name);
}
