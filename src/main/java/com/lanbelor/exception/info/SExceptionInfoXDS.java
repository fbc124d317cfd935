/*
 * Holds the group 010 infos for XDS. Both are internal server faults, registered when the class
 * initialises.
 */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;

/**
 * Exception infos of XDS (holder group 010, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoXDS
{
  public static final SExceptionInfo UnableToAccessConfigEntry = SExceptionInfo.susi(10, 1, SERVER, NO, "Unable to access config entry");
  /**
   * It has the same text as SExceptionInfo.UnexpectedError but its own code, susi:010:2:00002, so
   * lookups keep the two apart.
   */
  public static final SExceptionInfo UnexpectedError = SExceptionInfo.susi(10, 2, SERVER, NO, "Unexpected error");

  private SExceptionInfoXDS()
  {
  }
}
