package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

/**
 * Keeps the configuration a processor was initialised with.
 */
public abstract class STLMsgProcBase<P, C> implements STLMsgProc<P, C>
{
  private STLShouldLog shouldLog = new STLShouldLog(STLLevel.ALL);
  protected C cfg;
  private FilterCfg filter;
  protected int processorIndex;

  @Override
  public void initProcessor(STLLevel level, STLLevel levelContent, C cfg, FilterCfg filter, int processorIndex) throws Exception
  {
    this.shouldLog = new STLShouldLog(level, levelContent);
    this.cfg = cfg;
    this.filter = filter;
    this.processorIndex = processorIndex;
  }

  @Override
  public STLShouldLog shouldLogProcessor()
  {
    return shouldLog;
  }

  @Override
  public FilterCfg filter()
  {
    return filter;
  }
}
