package com.lanbelor.codesystem;

/**
 * Deploys and undeploys the main COB instance. Code systems are loaded on first access by the
 * CS store, so there is nothing to prepare or release here.
 */
public class COBMainInstanceDeployer
{
  private COBMainInstanceDeployer()
  {
  }

  public static void deploy()
  {
  }

  public static void undeploy()
  {
  }
}
