/*
 * Formats each entry immediately as one line, prefixed with the log's ID and, when present, its
 * context ID, and sends it to standard output or to a log4j2 logger. Every level method, content
 * and exception goes through out with the matching STLLevel, so nothing is buffered and commit and
 * commitThreadLog have nothing left to do. The per-log object only carries the log, which out
 * reads again on every entry.
 */
package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

import org.apache.logging.log4j.LogManager;

/**
 * The plain processor: writes every entry at once, through log4j2 (logger "stl." plus the actor instance) or, for
 * the SysOut logs, to standard output. A Throwable, alone or inside an Object[] message, is written with its stack
 * trace.
 */
public class STLMsgProcStd extends STLMsgProcBase<STLProcObjBase, Object>
{
  private final boolean sysOut;

  public STLMsgProcStd()
  {
    this(false);
  }

  public STLMsgProcStd(boolean sysOut)
  {
    this.sysOut = sysOut;
  }

  @Override
  public STLProcObjBase initLog(STL stl)
  {
    return new STLProcObjBase(stl, this);
  }

  @Override
  public STLProcObjBase reInitLog(STLProcObjBase po, STL l)
  {
    // The same object stays valid after a change of device, actor or action, since out reads the
    // log's current values each time.
    return po;
  }

  @Override
  public void timeLog(STLLevel level, STLProcObjBase po, Object obj)
  {
    out(level, po, obj);
  }

  @Override
  public void write(STLProcObjBase po, Object obj)
  {
    // Lines written regardless of level go out at INFO; through log4j, a logger set above INFO
    // still drops them.
    out(STLLevel.INFO, po, obj);
  }

  @Override
  public void trace(STLProcObjBase po, Object obj)
  {
    out(STLLevel.TRACE, po, obj);
  }

  @Override
  public void debug(STLProcObjBase po, Object obj)
  {
    out(STLLevel.DEBUG, po, obj);
  }

  @Override
  public void info(STLProcObjBase po, Object obj)
  {
    out(STLLevel.INFO, po, obj);
  }

  @Override
  public void notice(STLProcObjBase po, Object obj)
  {
    out(STLLevel.NOTICE, po, obj);
  }

  @Override
  public void warn(STLProcObjBase po, Object obj)
  {
    out(STLLevel.WARN, po, obj);
  }

  @Override
  public void error(STLProcObjBase po, Object obj)
  {
    out(STLLevel.ERROR, po, obj);
  }

  @Override
  public void critical(STLProcObjBase po, Object obj)
  {
    out(STLLevel.CRITICAL, po, obj);
  }

  @Override
  public void alert(STLProcObjBase po, Object obj)
  {
    out(STLLevel.ALERT, po, obj);
  }

  @Override
  public void emergency(STLProcObjBase po, Object obj)
  {
    out(STLLevel.EMERGENCY, po, obj);
  }

  @Override
  public void addMultiPartContent(STLProcObjBase po, STLLevel level, STLContent<?> content)
  {
    out(level, po, content);
  }

  @Override
  public void addContent(STLProcObjBase po, STLLevel level, STLContent<?> content)
  {
    // Content is written through its toString: type, description and the cached bytes as UTF-8
    // text.
    out(level, po, content);
  }

  @Override
  public void addException(STLProcObjBase po, STLLevel level, STLException<?> exception)
  {
    // An STLException is content, not a Throwable, so its stack trace arrives as text from
    // toString and not as the log4j throwable argument.
    out(level, po, exception);
  }

  @Override
  public void commit(STLProcObjBase po)
  {
  }

  @Override
  public void commitThreadLog(STLProcObjBase mainPo, STLProcObjBase threadPo)
  {
  }

  @Override
  public Throwable hassError(STLProcObjBase po)
  {
    // This processor records no error, so it always reports none.
    return null;
  }

  private void out(STLLevel level, STLProcObjBase po, Object obj)
  {
    STL l = po.getStl();
    // A bare Throwable is kept apart so that its stack trace can be written after the line.
    Throwable t = obj instanceof Throwable th ? th : null;
    // Example: log ID abc with context ID x gives the prefix "[abc/x] "; without a context ID it
    // is "[abc] ".
    StringBuilder text = new StringBuilder("[").append(l.getID());
    if (l.contextID() != null)
      text.append('/').append(l.contextID());
    text.append("] ");
    // An array is written element by element, with a space after each; when several elements are
    // Throwables, the last one supplies the stack trace.
    if (obj instanceof Object[] arr)
      for (Object o : arr)
      {
        if (o instanceof Throwable th)
          t = th;
        text.append(o).append(' ');
      }
    else
      text.append(obj);
    // Standard output gets the level name in front of the line. Through log4j the entry goes out
    // at the level mapped by log4j() on a logger named "stl." plus the actor instance value, e.g.
    // "stl.OrderService", or "stl.STL" without an actor instance.
    if (sysOut)
    {
      System.out.println(level + " " + text);
      // The stack trace follows the line on the same stream.
      if (t != null)
        t.printStackTrace(System.out);
    }
    else
      LogManager.getLogger("stl." + (l.getActorInstance() != null ? l.getActorInstance().value() : "STL")).log(level.log4j(), text, t);
  }
}
