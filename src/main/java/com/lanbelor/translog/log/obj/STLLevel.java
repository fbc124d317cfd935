package com.lanbelor.translog.log.obj;

import org.apache.logging.log4j.Level;

/**
 * Levels of the transaction log, from the most verbose to the most severe.
 */
public enum STLLevel
{
  ALL(Level.ALL), TRACE(Level.TRACE), DEBUG(Level.DEBUG), INFO(Level.INFO), NOTICE(Level.INFO), WARN(Level.WARN),
  ERROR(Level.ERROR), CRITICAL(Level.FATAL), ALERT(Level.FATAL), EMERGENCY(Level.FATAL);

  private final Level log4j;

  STLLevel(Level log4j)
  {
    this.log4j = log4j;
  }

  public Level log4j()
  {
    return log4j;
  }

  /** The most verbose STL level that a log4j level lets through (ALL for a null level). */
  public static STLLevel of(Level level)
  {
    if (level == null)
      return ALL;
    for (STLLevel l : values())
      if (l.log4j.isMoreSpecificThan(level))
        return l;
    return EMERGENCY;
  }
}
