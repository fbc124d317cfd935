/*
 * Stores a processor's thresholds for its subclasses: initProcessor replaces them, and
 * shouldLogProcessor hands them to the log.
 */
package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

/**
 * Keeps the levels a processor was initialised with.
 */
public abstract class STLMsgProcBase<P, C> implements STLMsgProc<P, C>
{
  /**
   * Until initProcessor runs, ALL lets every level through.
   */
  private STLShouldLog shouldLog = new STLShouldLog(STLLevel.ALL);

  @Override
  public void initProcessor(STLLevel level, STLLevel levelContent, C cfg, FilterCfg filter, int processorIndex) throws Exception
  {
    // Content gets its own threshold, separate from entries.
    this.shouldLog = new STLShouldLog(level, levelContent);
  }

  @Override
  public STLShouldLog shouldLogProcessor()
  {
    return shouldLog;
  }
}
