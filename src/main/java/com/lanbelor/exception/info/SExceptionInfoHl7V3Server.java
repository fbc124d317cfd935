package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of the HL7 V3 server (holder group 007, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoHl7V3Server
{
  public static final SExceptionInfo MessageValidationFailed = SExceptionInfo.susi(7, 1, CLIENT, YES, "Message validation failed");

  private SExceptionInfoHl7V3Server()
  {
  }
}
