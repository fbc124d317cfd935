package com.lanbelor.translog.log.obj;

/**
 * The device (product) a log is written by.
 */
public enum STLDevice
{
  SUSI
}
