package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLType;

/**
 * Creates logs stamped with a type, device, actor, actor instance and (default) action. Logs are never attached to
 * the current thread, whatever the thread policy.
 */
public class STLFac
{
  private final STLType type;
  private final STLDevice device;
  private final STLActor actor;
  private final STLActorInstance actorInstance;
  private final STLAction action;

  public STLFac(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action,
      STLCurrentThreadPolicy threadPolicy)
  {
    this.type = type;
    this.device = device;
    this.actor = actor;
    this.actorInstance = actorInstance;
    this.action = action;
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

  protected STLAction defaultAction()
  {
    return action;
  }

  public STL instantiate()
  {
    return instantiate(action);
  }

  /** A new log for the given action, or for the factory's action when null. */
  public STL instantiate(STLAction action)
  {
    return new STL(STLMainType.STL, type, device, actor, actorInstance, action != null ? action : this.action);
  }
}
