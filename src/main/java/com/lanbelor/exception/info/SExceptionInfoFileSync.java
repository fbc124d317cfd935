/*
 * Holds the group 006 infos for file synchronisation. Each is an ERROR-level info, registered
 * under its code when the class is initialised.
 */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of file synchronisation (holder group 006, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoFileSync
{
  /**
   * The three client faults come first, and all of them may be returned to external callers. This
   * one's code is susi:006:1:00001.
   */
  public static final SExceptionInfo FileInfoRequiredForSyncFile = SExceptionInfo.susi(6, 1, CLIENT, YES, "File info required for sync file");
  public static final SExceptionInfo FileNotAcceptedByPolicy = SExceptionInfo.susi(6, 2, CLIENT, YES, "File not accepted by policy");
  public static final SExceptionInfo FileToSyncNotFound = SExceptionInfo.susi(6, 3, CLIENT, YES, "File to sync not found");
  /**
   * It has the same text as SExceptionInfo.UnableToAccessConfigEntry but a different code,
   * susi:006:2:00004, so both stay registered.
   */
  public static final SExceptionInfo UnableToAccessConfigEntry = SExceptionInfo.susi(6, 4, SERVER, NO, "Unable to access config entry");

  private SExceptionInfoFileSync()
  {
  }
}
