package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.msg.STL;

/**
 * The per-log object of a processor: the log and the processor.
 */
public class STLProcObjBase
{
  private final STL stl;
  private final STLMsgProc<?, ?> processor;

  public STLProcObjBase(STL stl, STLMsgProc<?, ?> processor)
  {
    this.stl = stl;
    this.processor = processor;
  }

  public STL getStl()
  {
    return stl;
  }

  public STLMsgProc<?, ?> getProcessor()
  {
    return processor;
  }
}
