/*
 * Adds deployment of the main COB instance to the lifecycle of an HTTP service: it deploys after
 * the base service has started and undeploys after it has stopped. It also logs an alert before
 * the base handling of a failed start, and a debug line for each alive trigger.
 */
package com.lanbelor.susi.http;

import com.lanbelor.codesystem.COBMainInstanceDeployer;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.translog.log.msg.STL;

/**
 * SUSI HTTP service that deploys the main COB instance when started and undeploys it when stopped.
 */
public class SusiWAR extends SusiHttpService {

  private static final long serialVersionUID = -4712380471100090095L;

  @Override
  protected void serviceStart(STL l) throws Throwable {
    super.serviceStart(l);
    // Reached only when super.serviceStart returns normally; if it throws, deploy is skipped.
    COBMainInstanceDeployer.deploy();
  }

  @Override
  protected void serviceStop(STL l) throws Throwable {
    super.serviceStop(l);
    // Skipped if super.serviceStop throws, so the instance then stays deployed.
    COBMainInstanceDeployer.undeploy();
  }

  @Override
  protected void serviceStartFailed(STL stl, Throwable t) {
    stl.alert("unable to start service '" + buildCfgHierarchyInfo() + "'");
    super.serviceStartFailed(stl, t);
  }

  @Override
  public SusiBaseServiceImpl.StatusAliveRsp alive(STL l, SusiService service) throws SException {
    l.debug("received alive trigger for :" + buildCfgHierarchyInfo());
    return super.alive(l, service);
  }

}
