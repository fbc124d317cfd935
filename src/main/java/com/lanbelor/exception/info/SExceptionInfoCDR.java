/*
 * Holds the CDR infos of group 003. Each field is built by SExceptionInfo.susi, which registers
 * the info under its code. exceptionInfoForCode initialises this class before it looks a code up,
 * so these codes are found even if nothing else has touched the class.
 */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of the CDR (FHIR) client (holder group 003, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoCDR
{
  public static final SExceptionInfo HttpStatusReadFailed = SExceptionInfo.susi(3, 1, SERVER, NO, "HTTP status read failed");
  public static final SExceptionInfo UnableTOreadJSONAttribute = SExceptionInfo.susi(3, 2, SERVER, NO, "Unable to read JSON attribute");
  public static final SExceptionInfo UnableToCreateJsonObj = SExceptionInfo.susi(3, 3, SERVER, NO, "Unable to create JSON object");
  /**
   * This is the only client fault here and the only info here that may be returned to external
   * callers. Its code reads susi:003:1:00004.
   */
  public static final SExceptionInfo UnsupportedOperation = SExceptionInfo.susi(3, 4, CLIENT, YES, "Unsupported operation");

  private SExceptionInfoCDR()
  {
  }
}
