package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.SusiCfgObject;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLFac;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLHost;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLFacSoap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Base of everything that is started, stopped and checked for alive (services, WSECheck, ...).
 * <br>
 * startMainService runs serviceStart, then the status is STARTED and afterStartingMainService runs; a
 * failure calls serviceStartFailed (status FAILED). stopMainService sets the status STOPPED and runs
 * serviceStop and afterStoppingMainService.<br>
 * alive starts a new check round (the checks of the last round are dropped) unless the last round is
 * younger than the attribute "aliveInterval" (milliseconds, default 0): then it answers NOT_REPEATED
 * and the checks of the last round stay. The checks of this service and of its child base services
 * make up the status report.
 */
public abstract class SusiBaseServiceImpl extends SusiCfgObject implements SusiBaseService
{
  private static final long serialVersionUID = 1L;

  public enum StatusAliveFormat
  {
    XML, JSON
  }

  public enum StatusAliveRsp
  {
    SUCCESS, ERROR, NOT_REPEATED
  }

  protected STLFac logFac = new STLFac(STLType.Backend, STLDevice.SUSI, STLActor.CoreService,
      new STLActorInstance(getClass().getName()), null, STLCurrentThreadPolicy.DoNotAddToCurrentThread);

  private volatile String status = "STOPPED";
  private final List<StatusCheckRsp> checks = new ArrayList<StatusCheckRsp>();
  private long lastAlive = 0;

  protected abstract void serviceStart(STL l) throws Throwable;

  protected abstract void serviceStop(STL l) throws Throwable;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    logFac = new STLFac(logFac.getType(), logFac.getDevice(), logFac.getActor(), new STLActorInstance(getKey()), null,
        STLCurrentThreadPolicy.DoNotAddToCurrentThread);
  }

  /**
   * @return the attribute "active" (default true); inactive services are not used
   */
  public boolean isActive()
  {
    return getAttrValBool("active", true);
  }

  /**
   * Starts the service, unless it is started already.
   * 
   * @throws CodeSystemException when the start fails
   */
  public synchronized void startMainService(STL l) throws CodeSystemException
  {
    if (started())
    {
      l.debug("service " + buildCfgHierarchyInfo() + " is already started");
      return;
    }
    l.info("start service " + buildCfgHierarchyInfo());
    try
    {
      serviceStart(l);
      status = "STARTED";
      afterStartingMainService(l);
    }
    catch (Throwable t)
    {
      serviceStartFailed(l, t);
      throw t instanceof CodeSystemException c ? c
          : new CodeSystemException("unable to start service " + buildCfgHierarchyInfo() + " : " + t, t);
    }
  }

  public void stopMainService(STL l) throws Exception
  {
    stopMainService(l, false);
  }

  /**
   * Stops the service; it stops taking requests before its parts are stopped.
   * 
   * @param finalStop true when the application shuts down, false for a stop that may be followed by a
   *          restart
   */
  public synchronized void stopMainService(STL l, boolean finalStop) throws Exception
  {
    l.info("stop service " + buildCfgHierarchyInfo() + (finalStop ? " (final)" : ""));
    status = "STOPPED";
    try
    {
      serviceStop(l);
      afterStoppingMainService(l);
    }
    catch (Throwable t)
    {
      throw t instanceof Exception e ? e : new Exception(t);
    }
  }

  protected void serviceStartFailed(STL stl, Throwable t)
  {
    status = "FAILED";
    stl.error("unable to start service " + buildCfgHierarchyInfo(), t);
  }

  public void afterStartingMainService(STL l) throws Throwable
  {
  }

  public void afterStoppingMainService(STL l) throws Throwable
  {
  }

  public boolean started()
  {
    return "STARTED".equals(status);
  }

  /**
   * @return STARTED, STOPPED or FAILED (the last start failed)
   */
  public String status()
  {
    return status;
  }

  /**
   * @param rqService the service that asked for the check
   * @return NOT_REPEATED when the last check round is younger than "aliveInterval", else SUCCESS
   */
  public StatusAliveRsp alive(STL l, SusiService rqService) throws SException
  {
    synchronized (checks)
    {
      long now = System.currentTimeMillis();
      if (now - lastAlive < getAttrValInt("aliveInterval", 0))
        return StatusAliveRsp.NOT_REPEATED;
      lastAlive = now;
      checks.clear();
    }
    return StatusAliveRsp.SUCCESS;
  }

  public void addCheck(StatusCheckRsp check)
  {
    synchronized (checks)
    {
      checks.add(check);
    }
  }

  /**
   * @return the checks of the last round of this service and of its child base services
   */
  protected List<StatusCheckRsp> allChecks()
  {
    List<StatusCheckRsp> ret;
    synchronized (checks)
    {
      ret = new ArrayList<StatusCheckRsp>(checks);
    }
    for (CodeObject c : getChilds())
      if (c instanceof SusiBaseServiceImpl s)
        ret.addAll(s.allChecks());
    return ret;
  }

  /**
   * @return the report of the last check round: an org.w3c.dom.Element "StatusReport" for XML, a
   *         JSONObject for JSON; "status" is FAILED when a check failed, else SUCCESS
   */
  public Object statusReport(STL l, StatusAliveFormat format) throws Exception
  {
    List<StatusCheckRsp> all = allChecks();
    Map<String, String> head = new LinkedHashMap<String, String>();
    head.put("service", buildCfgHierarchyInfo());
    head.put("host", STLHost.localHostName());
    head.put("serviceStatus", status());
    head.put("status", all.stream().allMatch(c -> c.success) ? "SUCCESS" : "FAILED");
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    for (StatusCheckRsp c : all)
    {
      Map<String, String> row = new LinkedHashMap<String, String>();
      row.put("service", c.service.buildCfgHierarchyInfo());
      row.put("success", String.valueOf(c.success));
      row.put("level", String.valueOf(c.level));
      row.put("text", c.text);
      if (c.exception != null)
        row.put("exception", c.exception.toString());
      rows.add(row);
    }
    if (format == StatusAliveFormat.JSON)
    {
      JSONObject json = new JSONObject();
      for (Map.Entry<String, String> e : head.entrySet())
        json.put(e.getKey(), e.getValue());
      json.put("checks", rows);
      return json;
    }
    Element report = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("StatusReport");
    head.forEach(report::setAttribute);
    for (Map<String, String> row : rows)
    {
      Element check = (Element)report.appendChild(report.getOwnerDocument().createElement("Check"));
      row.forEach(check::setAttribute);
    }
    report.getOwnerDocument().appendChild(report);
    return report;
  }

  public STLFac stlFac()
  {
    return logFac;
  }

  public STL stlInstance(STLAction action)
  {
    return logFac.instantiate(action);
  }

  /**
   * @return a new (SOAP) log of this service with the given actor instance and context id
   */
  public STL stlInstance(String actorInstance, String contextId, STLAction action)
  {
    STL l = new STLFacSoap(logFac.getType(), logFac.getDevice(), logFac.getActor(), new STLActorInstance(actorInstance), action,
        STLCurrentThreadPolicy.DoNotAddToCurrentThread).instantiate();
    l.contextID(contextId);
    return l;
  }
}
