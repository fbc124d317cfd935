package com.lanbelor.translog.log.obj;

/**
 * The kind of log.
 */
public enum STLMainType
{
  STL, STLSoap
}
