package com.lanbelor.translog.log.obj;

/**
 * Answers whether a level is enabled: a level is logged when it is at or above the threshold. Contents have a
 * threshold of their own.
 */
public class STLShouldLog
{
  private final STLLevel level;
  private final STLLevel levelContent;

  public STLShouldLog(STLLevel level)
  {
    this(level, level);
  }

  public STLShouldLog(STLLevel level, STLLevel levelContent)
  {
    this.level = level;
    this.levelContent = levelContent;
  }

  public boolean shouldLog(STLLevel l)
  {
    return l.compareTo(level) >= 0;
  }

  public boolean shouldLogContent(STLLevel l)
  {
    return l.compareTo(levelContent) >= 0;
  }

  public boolean trace()
  {
    return shouldLog(STLLevel.TRACE);
  }

  public boolean debug()
  {
    return shouldLog(STLLevel.DEBUG);
  }

  public boolean info()
  {
    return shouldLog(STLLevel.INFO);
  }

  public boolean notice()
  {
    return shouldLog(STLLevel.NOTICE);
  }

  public boolean warn()
  {
    return shouldLog(STLLevel.WARN);
  }

  public boolean traceContent()
  {
    return shouldLogContent(STLLevel.TRACE);
  }
}
