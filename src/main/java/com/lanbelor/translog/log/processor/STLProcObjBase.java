package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.msg.STL;

/**
 * The per-log object of a processor: the log.
 */
public class STLProcObjBase
{
  private final STL stl;

  /** The processor is not kept: nothing asks for it. */
  public STLProcObjBase(STL stl, STLMsgProc<?, ?> processor)
  {
    this.stl = stl;
  }

  public STL getStl()
  {
    return stl;
  }
}
