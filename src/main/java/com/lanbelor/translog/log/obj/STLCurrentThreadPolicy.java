package com.lanbelor.translog.log.obj;

/**
 * Whether a new log is attached to the current thread; SUSI never attaches it.
 */
public enum STLCurrentThreadPolicy
{
  DoNotAddToCurrentThread
}
