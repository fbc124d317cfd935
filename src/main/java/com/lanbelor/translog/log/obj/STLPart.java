package com.lanbelor.translog.log.obj;

/**
 * A timed section of a log, opened by startPart and closed by stopActPart. Parts nest; depth 0 is the outermost.
 */
public class STLPart
{
  private final String name;
  private final String method;
  private final int depth;
  private final long start = System.currentTimeMillis();
  private long end = -1;
  private boolean communication = false;

  public STLPart(String name, String method, int depth)
  {
    this.name = name;
    this.method = method;
    this.depth = depth;
  }

  public String getMethodName()
  {
    return method;
  }

  public int getDepth()
  {
    return depth;
  }

  /** Marks the part as communication with a remote system. */
  public void setIsCommunicationPart()
  {
    communication = true;
  }

  public boolean isCommunicationPart()
  {
    return communication;
  }

  public void stop()
  {
    if (end < 0)
      end = System.currentTimeMillis();
  }

  /** Milliseconds from start to stop, or to now while the part is open. */
  public long duration()
  {
    return (end < 0 ? System.currentTimeMillis() : end) - start;
  }

  @Override
  public String toString()
  {
    return name + ":" + method;
  }
}
