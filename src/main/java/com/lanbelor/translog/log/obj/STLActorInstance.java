package com.lanbelor.translog.log.obj;

/**
 * The instance of the actor, a service key or a class name.
 */
public class STLActorInstance extends STLObj<String>
{
  public STLActorInstance(String name)
  {
    super(name);
  }
}
