package com.lanbelor.translog.log.obj;

/**
 * The kind of component a log belongs to.
 */
public enum STLType
{
  Backend
}
