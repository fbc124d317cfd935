/*
 * Starts and stops the main service of a SusiHttpServer and writes each step to an STL log.
 * Starting reuses the caller's log and does nothing if the service is missing or already running.
 * Stopping builds its own StopService log and always tries to commit it, even when the stop fails.
 */
package com.lanbelor.susi.http;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLMainType;

import jakarta.servlet.ServletException;

public class StartStopHelper {

  private SusiHttpServer httpServer;
  
  public StartStopHelper(SusiHttpServer httpServer)
  {
    this.httpServer = httpServer;
  }

  public void startMainService(STL l) throws Throwable
  {
    // False means that no service gives null instead of an error, so there is nothing to start.
    SusiHttpService service = httpServer.getMainService(/*throwErrorIfNull*/false);
    if(service == null) {
      l.warn("service instance is null for susiJoinPath '"+httpServer.getSusiJoinPath()+"' - Unable to start MAIN service");
      return;
    }
    // A second call on a running service only writes a debug line.
    if(!service.started()) {
      l.debug("service :"+httpServer.getSusiJoinPath()+", is not started - startMainService");
      // Re-tags the caller's log with the service's device, actor and type under the StartService
      // action before the start, so the start is logged under that action.
      l.reInit(STLMainType.STL, service.stlFac().getDevice(), service.stlFac().getActor(), service.stlFac().getActorInstance(), STLAction.Action_StartService, service.stlFac().getType());
      service.startMainService(l);          
    }
    else {
      l.debug("service :"+httpServer.getSusiJoinPath()+", is already started, do not - startMainService");
    }
  }
  
  /**
   * Stops the main service, if there is one, and commits its log.
   */
  public void destroy()
  {
    SusiHttpService service;
    try {
      service = httpServer.getMainService(/*throwErrorIfNull*/false);
    }
    catch (ServletException e1) {
      e1.printStackTrace();
      return;
    }
    // With no main service there is nothing to stop, so it returns without logging.
    if(service == null) {
      return;
    }
    STL l = service.stlInstance(STLAction.Action_StopService);
    try {
      service.stopMainService(l, /*finally*/true);
    } catch (Throwable e) {
      // A failed stop is only warned about, so the commit below still runs.
      l.warn("Unable to destroy Spirit SUSI service for servlet name '"+httpServer.getServletConfig().getServletName()+"' "+e.getMessage(), e);
    }
    try {
      // Forced so the stop log is written whatever happened above; a commit failure goes into the
      // same log.
      l.commitForced();
    }
    catch (Exception e) {
      l.error(e);
    }
  }
}
