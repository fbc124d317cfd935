/*
 * Builds SOAP logs with the base factory's type, device, actor and actor instance, but created as
 * STLSoap and marked with main type STLSoap.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STLFac;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLMainType;
import com.lanbelor.translog.log.obj.STLType;

/**
 * Creates SOAP logs.
 */
public class STLFacSoap extends STLFac
{
  public STLFacSoap(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action,
      STLCurrentThreadPolicy threadPolicy)
  {
    super(type, device, actor, actorInstance, action, threadPolicy);
  }

  /**
   * The narrowed return type gives callers an STLSoap without a cast; the base class's no-argument
   * instantiate also lands here, since it calls this overridden method.
   */
  @Override
  public STLSoap instantiate(STLAction action)
  {
    // A null action falls back to the factory's default action.
    return new STLSoap(STLMainType.STLSoap, getType(), getDevice(), getActor(), getActorInstance(), action != null ? action : defaultAction());
  }
}
