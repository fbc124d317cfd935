package com.lanbelor.translog.log.obj;

/**
 * The actor that writes a log.
 */
public enum STLActor
{
  CoreService
}
