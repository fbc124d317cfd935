/*
 * Runs SUSI startup inside the servlet's init: it begins a new configuration startup, initialises
 * the servlet and its service, then starts the main service through a StartStopHelper that destroy
 * and reloaded also use. Each failure during init is passed to logStartError and not rethrown, so
 * init always returns normally.
 */
package com.lanbelor.susi.http;

import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

/**
 * Servlet that starts the main SUSI service on init and on reload, and stops it on destroy.
 */
public class SusiStartStopServlet extends SusiHttpServer {

  private static final long serialVersionUID = -6548582053460883502L;
  /**
   * Transient, so it is left out of serialization; it is created together with the servlet.
   */
  private transient StartStopHelper startStop = new StartStopHelper(this);



  public SusiStartStopServlet() {
    super(false);
  }

  @Override
  public void init(ServletConfig config) throws ServletException 
  {
    try {
      // A failure here is only logged; init still goes on to the servlet and service setup.
      SusiCfgImpl.newStartup();
    } catch (Throwable t) {
      logStartError(t, null, config);
    }
    STL l = null;
    try {
      super.init(config);
      // Created only after super.init has succeeded, which is why l can still be null when an
      // error is logged.
      l = SusiServiceImpl.coreStl(this.getClass(), STLAction.Action_StartService);
      initService(l, false);
      startStop.startMainService(l);
    }
    catch (NoClassDefFoundError ncdfe) {
      logStartError(ncdfe, l, config);
    }
    catch (RuntimeException re) {
      logStartError(re, l, config);
    } catch (Throwable t) {
      logStartError(t, l, config);
    }
    finally {
      // l is still null if super.init or coreStl failed
      if (l != null)
        l.commitCatched();
    }
  }
  
  @Override
  public void destroy() {
    startStop.destroy();
    super.destroy();
  }
  
  @Override public void reloaded(STL l) {
    super.reloaded(l);
    try {
      // On reload a start failure is reported as an alert on l and does not propagate to the
      // caller.
      startStop.startMainService(l);
    }
    catch (Throwable t) {
      l.alert("Unable to load Spirit SUSI service for servlet name '" + getServletName() + "'", t);
    }
  }
}
