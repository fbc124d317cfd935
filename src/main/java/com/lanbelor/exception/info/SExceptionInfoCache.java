package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;

/**
 * Exception infos of the HTTP cache (holder group 004, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoCache
{
  public static final SExceptionInfo UnexpectedError = SExceptionInfo.susi(4, 1, SERVER, NO, "Unexpected error");

  private SExceptionInfoCache()
  {
  }
}
