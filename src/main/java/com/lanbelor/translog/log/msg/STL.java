package com.lanbelor.translog.log.msg;

import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLInitHost;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLObj;
import com.lanbelor.translog.log.obj.STLPart;
import com.lanbelor.translog.log.obj.STLRequestSize;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.log.processor.STLMsgProc;
import com.lanbelor.translog.log.processor.STLMsgProcStd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;

/**
 * The transaction log (Spirit Transaction Log) of one transaction: entries by level, contents, exceptions, timed
 * parts, context ids and properties. Every entry enabled by the log's level is handed at once to the log's
 * processors (those registered with addProcessor whose filter accepts the log; by default only the log4j2 one,
 * logger "stl"), and commit hands the log to them as a whole. Without an explicit level the level of the log4j2
 * logger "stl" applies.
 */
public class STL
{
  private record ProcDef(Supplier<STLMsgProc<?, ?>> factory, STLLevel level, STLLevel levelContent, Object cfg, FilterCfg filter)
  {
  }

  private static final class Bound
  {
    final ProcDef def;
    final STLMsgProc<Object, Object> proc;
    Object po;
    boolean fresh;
    /** set while the processor handles a content, exception or commit: what it logs meanwhile is not handed back to it */
    boolean busy;

    Bound(ProcDef def, STLMsgProc<Object, Object> proc)
    {
      this.def = def;
      this.proc = proc;
    }
  }

  private static final Map<String, ProcDef> PROCESSORS = new LinkedHashMap<>();
  private static final ProcDef SYSOUT = new ProcDef(() -> new STLMsgProcStd(true), STLLevel.ALL, STLLevel.ALL, null, null);

  static
  {
    PROCESSORS.put("log4j", new ProcDef(STLMsgProcStd::new, STLLevel.ALL, STLLevel.ALL, null, null));
  }

  private final STLObj<String> id = new STLObj<>(UUID.randomUUID().toString());
  private final STLObj<Long> creaDate = new STLObj<>(System.currentTimeMillis());
  private final STLShouldLog shouldLog;
  private final boolean sysOut;
  private STLMainType mainType;
  private STLType type;
  private STLDevice device;
  private STLActor actor;
  private STLActorInstance actorInstance;
  private STLAction action;
  private String contextID;
  private String contextRefID;
  private final Map<String, Object> props = Collections.synchronizedMap(new LinkedHashMap<>());
  private final List<STLInitHost> initHosts = new ArrayList<>(List.of(STLInitHost.InitHost_local));
  private final Deque<STLPart> actParts = new ArrayDeque<>();
  private final List<STLPart> parts = new ArrayList<>();
  private final List<String> subTransactionMarkers = new ArrayList<>();
  private final List<Object[]> contents = new ArrayList<>();
  private STLRequestSize rqSize;
  private STLResponseSize rspSize;
  private String firstError;
  private List<Bound> bound;
  private long commitTime = -1;

  /**
   * Registers (or, under the same key, replaces) a processor for the logs created from now on.
   */
  public static void addProcessor(String key, Supplier<STLMsgProc<?, ?>> factory, STLLevel level, STLLevel levelContent, Object cfg,
      FilterCfg filter)
  {
    synchronized (PROCESSORS)
    {
      PROCESSORS.put(key, new ProcDef(factory, level, levelContent, cfg, filter));
    }
  }

  public STL()
  {
    this(null, false);
  }

  /** A log with the given level; sysOut logs write to standard output instead of the registered processors. */
  protected STL(STLShouldLog shouldLog, boolean sysOut)
  {
    this.shouldLog = shouldLog != null ? shouldLog : new STLShouldLog(STLLevel.of(LogManager.getLogger("stl").getLevel()));
    this.sysOut = sysOut;
  }

  public STL(STLMainType mainType, STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action)
  {
    this(null, false);
    this.mainType = mainType;
    this.type = type;
    this.device = device;
    this.actor = actor;
    this.actorInstance = actorInstance;
    this.action = action;
  }

  private List<Bound> bound()
  {
    if (bound == null)
    {
      bound = new ArrayList<>();
      bindNew(false);
    }
    return bound;
  }

  /** Binds the processors whose filter accepts this log and that are not bound yet. */
  @SuppressWarnings("unchecked")
  private void bindNew(boolean fresh)
  {
    List<ProcDef> defs;
    synchronized (PROCESSORS)
    {
      defs = sysOut ? List.of(SYSOUT) : new ArrayList<>(PROCESSORS.values());
    }
    for (int i = 0; i < defs.size(); i++)
    {
      ProcDef d = defs.get(i);
      if (bound.stream().anyMatch(b -> b.def == d) || (d.filter() != null && !d.filter().accept(this)))
        continue;
      try
      {
        Bound b = new Bound(d, (STLMsgProc<Object, Object>) d.factory().get());
        b.proc.initProcessor(d.level(), d.levelContent(), d.cfg(), d.filter(), i);
        b.po = b.proc.initLog(this);
        b.fresh = fresh;
        bound.add(b);
      }
      catch (Exception e)
      {
        LogManager.getLogger("stl").error("Unable to init STL processor " + i + " for log " + id, e);
      }
    }
  }

  public void log(STLLevel level, Object msg)
  {
    if (msg instanceof STLContent<?> c)
    {
      addContent(level, c);
      return;
    }
    if (msg instanceof Throwable t)
    {
      addException(level, new STLException<>(t));
      return;
    }
    if (!shouldLog.shouldLog(level))
      return;
    noteError(level, msg);
    for (Bound b : bound())
      if (b.proc.shouldLogProcessor().shouldLog(level))
        switch (level)
        {
          case ALL, TRACE -> b.proc.trace(b.po, msg);
          case DEBUG -> b.proc.debug(b.po, msg);
          case INFO -> b.proc.info(b.po, msg);
          case NOTICE -> b.proc.notice(b.po, msg);
          case WARN -> b.proc.warn(b.po, msg);
          case ERROR -> b.proc.error(b.po, msg);
          case CRITICAL -> b.proc.critical(b.po, msg);
          case ALERT -> b.proc.alert(b.po, msg);
          case EMERGENCY -> b.proc.emergency(b.po, msg);
        }
  }

  private void noteError(STLLevel level, Object msg)
  {
    if (firstError == null && level.compareTo(STLLevel.ERROR) >= 0)
      firstError = msg instanceof Object[] arr ? String.valueOf(arr[0]) : String.valueOf(msg);
  }

  public void trace(Object msg)
  {
    log(STLLevel.TRACE, msg);
  }

  public void debug(Object msg)
  {
    log(STLLevel.DEBUG, msg);
  }

  public void info(Object msg)
  {
    log(STLLevel.INFO, msg);
  }

  public void notice(Object msg)
  {
    log(STLLevel.NOTICE, msg);
  }

  public void notice(String msg, Throwable t)
  {
    log(STLLevel.NOTICE, new Object[] { msg, t });
  }

  public void warn(Object msg)
  {
    log(STLLevel.WARN, msg);
  }

  public void warn(String msg, Throwable t)
  {
    log(STLLevel.WARN, new Object[] { msg, t });
  }

  public void error(Object msg)
  {
    log(STLLevel.ERROR, msg);
  }

  public void error(String msg, Throwable t)
  {
    log(STLLevel.ERROR, new Object[] { msg, t });
  }

  public void error(String msg, STLContent<?> content)
  {
    log(STLLevel.ERROR, msg);
    addContent(STLLevel.ERROR, content);
  }

  public void critical(Object msg)
  {
    log(STLLevel.CRITICAL, msg);
  }

  public void alert(Object msg)
  {
    log(STLLevel.ALERT, msg);
  }

  public void alert(String msg, Throwable t)
  {
    log(STLLevel.ALERT, new Object[] { msg, t });
  }

  public void emergency(Object msg)
  {
    log(STLLevel.EMERGENCY, msg);
  }

  public STLShouldLog shouldLog()
  {
    return shouldLog;
  }

  public boolean shouldLogDebug()
  {
    return shouldLog.debug();
  }

  public boolean shouldLogInfo()
  {
    return shouldLog.info();
  }

  public boolean shouldLogWarn()
  {
    return shouldLog.warn();
  }

  public void addContent(STLLevel level, STLContent<?> content)
  {
    addContent(level, content, false);
  }

  /** Keeps the content (for relogErrorCallBackContents) and hands it on, when the content level enables it. */
  protected void addContent(STLLevel level, STLContent<?> content, boolean multiPart)
  {
    if (content == null || !shouldLog.shouldLogContent(level))
      return;
    contents.add(new Object[] { level, content, multiPart });
    for (Bound b : bound())
      sendContent(b, level, content, multiPart);
  }

  private static void sendContent(Bound b, STLLevel level, STLContent<?> content, boolean multiPart)
  {
    if (!b.proc.shouldLogProcessor().shouldLogContent(level))
      return;
    guarded(b, () ->
    {
      if (multiPart)
        b.proc.addMultiPartContent(b.po, level, content);
      else
        b.proc.addContent(b.po, level, content);
    });
  }

  /** Runs the delivery unless the processor is busy with this log (a processor that logs while it sends). */
  private static void guarded(Bound b, Runnable d)
  {
    if (b.busy)
      return;
    b.busy = true;
    try
    {
      d.run();
    }
    finally
    {
      b.busy = false;
    }
  }

  public void addException(STLLevel level, STLException<?> ex)
  {
    if (!shouldLog.shouldLog(level))
      return;
    noteError(level, ex.getDescription());
    for (Bound b : bound())
      if (b.proc.shouldLogProcessor().shouldLog(level))
        guarded(b, () -> b.proc.addException(b.po, level, ex));
  }

  public void startPart(Class<?> clazz, String method)
  {
    startPart(clazz.getSimpleName(), method);
  }

  public void startPart(String name, String info)
  {
    STLPart p = new STLPart(name, info, actParts.size());
    actParts.push(p);
    parts.add(p);
    if (shouldLog.trace())
      trace("start part " + p);
  }

  /** Closes the innermost open part; its duration goes to the processors at DEBUG. */
  public void stopActPart()
  {
    STLPart p = actParts.poll();
    if (p == null)
      return;
    p.stop();
    if (shouldLog.debug())
      for (Bound b : bound())
        if (b.proc.shouldLogProcessor().debug())
          b.proc.timeLog(STLLevel.DEBUG, b.po, "part " + p + " took " + p.duration() + " ms");
  }

  /** The innermost open part, or a part standing for the whole log when none is open. */
  public STLPart getActPart()
  {
    STLPart p = actParts.peek();
    return p != null ? p : new STLPart(getClass().getSimpleName(), String.valueOf(action), 0);
  }

  public STLPart getActIdent()
  {
    return getActPart();
  }

  public void contextID(String id)
  {
    contextID = id;
  }

  public String contextID()
  {
    return contextID;
  }

  public void contextRefID(String refId)
  {
    contextRefID = refId;
  }

  public void addProp(String key, String value)
  {
    props.put(key, value);
  }

  protected void addProp(String key, Object value)
  {
    props.put(key, value);
  }

  public Object getProp(String key)
  {
    return props.get(key);
  }

  public STLObj<String> getID()
  {
    return id;
  }

  public STLObj<Long> getCreaDate()
  {
    return creaDate;
  }

  public List<STLInitHost> getInitHosts()
  {
    return initHosts;
  }

  public STLType getType()
  {
    return type;
  }

  public STLDevice getDevice()
  {
    return device;
  }

  public STLActor getActor()
  {
    return actor;
  }

  public STLActorInstance getActorInstance()
  {
    return actorInstance;
  }

  public STLAction getAction()
  {
    return action;
  }

  /**
   * Rebinds the log; null keeps a value. Ignored once the property avoidReInit is "true". Processors whose filter
   * accepts the log only now are bound; relogErrorCallBackContents hands them what was logged before.
   */
  public void reInit(STLMainType mainType, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action, STLType type)
      throws Exception
  {
    if ("true".equals(props.get("avoidReInit")))
      return;
    if (mainType != null)
      this.mainType = mainType;
    if (device != null)
      this.device = device;
    if (actor != null)
      this.actor = actor;
    if (actorInstance != null)
      this.actorInstance = actorInstance;
    if (action != null)
      this.action = action;
    if (type != null)
      this.type = type;
    for (Bound b : bound())
      b.po = b.proc.reInitLog(b.po, this);
    bindNew(true);
  }

  /** Hands the contents kept so far to the processors bound by the last reInit. */
  public void relogErrorCallBackContents() throws Exception
  {
    for (Bound b : bound())
      if (b.fresh)
      {
        for (Object[] c : contents)
          sendContent(b, (STLLevel) c[0], (STLContent<?>) c[1], (Boolean) c[2]);
        b.fresh = false;
      }
  }

  public void setRqSize(STLRequestSize size)
  {
    rqSize = size;
  }

  public void setRspSize(STLResponseSize size)
  {
    rspSize = size;
  }

  public void addSubTransactionMarker(String marker)
  {
    subTransactionMarkers.add(marker);
  }

  /** Commits the log once; later calls do nothing. */
  public void commit() throws Exception
  {
    if (commitTime < 0)
      commitForced();
  }

  /** Commits the log even when it was committed before. */
  public void commitForced() throws Exception
  {
    while (!actParts.isEmpty())
      stopActPart();
    commitTime = System.currentTimeMillis();
    Exception first = null;
    for (Bound b : bound())
      try
      {
        if (shouldLog.debug())
          b.proc.write(b.po, "commit " + this);
        b.busy = true;
        b.proc.commit(b.po);
        Throwable t = b.proc.hassError(b.po);
        if (t != null && first == null)
          first = new Exception("STL processor failed for log " + id, t);
      }
      catch (Exception e)
      {
        if (first == null)
          first = e;
      }
      finally
      {
        b.busy = false;
      }
    if (first != null)
      throw first;
  }

  /** Commits and logs a failure to log4j2 instead of throwing it. */
  public void commitCatched()
  {
    try
    {
      commit();
    }
    catch (Exception e)
    {
      LogManager.getLogger("stl").error("Unable to commit log " + id, e);
    }
  }

  private long duration()
  {
    return (commitTime < 0 ? System.currentTimeMillis() : commitTime) - creaDate.value();
  }

  /**
   * The log's metadata as JSON: id, context ids, binding, times, sizes, hosts, markers and properties (only those
   * named in includeAttributes, when given), as plain members or, with useKeyTag, as {key,value} entries of
   * "attributes"; the parts taking at least partLimitTime ms (and, with forceAddRemotePart, all communication parts);
   * with addExtError the first error logged.
   */
  public JSONObject toJsonMetadata(boolean useKeyTag, Set<String> includeAttributes, boolean addExtError, int partLimitTime,
      boolean forceAddRemotePart)
  {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", id.value());
    m.put("contextID", contextID);
    m.put("contextRefID", contextRefID);
    m.put("mainType", mainType);
    m.put("type", type);
    m.put("device", device);
    m.put("actor", actor);
    m.put("actorInstance", actorInstance);
    m.put("action", action);
    m.put("creaDate", creaDate.value());
    m.put("duration", duration());
    m.put("rqSize", rqSize);
    m.put("rspSize", rspSize);
    m.put("initHosts", initHosts.stream().map(STLInitHost::getHostName).toList());
    m.put("subTransactionMarkers", subTransactionMarkers.isEmpty() ? null : new ArrayList<>(subTransactionMarkers));
    synchronized (props)
    {
      m.put("props", props.isEmpty() ? null : new LinkedHashMap<>(props));
    }
    JSONObject json = new JSONObject();
    for (Map.Entry<String, Object> e : m.entrySet())
    {
      Object v = e.getValue();
      if (v == null || (includeAttributes != null && !includeAttributes.contains(e.getKey())))
        continue;
      v = v instanceof STLObj<?> o ? o.value() : v instanceof Enum<?> en ? en.name() : v;
      if (useKeyTag)
      {
        JSONObject kv = new JSONObject();
        kv.put("key", e.getKey());
        kv.put("value", v);
        json.append("attributes", kv);
      }
      else
        json.put(e.getKey(), v);
    }
    for (STLPart p : parts)
      if (p.duration() >= partLimitTime || (forceAddRemotePart && p.isCommunicationPart()))
      {
        JSONObject pj = new JSONObject();
        pj.put("name", p.toString());
        pj.put("depth", p.getDepth());
        pj.put("duration", p.duration());
        pj.put("remote", p.isCommunicationPart());
        json.append("parts", pj);
      }
    if (addExtError && firstError != null)
      json.put("error", firstError);
    return json;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + id + " " + mainType + "/" + type + "/" + device + "/" + actor + "/" + actorInstance + "/"
        + action + ", " + duration() + " ms, rq " + rqSize + ", rsp " + rspSize + "]";
  }
}
