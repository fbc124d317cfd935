package com.lanbelor.translog.log.processor;

import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

/**
 * A processor of logs. The log creates one instance per log and processor configuration (public no-arg
 * constructor), calls initProcessor and then initLog, hands each enabled entry on with the object initLog returned,
 * and calls commit when the log is committed.
 *
 * @param <P> the per-log object
 * @param <C> the configuration object
 */
public interface STLMsgProc<P, C>
{
  void initProcessor(STLLevel level, STLLevel levelContent, C cfg, FilterCfg filter, int processorIndex) throws Exception;

  /** The processor's own levels; the log hands on only what they enable. */
  STLShouldLog shouldLogProcessor();

  P initLog(STL stl) throws Exception;

  /** Called after the log's device, actor or action changed. */
  P reInitLog(P po, STL l) throws Exception;

  /** The duration of a closed part. */
  void timeLog(STLLevel level, P po, Object obj);

  /** A line written regardless of level, such as the commit summary. */
  void write(P po, Object obj);

  void trace(P po, Object obj);

  void debug(P po, Object obj);

  void info(P po, Object obj);

  void notice(P po, Object obj);

  void warn(P po, Object obj);

  void error(P po, Object obj);

  void critical(P po, Object obj);

  void alert(P po, Object obj);

  void emergency(P po, Object obj);

  void addMultiPartContent(P po, STLLevel level, STLContent<?> content);

  void addContent(P po, STLLevel level, STLContent<?> content);

  void addException(P po, STLLevel level, STLException<?> exception);

  void commit(P po) throws Exception;

  void commitThreadLog(P mainPo, P threadPo) throws Exception;

  /** The error the processor ran into for this log, or null. */
  Throwable hassError(P po);
}
